/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.ClassEventListener;

public class ClassEventListenerUtil {

  /** Wraps the listener so that each event runs with the context class loader of bind time. */
  public static ClassEventListener bindContextClassLoader(final ClassEventListener listener) {
    final ClassLoader bound = Thread.currentThread().getContextClassLoader();
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) {
        Thread t = Thread.currentThread();
        ClassLoader old = t.getContextClassLoader();
        t.setContextClassLoader(bound);
        try {
          listener.onClassEvent(eventType, klass);
        } finally {
          t.setContextClassLoader(old);
        }
      }

      public int priority() {
        return listener.priority();
      }
    };
  }
}
