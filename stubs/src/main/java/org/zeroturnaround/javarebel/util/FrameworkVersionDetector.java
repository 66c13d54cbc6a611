/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel.util;

/** Finds a framework's version; null when it cannot. */
public interface FrameworkVersionDetector {

  String detectVersion();
}
