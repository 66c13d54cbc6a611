/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel.integration.util;

public class MiscUtil {

  /** The class name and identity hash, as Object.toString gives them before any override. */
  public static String identityToString(Object o) {
    return o == null ? "null" : o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }

  public static ClassLoader getContextClassLoader() {
    return Thread.currentThread().getContextClassLoader();
  }
}
