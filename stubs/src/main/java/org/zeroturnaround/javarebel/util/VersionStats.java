/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel.util;

import org.zeroturnaround.javarebel.LoggerFactory;

/** Reports a framework's version to the host, which logs it. */
public class VersionStats {

  private final String framework;
  private final FrameworkVersionDetector detector;

  public VersionStats(String framework, FrameworkVersionDetector detector) {
    this.framework = framework;
    this.detector = detector;
  }

  public void report() {
    LoggerFactory.getLogger("Host").info("Framework {} version {}", framework, detector.detectVersion());
  }
}
