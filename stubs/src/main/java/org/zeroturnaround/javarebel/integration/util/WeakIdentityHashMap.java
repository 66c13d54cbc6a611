/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** A map that compares keys by identity and holds them weakly; a collected key's entry goes. */
public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {

  private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

  private final Map<Key, V> map = new HashMap<Key, V>();

  public V get(Object key) {
    purge();
    return map.get(new Key(key, null));
  }

  public V put(K key, V value) {
    purge();
    return map.put(new Key(key, queue), value);
  }

  public boolean containsKey(Object key) {
    purge();
    return map.containsKey(new Key(key, null));
  }

  public V remove(Object key) {
    purge();
    return map.remove(new Key(key, null));
  }

  @SuppressWarnings("unchecked")
  public Set<Map.Entry<K, V>> entrySet() {
    purge();
    Set<Map.Entry<K, V>> entries = new HashSet<Map.Entry<K, V>>();
    for (Map.Entry<Key, V> e : map.entrySet()) {
      K key = (K) e.getKey().get();
      if (key != null) {
        entries.add(new SimpleEntry<K, V>(key, e.getValue()));
      }
    }
    return entries;
  }

  private void purge() {
    Object stale;
    while ((stale = queue.poll()) != null) {
      map.remove(stale);
    }
  }

  private static class Key extends WeakReference<Object> {
    private final int hash;

    Key(Object key, ReferenceQueue<Object> queue) {
      super(key, queue);
      hash = System.identityHashCode(key);
    }

    public int hashCode() {
      return hash;
    }

    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      Object key = get();
      return o instanceof Key && key != null && key == ((Key) o).get();
    }
  }
}
