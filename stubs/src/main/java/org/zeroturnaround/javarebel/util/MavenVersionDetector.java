/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel.util;

import java.io.InputStream;
import java.util.Properties;

/** Reads the version from the pom.properties that Maven puts into an artifact's jar. */
public class MavenVersionDetector implements FrameworkVersionDetector {

  private final Class<?> klass;
  private final String groupId;
  private final String artifactId;

  public MavenVersionDetector(Class<?> klass, String groupId, String artifactId) {
    this.klass = klass;
    this.groupId = groupId;
    this.artifactId = artifactId;
  }

  /** Null when the class's loader has no such pom.properties or it has no version. */
  public String detectVersion() {
    ClassLoader cl = klass.getClassLoader() == null ? ClassLoader.getSystemClassLoader() : klass.getClassLoader();
    InputStream in = cl.getResourceAsStream("META-INF/maven/" + groupId + "/" + artifactId + "/pom.properties");
    if (in == null) {
      return null;
    }
    try {
      Properties props = new Properties();
      props.load(in);
      return props.getProperty("version");
    } catch (Exception e) {
      return null;
    } finally {
      try {
        in.close();
      } catch (Exception ignored) {
      }
    }
  }
}
