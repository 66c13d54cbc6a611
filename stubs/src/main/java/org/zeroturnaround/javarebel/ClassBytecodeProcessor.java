/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel;

/** Turns the bytes of a class that is being loaded into the bytes to define. */
public interface ClassBytecodeProcessor {

  byte[] process(ClassLoader cl, String className, byte[] bytecode);
}
