/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel.util;

/** The first version that one of the detectors finds, in their order. */
public class FirstFoundVersionDetector implements FrameworkVersionDetector {

  private final FrameworkVersionDetector[] detectors;

  public FirstFoundVersionDetector(FrameworkVersionDetector[] detectors) {
    this.detectors = detectors;
  }

  public String detectVersion() {
    for (FrameworkVersionDetector detector : detectors) {
      String version = detector.detectVersion();
      if (version != null) {
        return version;
      }
    }
    return null;
  }
}
