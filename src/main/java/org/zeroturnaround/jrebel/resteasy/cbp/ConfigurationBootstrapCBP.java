/*
 * Makes ConfigurationBootstrap implement JrDeploymentHolder by adding getDeployment, which returns
 * the class's own deployment field.
 */
package org.zeroturnaround.jrebel.resteasy.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.resteasy.JrDeploymentHolder;

public class ConfigurationBootstrapCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrDeploymentHolder.class.getName()));

    // The added body is compiled against the patched class, so it compiles only if that class has
    // a field named deployment.
    ctClass.addMethod(CtNewMethod.make("" +
        "public Object getDeployment() {" +
        "  return deployment;" +
        "}",
      ctClass));
  }
}
