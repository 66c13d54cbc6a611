/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel;

/**
 * A servlet context seen without servlet types. The agent adds this interface to each class that
 * implements javax.servlet.ServletContext, whose methods match these.
 */
public interface RebelServletContext {

  Object getAttribute(String name);

  void setAttribute(String name, Object value);

  String getInitParameter(String name);
}
