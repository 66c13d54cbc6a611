/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel;

/** Registers bytecode processors by the name of the class they patch. */
public interface Integration {

  void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor);

  void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor processor);
}
