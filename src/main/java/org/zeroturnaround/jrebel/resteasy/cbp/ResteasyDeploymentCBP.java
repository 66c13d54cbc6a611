/*
 * Rewrites a RESTEasy deployment class at load time so it implements JrResteasyDeployment and can
 * be torn down and restarted in place. The added jrReloadDeployment stops the deployment, keeps
 * its injector factory in jrInjectorFactory, clears the built objects and lists, then calls start
 * again. The edited start path hands the kept factory back instead of creating a new one, and
 * after start registers a class load listener bound to the context class loader. Classes loaded
 * while creating the application, and where present through the injector factory, are reported to
 * the reloader of the context active on the current thread.
 */
package org.zeroturnaround.jrebel.resteasy.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.util.FirstFoundVersionDetector;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetector;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.MavenVersionDetector;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.jrebel.resteasy.JrResteasyDeployment;
import org.zeroturnaround.jrebel.resteasy.RESTEasyReloader;
import org.zeroturnaround.jrebel.resteasy.ResteasyDeploymentListener;

/**
 * Makes a RESTEasy deployment reloadable and watches the classes it loads.
 */
public class ResteasyDeploymentCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Interfaces are returned unchanged, since the instance fields and method bodies added below
    // cannot go into one.
    if (ctClass.isInterface()) return;

    // These imports let the Javassist source strings below use short names such as
    // InjectorFactory, Logger, ReloaderFactory and VersionStats.
    cp.importPackage("org.jboss.resteasy.spi");
    cp.importPackage("org.jboss.resteasy.core");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage(FirstFoundVersionDetector.class.getName());
    cp.importPackage(FrameworkVersionDetector.class.getName());
    cp.importPackage(MajorMinorOnlyFrameworkVersion.class.getName());
    cp.importPackage(MavenVersionDetector.class.getName());
    cp.importPackage(VersionStats.class.getName());

    ctClass.addInterface(cp.get(JrResteasyDeployment.class.getName()));
    // Carries the previous run's injector factory across a reload; it stays null until a reload
    // finds a non-null providerFactory.
    ctClass.addField(CtField.make("private volatile InjectorFactory jrInjectorFactory = null;", ctClass));
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"RESTEasy\");", ctClass));

    // After the constructors, reports the RESTEasy version taken from whichever of the two Maven
    // artifacts is found first, cut to major and minor.
    CBPs.process(cp, ctClass)
            .insertAfterLeafCtors("new VersionStats(\"resteasy\", " +
                    " new MajorMinorOnlyFrameworkVersion(" +
                    "   new FirstFoundVersionDetector(" +
                    "     new FrameworkVersionDetector[] {" +
                    "       new MavenVersionDetector(getClass(), \"org.jboss.resteasy\", \"resteasy-jaxrs\")," +
                    "       new MavenVersionDetector(getClass(), \"org.jboss.resteasy\", \"resteasy-core\")" +
                    "     }" +
                    "   )" +
                    " )).report();");

    // Order matters: stop runs before anything is cleared, and providerFactory is read before it
    // is nulled so its injector factory survives. Fresh empty lists replace the old ones, so start
    // does not see the classes and objects of the previous run.
    ctClass.addMethod(CtNewMethod.make("public void jrReloadDeployment() {" +
            " jrLogger.info(\"Reloading deployment: {}\", MiscUtil.identityToString($0));" +
            " stop();" +
            " if (providerFactory != null) {" +
            "   jrInjectorFactory = providerFactory.getInjectorFactory();" +
            " }" +
            " providerFactory = null;" +
            " application = null;" +
            " actualResourceClasses = new ArrayList();" +
            " actualProviderClasses = new ArrayList();" +
            " resources = new ArrayList();" +
            " providers = new ArrayList();" +
            " resourceFactories = new ArrayList();" +
            " dispatcher = null;" +
            " start();" +
            " jrLogger.info(\"Reloading deployment completed {}\", MiscUtil.identityToString($0));" +
            "}", ctClass));

    // startInternal is patched when this class declares it; otherwise the declared start method
    // is.
    CtMethod startMethod = JavassistUtil.getDeclaredMethod(ctClass, "startInternal");
    if (startMethod == null) {
      startMethod = ctClass.getDeclaredMethod("start");
    }

    startMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Only Class.newInstance calls are rewritten. When the class being created is named by
        // injectorFactoryClass and a factory was kept by a reload, that instance is returned
        // instead, so the rebuilt provider factory reuses it; on first start jrInjectorFactory is
        // null and the call proceeds.
        if (m.getMethodName().equals("newInstance") && m.getClassName().equals(Class.class.getName())) {
          m.replace("if ($0.getName().equals(injectorFactoryClass) && jrInjectorFactory != null) {" +
                  "  $_ = jrInjectorFactory;" +
                  " } else {" +
                  "  $_ = $proceed($$);" +
                  " }");
        }
      }
    });
    // Adds resource classes loaded while running to this deployment's registry.
    startMethod.insertAfter("ReloaderFactory.getInstance().addClassLoadListener(ClassEventListenerUtil.bindContextClassLoader(new " + ResteasyDeploymentListener.class.getName() + "($0)));");
    // Classes without createFromInjectorFactory are accepted, but createApplication must be
    // declared, or getDeclaredMethod throws and processing fails.
    try {
      patchLoadClassToWatchClass(ctClass.getDeclaredMethod("createFromInjectorFactory"));
    } catch (NotFoundException e) {}
    patchLoadClassToWatchClass(ctClass.getDeclaredMethod("createApplication"));
  }

  /**
   * Each loadClass call still returns its class; the class is also handed to the reloader of the
   * active context, and nothing is recorded when no context is active on this thread.
   */
  private void patchLoadClassToWatchClass(CtMethod method) throws CannotCompileException {
    method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("loadClass")) {
          m.replace("$_ = $proceed($$);" +
                  RESTEasyReloader.class.getName() + " reloader = " + RESTEasyReloader.class.getName() + ".getInstanceFromActiveContext();" +
                  "if (reloader != null) {" +
                  "  reloader.addClass($_);" +
                  "}");
        }
      }
    });
  }
}
