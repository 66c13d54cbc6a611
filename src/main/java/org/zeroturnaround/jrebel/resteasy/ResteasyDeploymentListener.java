/*
 * Adds classes annotated with @Path, when class events arrive for them, to a RESTEasy registry as
 * per-request resources. The constructor keeps the deployment's registry weakly, plus the trimmed
 * scanned resource class names and a class set read by reflection from the registry. onClassEvent
 * drops interfaces, classes from a loader other than the context loader, and unannotated classes.
 * addScannedResource then checks those sets and registeredClasses under a static lock. While the
 * onClass monitor key is active, a class is only recorded, not added.
 */
package org.zeroturnaround.jrebel.resteasy;

import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.ws.rs.Path;

import org.jboss.resteasy.spi.Registry;
import org.jboss.resteasy.spi.ResteasyDeployment;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class ResteasyDeploymentListener implements ClassEventListener {
    private static final Object LOCK = new Object();
    private static final Logger log = LoggerFactory.getLogger("RESTEasy");

    public static final String ON_CLASS_MONITOR_KEY = "RESTEasy-onClass";

    /**
     * Classes already handled: true when added or recorded during the monitor, false when skipped
     * for WriteReplaceInterface; weak keys let unloaded classes drop out.
     */
    private final Map<Class<?>, Boolean> registeredClasses = new WeakHashMap<Class<?>, Boolean>();

    /**
     * Held weakly so the listener does not keep the registry alive; onClassEvent returns early
     * once it is cleared.
     */
    private final WeakReference<Registry> registryRef;
    private final Set<String> scannedResourceClasses;
    /**
     * When the reflective lookup succeeds this is the registry's own set, so classes added there
     * are seen here; otherwise it is an empty local set.
     */
    private Set<Class<?>> jrManagedClasses;

    public ResteasyDeploymentListener(ResteasyDeployment deployment) {
        this.registryRef = new WeakReference<Registry>(deployment.getRegistry());
        // Names are trimmed so entries with surrounding whitespace still match klass.getName() in
        // addScannedResource.
        this.scannedResourceClasses = trimAll(deployment.getScannedResourceClasses());
        this.jrManagedClasses = getManagedClasses(deployment.getRegistry());
    }

    @SuppressWarnings("unchecked")
    private Set<Class<?>> getManagedClasses(Registry registry) {
        try {
            // getDeclaredField looks only at the registry's runtime class, not its superclasses; a
            // missing field falls into the catch and yields an empty set.
            Field f = registry.getClass().getDeclaredField("jrManagedClasses");
            f.setAccessible(true);

            return (Set<Class<?>>)f.get(registry);
        }
        catch (Exception e) {
            log.info("Finding managedClasses from ResourceMethodRegistry failed with: {}", e.getMessage());

            return new HashSet<Class<?>>();
        }
    }

    @Override
    public void onClassEvent(int eventType, Class<?> klass) {
        if (klass.isInterface()) return;

        // With no context class loader every class passes this check.
        if (MiscUtil.getContextClassLoader() != null && !MiscUtil.getContextClassLoader().equals(klass.getClassLoader())) {
            log.trace("ResteasyDeploymentListener skips event: classloaders don't match.");
            return;
        }

        log.trace("ResteasyDeploymentListener {} fired with klass {} and classloader: {} (contextClassloader: {}, deployment: {})",
                new Object[]{eventType, klass, klass.getClassLoader(), MiscUtil.getContextClassLoader(), registryRef.get()});

        Registry registry = registryRef.get();
        if (registry == null) {
            return;
        }

        if (isAnnotationPresent(klass, Path.class)) {
            log.trace("Trying to register resource class {}", klass);

            addScannedResource(klass, registry);
        }
    }

    /**
     * Annotation lookup can throw for classes whose annotation types cannot be loaded; such
     * classes count as not annotated.
     */
    private boolean isAnnotationPresent(Class<?> klass, Class<? extends Annotation> annotation) {
        try {
            return klass.isAnnotationPresent(annotation);
        } catch (Throwable t) {
            log.warn("Cannot get annotations of {}: {}", klass, t.getMessage());
            return false;
        }
    }

    private void addScannedResource(Class<?> klass, Registry reg) {
        // The lock is static, so all listener instances serialize these checks and registry
        // updates.
        synchronized (LOCK) {
            String className = klass.getName();

            if (scannedResourceClasses.contains(className)) return;
            if (jrManagedClasses.contains(klass)) return;
            if (registeredClasses.keySet().contains(klass)) return;

            Class<?>[] interfaces = klass.getInterfaces();
            // Classes implementing this interface are stored with false so later events for them
            // stop at the registeredClasses check.
            if (interfaces != null) {
                for (Class<?> inter : interfaces) {
                    if ("org.jboss.as.ee.component.serialization.WriteReplaceInterface".equals(inter.getName())) {
                        registeredClasses.put(klass, false);
                        log.info("Resource {} registration skipped", klass);
                        return;
                    }
                }
            }

            // The monitor is entered around contextInitialized by the bytecode processor, so
            // classes seen during that call are recorded but not added.
            if (!MonitorUtil.isActive(ON_CLASS_MONITOR_KEY)) {
                reg.addPerRequestResource(klass);

                registeredClasses.put(klass, true);
                log.info("Resource {} successfully registered.", klass);
            }
            else {
                registeredClasses.put(klass, true);
                log.info("Resource {} loaded from Guice contextInitialized, not added to Registry.", klass);
            }
        }
    }

    private static HashSet<String> trimAll(List<String> originalList) {
        // For 10 names the initial capacity is 20, which keeps all 10 below the 0.75 load-factor
        // threshold without a resize.
        HashSet<String> result = new HashSet<String>(originalList.size() * 2); // Lets give a bit of air for HashMap.
        Iterator<String> iterator = originalList.iterator();
        while (iterator.hasNext()) {
            result.add(iterator.next().trim());
        }
        return result;
    }

    @Override
    public int priority() {
        return -1000000;
    }
}
