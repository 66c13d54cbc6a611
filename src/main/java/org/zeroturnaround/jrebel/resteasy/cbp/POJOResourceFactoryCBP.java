/*
 * Patches POJOResourceFactory so that, for factories built from a class, every createResource call
 * first rescans that class's annotations and rebuilds the property injector. Injected fields or
 * properties changed on reload then take effect for new resource instances. Factories whose
 * createResource signature does not mention ResteasyProviderFactory are left untouched.
 */
package org.zeroturnaround.jrebel.resteasy.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class POJOResourceFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.resteasy.spi");
    cp.importPackage("org.jboss.resteasy.spi.metadata");

    // Both steps run together; the inserted code reads jrIsScannable, scannableClass,
    // propertyInjector and factory.
    if (supportsResourceClasses(ctClass)) {
      saveIsClassScannable(ctClass);
      refreshPropertyInjector(ctClass);
    }
  }

  private boolean supportsResourceClasses(CtClass ctClass) {
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "createResource");
    return m != null && m.getSignature().contains("ResteasyProviderFactory");
  }

  /**
   * insertAfter runs at the end of each constructor body: ones whose signature mentions
   * java/lang/Class set the flag true, all others false.
   */
  private void saveIsClassScannable(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(CtField.make("private volatile boolean jrIsScannable;", ctClass));
    for (CtConstructor ctor : ctClass.getConstructors()) {
      if (ctor.getSignature().contains("java/lang/Class")) {
        ctor.insertAfter("jrIsScannable = true;");
      } else {
        ctor.insertAfter("jrIsScannable = false;");
      }
    }
  }

  /**
   * The check is inserted at the start of createResource, so it runs before the resource is built
   * and injected.
   */
  private void refreshPropertyInjector(CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.getDeclaredMethod("createResource")
      .insertBefore("" +
        "if (jrIsScannable) {" +
        "  ResourceClass rescanned = ResourceBuilder.rootResourceFromAnnotations(scannableClass);" +
        "  propertyInjector = factory.getInjectorFactory().createPropertyInjector(rescanned, factory);" +
        "}");
  }
}
