/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel.reloadinfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

/** Remembers reloaded classes, so each owner can ask what was reloaded since it last asked. */
public class ReloadedClassCollector {

  private static final List<Class<?>> reloads = new ArrayList<Class<?>>();

  private static final Map<Object, Integer> seen = new WeakIdentityHashMap<Object, Integer>();

  /** Called by the agent after it redefined a class. */
  public static synchronized void classReloaded(Class<?> klass) {
    reloads.add(klass);
  }

  /** The classes reloaded since the owner's previous call, each with its count of reloads. */
  public static synchronized Map<Class<?>, Integer> getReloadedClasses(Object owner) {
    Integer from = seen.get(owner);
    Map<Class<?>, Integer> result = new LinkedHashMap<Class<?>, Integer>();
    for (int i = from == null ? reloads.size() : from; i < reloads.size(); i++) {
      Integer count = result.get(reloads.get(i));
      result.put(reloads.get(i), count == null ? 1 : count + 1);
    }
    seen.put(owner, reloads.size());
    return result;
  }
}
