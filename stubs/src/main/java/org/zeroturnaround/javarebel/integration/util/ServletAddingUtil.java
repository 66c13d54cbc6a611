/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.LoggerFactory;

public class ServletAddingUtil {

  /** Tells the host that the servlets or their mappings changed. */
  public static void servletAdded() {
    LoggerFactory.getLogger("Host").info("Servlets changed");
  }
}
