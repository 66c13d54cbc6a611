/*
 * Rewrites the processed class's contextInitialized so that it enters the MonitorUtil monitor
 * under the listener's onClass key at the start and exits it at the end. While the monitor is
 * active, ResteasyDeploymentListener records @Path classes without adding them to the registry. A
 * static marker field added on first processing makes later passes over the same class do nothing,
 * so enter and exit are not inserted twice.
 */
package org.zeroturnaround.jrebel.resteasy.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.resteasy.ResteasyDeploymentListener;

public class GuiceResteasyBootstrapServletContextListenerCBP extends JavassistClassBytecodeProcessor {

    private static final String MARKER = "_jr$marker$processed";

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        try {
            ctClass.getDeclaredField(MARKER);

            // already processed
        }
        catch (NotFoundException ignored) {
            ctClass.addField(CtField.make("private static final boolean "+MARKER+" = true;", ctClass));

            CtMethod contextInitialized = ctClass.getDeclaredMethod("contextInitialized");
            // Keep the onClass monitor active while contextInitialized runs.
            contextInitialized.insertBefore("{ " + "org.zeroturnaround.javarebel.integration.util.MonitorUtil.enter(\"" + ResteasyDeploymentListener.ON_CLASS_MONITOR_KEY + "\"); }");

            // The true argument makes the exit run even when contextInitialized throws, so the
            // monitor is not left entered.
            contextInitialized.insertAfter("{ " + "org.zeroturnaround.javarebel.integration.util.MonitorUtil.exit(\"" + ResteasyDeploymentListener.ON_CLASS_MONITOR_KEY + "\"); }", true);
        }
    }

}
