/*
 * Sorts a batch of classes for one servlet context into JAX-RS resource classes, provider classes
 * and application subclasses, then tells every RESTEasy scanner listener of that context about the
 * resource and provider classes. The resource and provider sets belong to the caller and are added
 * to in place, so they build up over repeated calls. The input batch is then recorded as
 * processed. The method returns only those application subclasses that have no servlet
 * registration yet for this context.
 */
package org.zeroturnaround.jrebel.resteasy.util;

import java.lang.annotation.Annotation;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServlet;
import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServletRegistry;
import org.zeroturnaround.javarebel.jaxrs.JrResteasyScannerListener;
import org.zeroturnaround.jrebel.resteasy.JrResteasyScannerListenersRegistry;

public class ResteasyUtil {

  public static final String GLOBAL_DEPLOYMENT_KEY = "JRGlobaleResteasyDeployment";
  public static final Logger LOGGER = LoggerFactory.getLogger("RESTEasy-ServletInitializer");
  public static final String RESTEASY_CONTEXT_KEY = "RESTEASY";

  public static Set<Class<?>> rerunServletContextInitializer(Set<Class<?>> classes,
      RebelServletContext rebelServletContext,
      Set<Class<?>> alreadyProcessedClasses,
      Set<String> ignoredPackages,
      Set<Class<?>> scannedResourceClass,
      Set<Class<?>> scannedProviderClass,
      Class<? extends Annotation> pathClass,
      Class<? extends Annotation> providerClass,
      Class<?> applicationClass) {
    LOGGER.info("Rerunning initializer with {}", classes);

    Set<Class<?>> scannedAppClasses = new HashSet<>();
    if (classes != null && !classes.isEmpty()) {

      for (Class<?> c : classes) {
        // Only exact package names match, so classes in subpackages of an ignored package are
        // still scanned.
        if (ignoredPackages.contains(c.getPackage().getName())) {
          // ignored package, skipping
          continue;
        }

        // The else-if order decides ties: a class with both annotations counts only as a resource.
        if (c.isAnnotationPresent(pathClass)) {
          scannedResourceClass.add(c);
        } else if (c.isAnnotationPresent(providerClass)) {
          scannedProviderClass.add(c);
        } else if (applicationClass.isAssignableFrom(c)) {
          scannedAppClasses.add(c);
        }
      }
    }

    // notifying listeners
    for (JrResteasyScannerListener listener : JrResteasyScannerListenersRegistry.get(rebelServletContext)) {
      LOGGER.info("Adding resource classes '{}' and provider classes '{}' to '{}'",
          new Object[]{scannedResourceClass, scannedProviderClass, listener});
      // Each listener gets the whole caller-owned sets, including classes from earlier calls, not
      // just this batch.
      for (Class<?> resourceClass : scannedResourceClass) {
        listener.addScannedResourceClass(resourceClass.getName());
      }
      for (Class<?> foundProviderClass : scannedProviderClass) {
        listener.addScannedProviderClass(foundProviderClass.getName());
      }
    }

    if (classes != null) {
      // Ignored classes are still marked as processed.
      alreadyProcessedClasses.addAll(classes);
    }

    Set<Class<?>> newAppClasses = new HashSet<>();
    for (Class<?> scannedAppClass : scannedAppClasses) {
      JrJaxRsServletRegistry jaxRsServletRegistry = JrJaxRsServletRegistry.getInstance(RESTEASY_CONTEXT_KEY);
      Set<JrJaxRsServlet> registrations =
          jaxRsServletRegistry.getRegistrationsByContextAndClass(rebelServletContext, scannedAppClass);
      // if there is no any registration, this is truly new app
      if (registrations.isEmpty()) {
        newAppClasses.add(scannedAppClass);
      }
    }
    // Empty when classes is null or empty.
    return newAppClasses;
  }
}
