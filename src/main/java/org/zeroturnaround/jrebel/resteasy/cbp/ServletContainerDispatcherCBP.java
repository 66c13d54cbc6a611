/*
 * Rewrites RESTEasy's servlet container dispatcher class with Javassist as it is loaded, so that
 * the dispatcher can rebuild its deployment when application classes change. process lets the
 * source strings use short type names, adds the state fields, then compiles the class-event,
 * scanner and reload methods into the class and finally wraps init and destroy. Class events and
 * scanner callbacks only set a dirty flag. reload, reachable through the JrReloadable registration
 * made in init, clears that flag, rechecks the mapping prefix and rebuilds the deployment,
 * swapping the dispatcher and provider factory. Three checks on the ResteasyDeployment class in
 * the pool pick which code variants are generated, and the same checks form the caching key.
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
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jaxrs.JrResteasyScannerListener;
import org.zeroturnaround.jrebel.resteasy.JrResteasyScannerListenersRegistry;
import org.zeroturnaround.jrebel.resteasy.JrDeploymentHolder;
import org.zeroturnaround.jrebel.resteasy.JrReloadable;
import org.zeroturnaround.jrebel.resteasy.JrResteasyDeployment;
import org.zeroturnaround.jrebel.resteasy.RESTEasyReloader;
import org.zeroturnaround.jrebel.resteasy.util.ResteasyUtil;

/**
 * The generated methods read fields that only init fills in, so they rely on init having run on
 * the instance first.
 */
