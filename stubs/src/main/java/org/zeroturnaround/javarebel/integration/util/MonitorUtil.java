/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

/** Counts enters and exits of each key on each thread. */
public class MonitorUtil {

  private static final ThreadLocal<Map<String, Integer>> DEPTHS = new ThreadLocal<Map<String, Integer>>() {
    protected Map<String, Integer> initialValue() {
      return new HashMap<String, Integer>();
    }
  };

  public static void enter(String key) {
    DEPTHS.get().put(key, depth(key) + 1);
  }

  public static void exit(String key) {
    int depth = depth(key) - 1;
    if (depth > 0) {
      DEPTHS.get().put(key, depth);
    } else {
      DEPTHS.get().remove(key);
    }
  }

  /** True between an enter and its exit on this thread. */
  public static boolean isActive(String key) {
    return depth(key) > 0;
  }

  private static int depth(String key) {
    Integer depth = DEPTHS.get().get(key);
    return depth == null ? 0 : depth;
  }
}
