/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel.integration.util;

/** Lets one call through per interval and throttles the rest. */
public class ReRunThrottler {

  private static final long INTERVAL_MILLIS = 500;

  private long lastRun;

  public synchronized boolean shouldThrottle() {
    long now = System.currentTimeMillis();
    if (lastRun != 0 && now - lastRun < INTERVAL_MILLIS) {
      return true;
    }
    lastRun = now;
    return false;
  }
}
