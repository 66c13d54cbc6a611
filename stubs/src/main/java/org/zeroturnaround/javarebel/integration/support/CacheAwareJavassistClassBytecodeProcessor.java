/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel.integration.support;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ClassPool;

/**
 * Caches the processed bytes under the class name, the original bytes and the CachingPolicy key,
 * so the same class in the same shape is processed once.
 */
public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  private static final Map<List<Object>, byte[]> CACHE = new ConcurrentHashMap<List<Object>, byte[]>();

  /** The key of the generated code's variants; the default has one variant. */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(new boolean[0]);
  }

  byte[] process(ClassPool cp, ClassLoader cl, String className, byte[] bytecode) {
    List<Object> key = Arrays.<Object>asList(getClass().getName(), className,
        ByteBuffer.wrap(bytecode.clone()), getCachingPolicy(cp, cl).key);
    byte[] cached = CACHE.get(key);
    if (cached == null) {
      cached = super.process(cp, cl, className, bytecode);
      CACHE.put(key, cached);
    }
    return cached;
  }

  public static class CachingPolicy {
    final String key;

    private CachingPolicy(String key) {
      this.key = key;
    }

    public static CachingPolicy keyOnFlags(boolean[] flags) {
      return new CachingPolicy(Arrays.toString(flags));
    }
  }
}
