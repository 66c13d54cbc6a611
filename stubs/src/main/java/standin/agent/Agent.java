/* Stand-in for the host agent: loads the plug-ins named by the agent argument, installs the
   transformer, and reloads changed class files when ReloadFilter asks it to. */
package standin.agent;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.reloadinfo.ReloadedClassCollector;

public class Agent {

  static final int EVENT_LOADED = 0;
  static final int EVENT_RELOADED = 1;

  private static final Logger log = LoggerFactory.getLogger("Host");

  private static Instrumentation instrumentation;

  /** True while the initializers' onReload runs: a started Jetty context then takes new servlets. */
  public static volatile boolean reloading;

  /** Class files of loaded classes, by path: {class loader, class name, time, hash of the bytes}. */
  private static final Map<String, Object[]> classFiles = new HashMap<String, Object[]>();

  /** Class-file directories, with the class loader that loaded their classes. */
  private static final Map<File, ClassLoader> directories = new LinkedHashMap<File, ClassLoader>();

  /** Every .class path seen in the directories, loaded or not. */
  private static final Set<String> knownPaths = new LinkedHashSet<String>();

  /** Recorded servlet container initializers, each with its servlet context. */
  private static final List<Object[]> initializers = new ArrayList<Object[]>();

  public static void premain(String args, Instrumentation inst) throws Exception {
    instrumentation = inst;
    final ClassLoader cl = ClassLoader.getSystemClassLoader();
    ClassResourceSource crs = new ClassResourceSource() {
      public URL getClassResource(String className) {
        return cl.getResource(className.replace('.', '/') + ".class");
      }
    };
    for (String name : args == null ? new String[0] : args.split(",")) {
      Plugin plugin = (Plugin) Class.forName(name.trim(), true, cl).newInstance();
      if (plugin.checkDependencies(cl, crs)) {
        plugin.preinit();
        log.info("Plug-in {} loaded", plugin.getName());
      } else {
        log.info("Plug-in {} not loaded: its dependencies are missing", plugin.getName());
      }
    }
    inst.addTransformer(new HostTransformer());
  }

  /** Called by the transformer for each class loaded from a class-file directory. */
  static synchronized void classFileLoaded(ClassLoader loader, String className, File dir, byte[] bytes) {
    File file = new File(dir, className.replace('.', File.separatorChar) + ".class");
    if (!directories.containsKey(dir)) {
      directories.put(dir, loader);
      knownPaths.addAll(listClassFiles(dir, new ArrayList<String>()));
    }
    knownPaths.add(file.getPath());
    classFiles.put(file.getPath(), new Object[] {loader, className, file.lastModified(), Arrays.hashCode(bytes)});
  }

  /** Called by the code the transformer adds at the end of an initializer's onStartup. */
  public static synchronized void initializerStarted(Object initializer, Object servletContext) {
    initializers.add(new Object[] {initializer, servletContext});
  }

  /**
   * Redefines the loaded classes whose class files changed and tells the reload listeners, then
   * loads the class files that are new and tells the load listeners and the initializers.
   */
  public static synchronized void checkClassFiles() {
    List<Class<?>> reloaded = new ArrayList<Class<?>>();
    for (Map.Entry<String, Object[]> e : classFiles.entrySet()) {
      File file = new File(e.getKey());
      Object[] r = e.getValue();
      if (!file.exists() || file.lastModified() == (Long) r[2]) {
        continue;
      }
      r[2] = file.lastModified();
      try {
        byte[] bytes = Files.readAllBytes(file.toPath());
        int hash = Arrays.hashCode(bytes);
        if (hash == (Integer) r[3]) {
          continue; // written again by a build, but not changed
        }
        r[3] = hash;
        Class<?> klass = Class.forName((String) r[1], false, (ClassLoader) r[0]);
        // On a standard JVM, Instrumentation.redefineClasses throws UnsupportedOperationException
        // when the new class file adds or removes fields or methods, or changes the class's
        // supertypes. The host agent reloads such changes, but here they end in the catch below:
        // the class keeps its old code, and its time and hash are already updated, so it is not
        // retried until the file changes again.
        instrumentation.redefineClasses(new ClassDefinition(klass, bytes));
        log.info("Reloaded class {}", klass.getName());
        reloaded.add(klass);
      } catch (Throwable t) {
        log.info("Could not reload {}: {}", r[1], t);
      }
    }
    for (Class<?> klass : reloaded) {
      ReloadedClassCollector.classReloaded(klass);
      fire(ReloaderFactory.getInstance().getReloadListeners(klass), EVENT_RELOADED, klass);
    }

    Set<Class<?>> added = new LinkedHashSet<Class<?>>();
    for (Map.Entry<File, ClassLoader> e : new ArrayList<Map.Entry<File, ClassLoader>>(directories.entrySet())) {
      String root = e.getKey().getPath() + File.separator;
      for (String path : listClassFiles(e.getKey(), new ArrayList<String>())) {
        if (knownPaths.add(path)) {
          String name = path.substring(root.length(), path.length() - ".class".length()).replace(File.separatorChar, '.');
          try {
            added.add(e.getValue().loadClass(name));
            log.info("Loaded new class {}", name);
          } catch (Throwable t) {
            log.info("Could not load new class {}: {}", name, t);
          }
        }
      }
    }
    for (Class<?> klass : added) {
      fire(ReloaderFactory.getInstance().getLoadListeners(), EVENT_LOADED, klass);
    }
    if (added.isEmpty()) {
      return;
    }
    reloading = true;
    try {
      for (Object[] i : initializers) {
        ((RebelServletContainerInitializer) i[0]).onReload(added, (RebelServletContext) i[1]);
      }
    } catch (Throwable t) {
      log.error(t);
    } finally {
      reloading = false;
    }
  }

  private static void fire(List<ClassEventListener> listeners, int eventType, Class<?> klass) {
    for (ClassEventListener listener : listeners) {
      try {
        listener.onClassEvent(eventType, klass);
      } catch (Throwable t) {
        log.error(t);
      }
    }
  }

  private static List<String> listClassFiles(File dir, List<String> result) {
    File[] files = dir.listFiles();
    for (File f : files == null ? new File[0] : files) {
      if (f.isDirectory()) {
        listClassFiles(f, result);
      } else if (f.getName().endsWith(".class")) {
        result.add(f.getPath());
      }
    }
    return result;
  }
}
