/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel.jaxrs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.LoggerFactory;

/** The JAX-RS servlet registrations of one framework, by registry key. */
public class JrJaxRsServletRegistry {

  private static final Map<String, JrJaxRsServletRegistry> registries = new HashMap<String, JrJaxRsServletRegistry>();

  private final Set<JrJaxRsServlet> servlets = new HashSet<JrJaxRsServlet>();

  public static synchronized JrJaxRsServletRegistry getInstance(String key) {
    JrJaxRsServletRegistry registry = registries.get(key);
    if (registry == null) {
      registry = new JrJaxRsServletRegistry();
      registries.put(key, registry);
    }
    return registry;
  }

  public static JrJaxRsServletBuilder registrationBuilder() {
    return new JrJaxRsServletBuilder();
  }

  synchronized void register(JrJaxRsServlet servlet) {
    LoggerFactory.getLogger("Host").info("Recorded JAX-RS {}", servlet);
    servlets.add(servlet);
  }

  /** The registrations of that Application class in that servlet context. */
  public synchronized Set<JrJaxRsServlet> getRegistrationsByContextAndClass(Object servletContext, Class<?> applicationClass) {
    Set<JrJaxRsServlet> result = new HashSet<JrJaxRsServlet>();
    for (JrJaxRsServlet servlet : servlets) {
      if (servlet.servletContext == servletContext && servlet.applicationClass == applicationClass) {
        result.add(servlet);
      }
    }
    return result;
  }
}
