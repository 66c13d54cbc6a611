/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel.jaxrs;

/** One servlet registration of a JAX-RS Application in a servlet context. */
public class JrJaxRsServlet {

  final Object servletContext;
  final Object servletRegistration;
  final String servletName;
  final Class<?> applicationClass;

  JrJaxRsServlet(Object servletContext, Object servletRegistration, String servletName, Class<?> applicationClass) {
    this.servletContext = servletContext;
    this.servletRegistration = servletRegistration;
    this.servletName = servletName;
    this.applicationClass = applicationClass;
  }

  public String toString() {
    return "servlet " + servletName + " of " + applicationClass;
  }
}
