/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.RequestListener;

/** A request listener that does nothing until a subclass overrides a call. */
public abstract class RequestListenerAdapter implements RequestListener {

  private final int priority;

  public RequestListenerAdapter(int priority) {
    this.priority = priority;
  }

  public boolean rawRequest(Object context, Object request, Object response) throws Exception {
    return false;
  }

  public void beforeRequest() throws Exception {
  }

  public int priority() {
    return priority;
  }
}
