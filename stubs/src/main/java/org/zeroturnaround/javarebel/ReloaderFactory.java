/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Class reload listeners, global and per class, and class load listeners. */
public class ReloaderFactory {

  private static final ReloaderFactory INSTANCE = new ReloaderFactory();

  private final List<ClassEventListener> reloadListeners = new CopyOnWriteArrayList<ClassEventListener>();

  private final List<Object[]> classReloadListeners = new CopyOnWriteArrayList<Object[]>();

  private final List<ClassEventListener> loadListeners = new CopyOnWriteArrayList<ClassEventListener>();

  public static ReloaderFactory getInstance() {
    return INSTANCE;
  }

  public void addClassReloadListener(ClassEventListener listener) {
    reloadListeners.add(listener);
  }

  public void addClassReloadListener(Class<?> klass, ClassEventListener listener) {
    classReloadListeners.add(new Object[] {klass, listener});
  }

  public void addClassLoadListener(ClassEventListener listener) {
    loadListeners.add(listener);
  }

  /** The listeners to tell of a reload of the class: the global ones, then those of the class. */
  public List<ClassEventListener> getReloadListeners(Class<?> klass) {
    List<ClassEventListener> result = new ArrayList<ClassEventListener>(reloadListeners);
    for (Object[] entry : classReloadListeners) {
      if (entry[0] == klass) {
        result.add((ClassEventListener) entry[1]);
      }
    }
    return result;
  }

  public List<ClassEventListener> getLoadListeners() {
    return loadListeners;
  }
}
