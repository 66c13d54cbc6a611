package org.zeroturnaround.jrebel.resteasy.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.resteasy.JrReloadable;
import org.zeroturnaround.jrebel.resteasy.JrResteasyDeployment;
import org.zeroturnaround.jrebel.resteasy.RESTEasyReloader;
import org.zeroturnaround.jrebel.resteasy.util.ResteasyUtil;

/**
 * Makes the RESTEasy bootstrap listen to class changes of the application and reload its deployment.
 */
public class ResteasyBootstrapCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Imports let the injected source strings below use short names such as Logger,
    // RebelServletContext, Dispatcher and Registry.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage(ResteasyUtil.class.getName());
    cp.importPackage("org.jboss.resteasy.spi");
    cp.importPackage("org.jboss.resteasy.core");
    cp.importPackage("org.jboss.resteasy.util");
    cp.importPackage("java.util");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"RESTEasy\");", ctClass));
    ctClass.addField(CtField.make("private RebelServletContext rebelServletContext;", ctClass));
    // Volatile so that a flag set by onClassEvent is seen by whichever thread later calls isDirty
    // or reload.
    ctClass.addField(CtField.make("private volatile boolean dirty;", ctClass));

    implementReloadListener(cp, ctClass);
    patchInitializer(cp, ctClass);
  }

  private void implementReloadListener(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addInterface(cp.get(JrReloadable.class.getName()));

    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
            " return ClassEventListener.PRIORITY_CORE - 1000;}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public boolean isDirty() {" +
            " return dirty;}", ctClass));

    // Any class event marks the application dirty, but only the first event after a reload is
    // logged.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
            " if (!dirty) jrLogger.log(\"mark Application as dirty \" + clazz);" +
            " dirty = true;}", ctClass));

    // Rebuilds the deployment, then republishes its new provider factory, dispatcher and registry
    // under their class names, because the old context attributes still point at the replaced
    // objects. dirty is cleared first, so a mark made during the rebuild is kept, and set again if
    // the rebuild throws.
    ctClass.addMethod(CtNewMethod.make("public void reload() {" +
            "dirty = false;" +
            "try {" +
            "jrLogger.log(\"re-initializing Application\");" +
            "((" + JrResteasyDeployment.class.getName() + ")deployment).jrReloadDeployment();" +
            "rebelServletContext.setAttribute(ResteasyProviderFactory.class.getName(), deployment.getProviderFactory());" +
            "rebelServletContext.setAttribute(Dispatcher.class.getName(), deployment.getDispatcher());" +
            "rebelServletContext.setAttribute(Registry.class.getName(), deployment.getRegistry());" +
            "} catch (RuntimeException e) { dirty = true; throw e; }}", ctClass));
  }

  private void patchInitializer(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod m = JavassistUtil.getDeclaredMethodByDescriptor(ctClass, "contextInitialized", "(Ljavax/servlet/ServletContextEvent;)V");

    // Runs before the original body. Only a RebelServletContext is tracked; otherwise
    // rebelServletContext stays null and no reloading is wired. Pushing the active context lets
    // class loads during deployment start find this reloader.
    m.insertBefore("Object sc = $1.getServletContext();" +
            "if (sc instanceof RebelServletContext) {" +
            "  rebelServletContext = (RebelServletContext)sc;" +
            "  " + RESTEasyReloader.class.getName() + ".getInstance(rebelServletContext).addBootstrap((" + JrReloadable.class.getName() + ")this);" +
            "  " + RESTEasyReloader.class.getName() + ".pushActiveContext(rebelServletContext);" +
            "}");

    // Runs after the original body. It publishes the deployment, then listens for changes to the
    // Application class with the context class loader bound.
    m.insertAfter("if (rebelServletContext != null) {" +
            "  rebelServletContext.setAttribute(ResteasyUtil.GLOBAL_DEPLOYMENT_KEY, deployment);" +
            "}"+
            "Object app = deployment.getApplication();" +
            "if (app != null) {" +
            "  ReloaderFactory.getInstance().addClassReloadListener(app.getClass(), ClassEventListenerUtil.bindContextClassLoader($0));" +
            "}");
    // Runs as a finally block, so the context pushed above is popped when the body throws too.
    m.insertAfter("if (rebelServletContext != null) " + RESTEasyReloader.class.getName() + ".popActiveContext();", true);

  }
}