public class ServletContainerDispatcherCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Class looked up in the pool to tell RESTEasy versions apart, by which methods it declares.
   */
  private static final String RESTEASY_DEPLOYMENT_CLASS = "org.jboss.resteasy.spi.ResteasyDeployment";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the Javassist source strings below use short names such as Logger,
    // Dispatcher, Registry or ResteasyUtil. Any type the generated code names must be reachable
    // through one of them or be written fully qualified.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage(ResteasyUtil.class.getName());
    cp.importPackage(JrDeploymentHolder.class.getName());
    cp.importPackage("org.jboss.resteasy.spi");
    cp.importPackage("org.jboss.resteasy.util");
    cp.importPackage("org.jboss.resteasy.core");
    cp.importPackage("org.jboss.resteasy.plugins.server.servlet");
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");

    // The generated reload calls processApplication(app), so the types in that method's signature
    // must resolve when reload is compiled.
    JavassistUtil.importSignatureUsedPackage(cp, ctClass.getDeclaredMethod("processApplication"));

    // add fields

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"RESTEasy-Dispatcher\");", ctClass));
    // volatile so that the values init stores are seen by whichever thread later runs reload, the
    // scanner callbacks or refreshFields.
    ctClass.addField(CtField.make("private volatile RebelServletContext rebelServletContext;", ctClass));
    ctClass.addField(CtField.make("private volatile ConfigurationBootstrap bootstrap;", ctClass));
    ctClass.addField(CtField.make("private volatile ResteasyDeployment effectiveDeployment;", ctClass));
    // Order matters, because Javassist compiles each body when it is made. reload calls
    // reloadMappingPrefix, reloadDeployment and refreshFields, and reads dirty, so those members
    // must already exist before implementRequestListener builds it.
    implementMappingPrefixLookup(ctClass);
    implementReloadListener(cp, ctClass);
    implementScannerListener(cp, ctClass);
    implementRequestListener(cp, ctClass);

    // init is patched last because its inserted code casts this to JrReloadable and registers it
    // as a scanner and class-event listener, which needs the interfaces added above.
    patchInitMethod(ctClass);
    patchDestroy(ctClass);
  }

  /**
   * Makes the dispatcher a JrReloadable: isDirty reports pending changes, and reload rebuilds the
   * deployment and clears them.
   */
  private void implementRequestListener(ClassPool cp, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrReloadable.class.getName()));
    // dirty is set by onClassEvent and the scanner callbacks, and cleared at the start of reload.
    ctClass.addMethod(CtNewMethod.make("public boolean isDirty() { " + " return dirty;" + "}", ctClass));

    // When is30 holds, refreshFields is empty; otherwise it re-reads the provider factory and
    // dispatcher from the servlet context attributes that reloadDeployment publishes when global
    // configuration is on.
    if (is30(cp)) {
      ctClass.addMethod(CtNewMethod.make("public void refreshFields() {}", ctClass));
    } else {
      ctClass.addMethod(CtNewMethod.make("public void refreshFields() { " +

      " providerFactory = (ResteasyProviderFactory) rebelServletContext.getAttribute(ResteasyProviderFactory.class.getName());" + " dispatcher = (Dispatcher) rebelServletContext.getAttribute(Dispatcher.class.getName());" +

      "}", ctClass));

    }

    // A null result means the class has no servletConfig field; then no context push or clear is
    // generated in reload.
    CtField servletConfig = JavassistUtil.getDeclaredField(ctClass, "servletConfig");

    // A one-element array, so the anonymous editor below can write a result that the enclosing
    // method reads.
    final String contextClass[] = new String[1];

    if (servletConfig != null) {
      // The editor leaves service unchanged and only inspects its method calls. It records the
      // class on which service calls clearContextData, so reload pushes and clears the context
      // through that same class.
      ctClass.getDeclaredMethod("service").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // If service calls clearContextData more than once, the last call seen decides the
          // class.
          if (m.getMethodName().equals("clearContextData")) {
            contextClass[0] = m.getClassName();
          }
        }
      });
    }

    // The context push happens inside try and clearContextData in finally. dirty is reset before
    // the try, so a failing reload is not repeated on every request until the next class event,
    // and a mark made during the reload is kept. String.valueOf turns a null prefix into "null", so
    // a first non-null prefix counts as a change. The jakarta init parameter is checked before the
    // javax one. refreshFields runs after reloadDeployment so it reads what that call stored.
    ctClass.addMethod(CtNewMethod.make("public void reload() { " +
        " jrLogger.trace(\"Checking application class.. {}\", deployment);" + " dirty = false;" + " try {" +
    // push context only if exist
        "    " +
        (servletConfig != null ? contextClass[0] + ".pushContext(" + servletConfig.getType().getName().replace('/', '.') + ".class, servletConfig);" : "") +
        "    Application app = dispatcher.getDefaultContextObjects().get(Application.class);" + "    if (app != null) {" +
        "      jrLogger.info(\"Check before request: application class identified: '{}'\", new Object[] { app.getClass() });" +
        "      String newMappingPrefix = reloadMappingPrefix();" + "      if (!String.valueOf(this.servletMappingPrefix).equals(newMappingPrefix)) {" +
        "        jrLogger.info(\"Servlet mapping prefix change '{}' -> '{}' \", new Object[] {this.servletMappingPrefix, newMappingPrefix});" +
        "        ServletAddingUtil.servletAdded();" + "      }" + "      this.servletMappingPrefix = newMappingPrefix;" + "    }" +

        "    if (deployment != null) {" +
        // we have a deployment
        "      jrLogger.info(\"reloading RESTEasy application with {}\", deployment );" + "      reloadDeployment(deployment);" + "      refreshFields();" + "    } else {" + "      String application = bootstrap.getInitParameter(\"jakarta.ws.rs.Application\");" + "      if (application == null) {"
        + "        application = bootstrap.getInitParameter(\"javax.ws.rs.Application\");" + "      }" + "      if (application != null) {" +
        // application defined as init parameter
        // convert bootstrap to deployment if needed
        "        ResteasyDeployment deployment = (ResteasyDeployment)((JrDeploymentHolder) bootstrap).getDeployment();" + "        jrLogger.info(\"reloading RESTEasy application {}\", application);" + "        reloadDeployment(deployment);" + "        refreshFields();" +

        "        Application app = " + (hasCreateApplication(cp) ? "ResteasyDeployment" : "ResteasyDeploymentImpl") + "          .createApplication(application, " + (is30(cp) ? " dispatcher, " : "") + "providerFactory);" + "        dispatcher.getDefaultContextObjects().put(Application.class, app);" + "        processApplication(app);" + "      } else {" +
        // use global dispatcher
        "        Dispatcher globalDispatcher = (Dispatcher) rebelServletContext.getAttribute(Dispatcher.class.getName());" + "        if (globalDispatcher != null) {" + "          dispatcher = globalDispatcher;" + "        }" + "      }" + "    }" + "  } finally {" + "    " + (servletConfig != null ? contextClass[0] + ".clearContextData();" : "") + "  };" + "}", ctClass));

  }

  /**
   * Each scanner callback adds a class name to the effective deployment and marks the dispatcher
   * dirty. Callbacks that arrive before init has set effectiveDeployment are dropped.
   */
  private void implementScannerListener(ClassPool cp, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrResteasyScannerListener.class.getName()));

    // Older ResteasyDeployment classes lack the scanned lists, so empty bodies are generated there
    // just to satisfy the interface.
    if (hasScanner(cp)) {
      // A JNDI name is added only once, and the class is taken off the plain resource list, so the
      // class is not registered both ways.
      ctClass.addMethod(CtNewMethod.make("public void addScannedJndiResourceClass(String className, String jndiName) { " +
          "  if (effectiveDeployment == null)" + "    return; " +
          "   jrLogger.trace(\"Added jndi resource class: {}, {}, d: {}\", new Object[] {className, jndiName, effectiveDeployment});" +

          "  if (!effectiveDeployment.getScannedJndiComponentResources().contains(jndiName)) {" + "    effectiveDeployment.getScannedJndiComponentResources().add(jndiName);" + "  }" + "  effectiveDeployment.getScannedResourceClasses().remove(className);" + "  dirty = true; }", ctClass));

      ctClass.addMethod(CtNewMethod.make("public void addScannedResourceClass(String className) { " +
          "  if (effectiveDeployment == null)" + "    return; " + "   jrLogger.trace(\"Added resource class: {}, d: {}\", className, effectiveDeployment);" + "  effectiveDeployment.getScannedResourceClasses().add(className);" + "  dirty = true; }", ctClass));

      ctClass.addMethod(CtNewMethod.make("public void addScannedProviderClass(String className) { " +
          "  if (effectiveDeployment == null)" + "    return; " + "   jrLogger.trace(\"Added provider class: {}, d: {}\", className, effectiveDeployment);" + "  effectiveDeployment.getScannedProviderClasses().add(className);" + "  dirty = true; }", ctClass));

    } else {
      ctClass.addMethod(CtNewMethod.make("public void addScannedJndiResourceClass(String className, String jndiName) {}", ctClass));
      ctClass.addMethod(CtNewMethod.make("public void addScannedResourceClass(String className) {}", ctClass));
      ctClass.addMethod(CtNewMethod.make("public void addScannedProviderClass(String className) {}", ctClass));
    }
  }

  /**
   * True when the deployment class declares getScannedResourceClasses, the list the scanner
   * callbacks write to.
   */
  private static boolean hasScanner(ClassPool cp) {
    return JavassistUtil.hasDeclaredMethod(cp, RESTEASY_DEPLOYMENT_CLASS, "getScannedResourceClasses");
  }

  /**
   * Chooses whether reload calls createApplication statically on ResteasyDeployment or on
   * ResteasyDeploymentImpl.
   */
  private static boolean hasCreateApplication(ClassPool cp) {
    return JavassistUtil.hasDeclaredMethod(cp, RESTEASY_DEPLOYMENT_CLASS, "createApplication");
  }

  /**
   * With no prefix parameter, the current prefix is kept, so reload sees no change; a given prefix
   * is trimmed, so " /api " becomes "/api".
   */
  private void implementMappingPrefixLookup(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtMethod.make("private String reloadMappingPrefix() { " + " String prefix = bootstrap.getParameter(\"resteasy.servlet.mapping.prefix\");" + " if (prefix == null)" + "   return this.servletMappingPrefix;" + " return prefix.trim();" + "}", ctClass));
  }

  /**
   * Turns the dispatcher into a class-event listener that only marks itself dirty. The actual
   * rebuild happens in reloadDeployment, called from reload.
   */
  private void implementReloadListener(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addField(CtField.make("private volatile boolean dirty;", ctClass));
    ctClass.addMethod(CtNewMethod.make("public int priority() {return 0;}", ctClass));

    // An explicit resteasy.servlet.context.deployment value wins, parsed case-insensitively, so
    // "TRUE" gives true and "yes" gives false. Without that parameter, a provider factory already
    // stored in the context means global mode.
    ctClass.addMethod(CtNewMethod.make(
        "private boolean jrIsGlobalConfigurationEnabled(RebelServletContext rebelServletContext) { " +
            " String useGlobalSetting = rebelServletContext.getInitParameter(\"resteasy.servlet.context.deployment\");" + " if (useGlobalSetting != null) {" + "   return Boolean.parseBoolean(useGlobalSetting);" + " }" + " return null != rebelServletContext.getAttribute(ResteasyProviderFactory.class.getName());" + "}" , ctClass));

    // The deployment is rebuilt first, and its new provider factory and dispatcher then replace
    // the fields. In global mode they are also written to the servlet context, which is where
    // refreshFields reads them back.
    ctClass.addMethod(CtNewMethod.make(
        "public void reloadDeployment(ResteasyDeployment rd) { " +
            " ((" + JrResteasyDeployment.class.getName() + ")rd).jrReloadDeployment();" + " providerFactory = rd.getProviderFactory();" + " jrLogger.info(\"replace old dispatcher: {}, {}\", MiscUtil.identityToString(dispatcher), MiscUtil.identityToString(rd.getDispatcher()));" + " dispatcher = rd.getDispatcher();" + "" + " if (jrIsGlobalConfigurationEnabled(rebelServletContext)) {" + // update global deployment if required
            "   rebelServletContext.setAttribute(ResteasyProviderFactory.class.getName(), providerFactory);" + "   rebelServletContext.setAttribute(Dispatcher.class.getName(), dispatcher);" + "   rebelServletContext.setAttribute(Registry.class.getName(), dispatcher.getRegistry());" + " }" + "}", ctClass));

    // The message is logged only on the first event after a reload; later events just keep the
    // flag set.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) { " + " if (!dirty) jrLogger.info(\"mark Application as dirty: {}\", clazz);" + " dirty = true;" + "}", ctClass));
  }

  private void patchInitMethod(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // $1 is init's first argument. The active context pushed here is popped after init, also when
    // it throws.
    ctClass.getDeclaredMethod("init")
        .insertBefore("rebelServletContext = (RebelServletContext) $1; " +
            RESTEasyReloader.class.getName() + ".pushActiveContext(rebelServletContext);");
    // This part runs only when init returns normally. bootstrap is init's second argument.
    // effectiveDeployment falls back to the context-wide deployment attribute when the instance
    // has none, and the Application's own class is watched so that editing it marks the dispatcher
    // dirty.
    ctClass.getDeclaredMethod("init")
        .insertAfter(
            "this.bootstrap = $2;" +
                "this.effectiveDeployment = this.deployment != null" +
                    "   ? this.deployment " +
                    " : (ResteasyDeployment) $1.getAttribute(ResteasyUtil.GLOBAL_DEPLOYMENT_KEY);" +
            "jrLogger.info(\"registered Resteasy request listener for context: {}\", rebelServletContext);" +
            RESTEasyReloader.class.getName() + ".getInstance(rebelServletContext).addServletContainerDispatcher(( " + JrReloadable.class.getName() + " )this); " +
            JrResteasyScannerListenersRegistry.class.getName() + ".register(rebelServletContext, this);" +
            "Application app = dispatcher.getDefaultContextObjects().get(Application.class);" +
            "if (app != null) {" +
              "  ReloaderFactory.getInstance().addClassReloadListener(app.getClass(), ClassEventListenerUtil.bindContextClassLoader($0));" +
            "}");
    // Runs as a finally block, so the pushed context is popped when init throws too.
    ctClass.getDeclaredMethod("init").insertAfter(RESTEasyReloader.class.getName() + ".popActiveContext();", true);
  }

  /**
   * destroy tells RESTEasyReloader to drop the state kept for this servlet context.
   */
  private void patchDestroy(CtClass ctClass) throws NotFoundException, CannotCompileException {
    try {
      ctClass.getDeclaredMethod("destroy")
          .insertAfter("" + RESTEasyReloader.class.getName() + ".destroy(rebelServletContext);");
    } catch(NotFoundException e) {
      // the destroy method may be absent
    }
  }

  /**
   * @return true if ResteasyDeployment.createApplication takes more than two parameters
   *         or cannot be found
   */
  private static boolean is30(ClassPool cp) {
    // A NotFoundException from either the class or the method lookup lands in the catch below, so
    // a pool without ResteasyDeployment also counts as the 3.0 case.
    try {
      CtClass rdClass = cp.get(RESTEASY_DEPLOYMENT_CLASS);
      // For example, a createApplication with three parameters (name, dispatcher, provider
      // factory) gives true, and reload then passes dispatcher as well.
      return (rdClass.getDeclaredMethod("createApplication").getParameterTypes().length > 2);
    } catch (NotFoundException ex) {
      return true;  // not found, treat as 3.0 version
    }
  }

  /**
   * These three checks are exactly the ones that change the generated source. is30 picks the
   * refreshFields body and the createApplication arguments, hasScanner the scanner bodies, and
   * hasCreateApplication the class createApplication is called on.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(new boolean[] {is30(cp), hasScanner(cp), hasCreateApplication(cp)});
  }


}
