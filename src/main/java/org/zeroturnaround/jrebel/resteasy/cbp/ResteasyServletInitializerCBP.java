/*
 * Changes the RESTEasy servlet container initializer so it can act on classes added after startup.
 * onStartup records the names of the classes it is given and, through jrInitialiserRan, whether
 * every init parameter it read was unset. The added onReload reruns the annotation scan over
 * reloaded classes, skipping names already seen, and calls register for each new Application
 * class, but only while that flag is still true. register is edited so each servlet registration
 * given a JAX-RS Application init parameter is also recorded in JrJaxRsServletRegistry with its
 * servlet context and application class.
 */
package org.zeroturnaround.jrebel.resteasy.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServletBuilder;
import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServletRegistry;
import org.zeroturnaround.jrebel.resteasy.util.ResteasyUtil;

/**
 * Lets the RESTEasy servlet container initializer rescan classes and register new applications on reload.
 */
public class ResteasyServletInitializerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.resteasy");
    cp.importPackage("java.util");
    // Also imports the packages the class itself uses, so the strings below can name Path,
    // Provider, Application, ServletContext and ServletRegistration without a package.
    JavassistUtil.importUsedPackage(cp, ctClass);

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"RESTEasy-ServletInitializer\");", ctClass));
    ctClass.addInterface(cp.get(RebelServletContainerInitializer.class.getName()));
    // Names of classes already handled, passed to each rescan so they can be skipped; a HashSet,
    // so the same name is kept once.
    ctClass.addField(CtField.make("private final Set alreadyProcessed = new HashSet();", ctClass));
    // Starts true and is only ever ANDed, so once any looked up init parameter returns a value it
    // stays false for good.
    ctClass.addField(CtField.make("private boolean jrInitialiserRan = true;", ctClass));

    CtMethod onStartupMethod = ctClass.getDeclaredMethod("onStartup");
    // $1 is the class set handed to onStartup; a null set is allowed and adds nothing.
    onStartupMethod.insertBefore("{" +
            "  if ($1 != null) {" +
            "    for (Iterator iterator = $1.iterator(); iterator.hasNext();) {" +
            "        Class clazz = (Class) iterator.next();" +
            "        alreadyProcessed.add(clazz.getName());" +
            "    }" +
            "  }" +
            "}");

    // the initializer only counts as run while every looked up init parameter is unset
    onStartupMethod.instrument(new JavassistUtil.MethodCallReplaceEditor("getInitParameter",
            "{" +
                    "  $_ = $proceed($$);" +
                    "  jrInitialiserRan = jrInitialiserRan && $_ == null;" +
                    "}"));

    // The two scanned sets start empty on each call, are filled by the rescan and passed to
    // register for every new application. For example, if onStartup read one parameter that had a
    // value, jrInitialiserRan is false and no class found here is registered.
    ctClass.addMethod(CtMethod.make("public void onReload(Set classes, RebelServletContext ctx) {" +
            "  Set scannedResourceClass = new HashSet();" +
            "  Set scannedProviderClass = new HashSet();" +
             // rerun scan for annotated classes
            "  Set newAppClasses = " + ResteasyUtil.class.getName() + ".rerunServletContextInitializer(classes, ctx, " +
            "    alreadyProcessed, ignoredPackages, scannedResourceClass, scannedProviderClass, " +
            "    Path.class, Provider.class, Application.class); " +
            "    if (jrInitialiserRan && !newAppClasses.isEmpty()) {" +
            "    for (Iterator iterator = newAppClasses.iterator(); iterator.hasNext();) {" +
            "      register((Class)iterator.next(), scannedProviderClass, scannedResourceClass, (ServletContext)ctx);" +
            "    }" +
            "  }" +
            "}", ctClass));

    CtMethod registerMethod = ctClass.getDeclaredMethod("register");
    // Inside the setInitParameter replacement below, $0 and $1 refer to that call's own target and
    // argument, so register's application class and servlet context must be copied into locals
    // first.
    registerMethod.addLocalVariable("jrAppClazz", cp.get(Class.class.getName()));
    registerMethod.addLocalVariable("jrServletContext", cp.get(Object.class.getName()));
    registerMethod.insertBefore("jrAppClazz = $1; jrServletContext = $4;"); // remember app class and servlet context

    // register each servlet registration that gets a JAX-RS Application init parameter
    registerMethod.instrument(
            new JavassistUtil.MethodCallReplaceEditor("setInitParameter",
                    "{" +
                            "  $_ = $proceed($$);" +
                            "  if (\"jakarta.ws.rs.Application\".equals($1) || \"javax.ws.rs.Application\".equals($1)) {" +
                            JrJaxRsServletBuilder.class.getName() + " builder = " +
                            JrJaxRsServletRegistry.class.getName() + ".registrationBuilder();" +
                            "    builder " +
                            "      .servletContext(jrServletContext)" +
                            "      .servletRegistration($0)" +
                            "      .servletName(((ServletRegistration)$0).getName())" +
                            "      .applicationClass(jrAppClazz)" +
                            "      .buildAndRegister(\"" + ResteasyUtil.RESTEASY_CONTEXT_KEY + "\");" +
                            "  }" +
                            "}"
            ));
  }
}
