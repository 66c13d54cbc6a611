/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel;

/** Times nothing here: the host reports the time spent between creation and stop. */
public class StopWatch {

  public void stop() {
  }
}
