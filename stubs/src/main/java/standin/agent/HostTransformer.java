/* Stand-in for the host agent: its class file transformer. */
package standin.agent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * Runs the processors registered for each class, adds RebelServletContext to the direct
 * implementors of ServletContext, records RebelServletContainerInitializers as their onStartup
 * runs, and records the classes loaded from class-file directories.
 */
class HostTransformer implements ClassFileTransformer {

  private static final Logger log = LoggerFactory.getLogger("Host");

  /** Jetty's checks that refuse adding a servlet to a started context, by class: let through while onReload runs. */
  private static final Map<String, String> STARTED_CHECKS = new HashMap<String, String>();

  static {
    STARTED_CHECKS.put("org.eclipse.jetty.servlet.ServletContextHandler$Context", "checkDynamic");
    STARTED_CHECKS.put("org.eclipse.jetty.servlet.BaseHolder", "illegalStateIfContextStarted");
  }

  public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
    if (loader == null || internalName == null) {
      return null;
    }
    String className = internalName.replace('/', '.');
    try {
      if (redefined == null) {
        recordClassFile(loader, className, pd, bytes);
      }
      byte[] result = bytes;
      for (ClassBytecodeProcessor processor : IntegrationFactory.getProcessors(className)) {
        try {
          result = processor.process(loader, className, result);
          log.info("{} patched {}", processor.getClass().getSimpleName(), className);
        } catch (Throwable t) {
          log.info("{} failed on {}, the class stays as it was:", processor.getClass().getSimpleName(), className);
          log.error(t);
        }
      }
      String text = new String(result, StandardCharsets.ISO_8859_1);
      boolean servletContext = text.contains("javax/servlet/ServletContext");
      boolean initializer = result != bytes && text.contains("org/zeroturnaround/javarebel/RebelServletContainerInitializer");
      if (servletContext || initializer || STARTED_CHECKS.containsKey(className)) {
        result = patch(loader, result, servletContext, initializer, STARTED_CHECKS.get(className));
      }
      return result == bytes ? null : result;
    } catch (Throwable t) {
      log.error(t);
      return null;
    }
  }

  private static byte[] patch(ClassLoader loader, byte[] bytes, boolean servletContext, boolean initializer, String startedCheck) throws Exception {
    ClassPool cp = new ClassPool(true);
    cp.appendClassPath(new LoaderClassPath(loader));
    cp.appendClassPath(new LoaderClassPath(HostTransformer.class.getClassLoader()));
    CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytes));
    boolean changed = false;
    if (servletContext && Arrays.asList(ctClass.getClassFile().getInterfaces()).contains("javax.servlet.ServletContext")) {
      ctClass.getClassFile().addInterface(RebelServletContext.class.getName());
      changed = true;
    }
    if (initializer && Arrays.asList(ctClass.getClassFile().getInterfaces()).contains(RebelServletContainerInitializer.class.getName())) {
      for (CtMethod m : ctClass.getDeclaredMethods()) {
        if (m.getName().equals("onStartup") && m.getParameterTypes().length == 2) {
          m.insertAfter(Agent.class.getName() + ".initializerStarted($0, $2);");
          changed = true;
        }
      }
    }
    if (startedCheck != null) {
      ctClass.getDeclaredMethod(startedCheck).insertBefore("if (" + Agent.class.getName() + ".reloading) return;");
      changed = true;
    }
    return changed ? ctClass.toBytecode() : bytes;
  }

  private static void recordClassFile(ClassLoader loader, String className, ProtectionDomain pd, byte[] bytes) throws Exception {
    if (pd == null || pd.getCodeSource() == null || pd.getCodeSource().getLocation() == null) {
      return;
    }
    if ("file".equals(pd.getCodeSource().getLocation().getProtocol())) {
      File dir = new File(pd.getCodeSource().getLocation().toURI());
      if (dir.isDirectory()) {
        Agent.classFileLoaded(loader, className, dir, bytes);
      }
    }
  }
}
