/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel;

/** Told when a class is loaded or reloaded. */
public interface ClassEventListener {

  int PRIORITY_DEFAULT = 0;

  int PRIORITY_CORE = 1000000;

  void onClassEvent(int eventType, Class<?> klass);

  int priority();
}
