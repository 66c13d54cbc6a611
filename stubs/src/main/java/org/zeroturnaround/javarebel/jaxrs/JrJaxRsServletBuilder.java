/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel.jaxrs;

/** Collects a servlet registration's parts, then records it in a registry. */
public class JrJaxRsServletBuilder {

  private Object servletContext;
  private Object servletRegistration;
  private String servletName;
  private Class<?> applicationClass;

  public JrJaxRsServletBuilder servletContext(Object servletContext) {
    this.servletContext = servletContext;
    return this;
  }

  public JrJaxRsServletBuilder servletRegistration(Object servletRegistration) {
    this.servletRegistration = servletRegistration;
    return this;
  }

  public JrJaxRsServletBuilder servletName(String servletName) {
    this.servletName = servletName;
    return this;
  }

  public JrJaxRsServletBuilder applicationClass(Class<?> applicationClass) {
    this.applicationClass = applicationClass;
    return this;
  }

  public JrJaxRsServlet buildAndRegister(String registryKey) {
    JrJaxRsServlet servlet = new JrJaxRsServlet(servletContext, servletRegistration, servletName, applicationClass);
    JrJaxRsServletRegistry.getInstance(registryKey).register(servlet);
    return servlet;
  }
}
