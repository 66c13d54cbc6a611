/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel;

import java.net.URL;

/** Finds class files by class name, without loading them. */
public interface ClassResourceSource {

  URL getClassResource(String className);
}
