/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel;

import java.util.Set;

/** A servlet container initializer that is handed the classes added while the context runs. */
public interface RebelServletContainerInitializer {

  void onReload(Set classes, RebelServletContext context);
}
