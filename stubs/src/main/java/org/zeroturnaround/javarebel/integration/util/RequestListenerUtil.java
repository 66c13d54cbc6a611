/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.RequestListener;

public class RequestListenerUtil {

  /** Wraps the listener so that each call runs with the context class loader of bind time. */
  public static RequestListener bindContextClassLoader(RequestListener listener) {
    return new Bound(listener, Thread.currentThread().getContextClassLoader());
  }

  private static class Bound implements RequestListener {
    final RequestListener listener;
    final ClassLoader loader;

    Bound(RequestListener listener, ClassLoader loader) {
      this.listener = listener;
      this.loader = loader;
    }

    public boolean rawRequest(Object context, Object request, Object response) throws Exception {
      Thread t = Thread.currentThread();
      ClassLoader old = t.getContextClassLoader();
      t.setContextClassLoader(loader);
      try {
        return listener.rawRequest(context, request, response);
      } finally {
        t.setContextClassLoader(old);
      }
    }

    public void beforeRequest() throws Exception {
      Thread t = Thread.currentThread();
      ClassLoader old = t.getContextClassLoader();
      t.setContextClassLoader(loader);
      try {
        listener.beforeRequest();
      } finally {
        t.setContextClassLoader(old);
      }
    }

    public int priority() {
      return listener.priority();
    }
  }
}
