/*
 * Patches ResourceMethodRegistry.addResourceFactory so that each registration is logged and its
 * resource class is handed to the reloader of the current thread's active context, which then
 * watches it. This links resource registration during doReload, or inside any pushActiveContext
 * pair, to the dirty check. Both the four-argument overload with a ResourceBuilder and the
 * three-argument one are handled.
 */
package org.zeroturnaround.jrebel.resteasy.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.resteasy.RESTEasyReloader;

public class ResourceMethodRegistryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.resteasy");

    // A static logger named with the same literal as the plugin tag.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"RESTEasy\");", ctClass));

    patchAdditions(cp, ctClass);
  }

  private void patchAdditions(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod m;

    // JavassistUtil.getDeclaredMethod is used here because this overload may be absent; a null
    // result selects the other branch.
    m = JavassistUtil.getDeclaredMethod(ctClass, "addResourceFactory",
      new String[] {
        "org.jboss.resteasy.spi.ResourceFactory",
        "org.jboss.resteasy.spi.metadata.ResourceBuilder",
        String.class.getName(),
        Class.class.getName()
      });

    if (m != null) {
      // Here $3 is the base path and $4 the resource class; with no active context the reloader is
      // null and the class goes unwatched.
      m.insertAfter("jrLogger.info(\"Added resource factory '{}' in base '{}' for '{}' \", new Object[] { $1, $3, $4 });" +
        RESTEasyReloader.class.getName() + " reloader = " + RESTEasyReloader.class.getName() + ".getInstanceFromActiveContext();" +
        "if (reloader != null) {" +
        "  reloader.addClass($4);" +
        "}");

    } else {
      // If neither overload exists, Javassist's getDeclaredMethod throws NotFoundException and the
      // whole processing fails.
      m = ctClass.getDeclaredMethod("addResourceFactory",
        cp.get(new String[] {
          "org.jboss.resteasy.spi.ResourceFactory",
          String.class.getName(),
          Class.class.getName()
        }));

      // In this overload $2 is the base path and $3 the class; the reloader's type comes from
      // RESTEasyReloader.class.getName(), so the inserted code follows a rename.
      m.insertAfter("jrLogger.info(\"Added resource factory '{}' in base '{}' for '{}' \", new Object[] { $1, $2, $3 });" +
        RESTEasyReloader.class.getName() + " reloader = " + RESTEasyReloader.class.getName() + ".getInstanceFromActiveContext();" +
        "if (reloader != null) {" +
        "  reloader.addClass($3);" +
        "}");
    }
  }
}
