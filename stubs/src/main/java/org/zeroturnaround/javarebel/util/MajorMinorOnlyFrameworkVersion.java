/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Trims the version of another detector to major.minor, e.g. 3.0.24.Final to 3.0. */
public class MajorMinorOnlyFrameworkVersion implements FrameworkVersionDetector {

  private static final Pattern MAJOR_MINOR = Pattern.compile("^(\\d+)(\\.\\d+)?");

  private final FrameworkVersionDetector detector;

  public MajorMinorOnlyFrameworkVersion(FrameworkVersionDetector detector) {
    this.detector = detector;
  }

  public String detectVersion() {
    String version = detector.detectVersion();
    if (version == null) {
      return null;
    }
    Matcher m = MAJOR_MINOR.matcher(version);
    return m.find() ? m.group() : version;
  }
}
