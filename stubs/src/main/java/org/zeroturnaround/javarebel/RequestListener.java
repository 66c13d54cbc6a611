/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel;

/** Called on each request of a context, by priority (highest first). */
public interface RequestListener {

  /** Returns true when the listener has answered the request itself. */
  boolean rawRequest(Object context, Object request, Object response) throws Exception;

  void beforeRequest() throws Exception;

  int priority();
}
