/*
 * JRebel plugin entry point for RESTEasy. preinit registers a bytecode processor for each patched
 * RESTEasy class, all against this plugin's class loader. checkDependencies decides, from class
 * resources alone, whether the plugin applies to a given class loader. The remaining methods
 * return the plugin's id, name, HTML description and empty author and website.
 */
package org.zeroturnaround.jrebel.resteasy;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.resteasy.cbp.ConfigurationBootstrapCBP;
import org.zeroturnaround.jrebel.resteasy.cbp.GuiceResteasyBootstrapServletContextListenerCBP;
import org.zeroturnaround.jrebel.resteasy.cbp.POJOResourceFactoryCBP;
import org.zeroturnaround.jrebel.resteasy.cbp.ResourceLocatorInvokerCBP;
import org.zeroturnaround.jrebel.resteasy.cbp.ResourceMethodRegistryCBP;
import org.zeroturnaround.jrebel.resteasy.cbp.ResteasyBootstrapCBP;
import org.zeroturnaround.jrebel.resteasy.cbp.ResteasyDeploymentCBP;
import org.zeroturnaround.jrebel.resteasy.cbp.ResteasyServletInitializerCBP;
import org.zeroturnaround.jrebel.resteasy.cbp.ServletContainerDispatcherCBP;

public class ResteasyPlugin implements Plugin {

  /**
   * Logger name used by the reloader; the patched classes build loggers from the literal
   * "RESTEasy", so both must change together.
   */
  public static final String TAG = "RESTEasy";

  /**
   * A processor only changes a class when that class is loaded; names that never load cost
   * nothing.
   */
  public void preinit() {
    ClassLoader cl = getClass().getClassLoader();
    Integration integration = IntegrationFactory.getInstance();

    integration.addIntegrationProcessor(cl, "org.jboss.resteasy.core.ResourceMethodRegistry", new ResourceMethodRegistryCBP());
    // Either of the two names triggers the same deployment processor.
    integration.addIntegrationProcessor(cl, new String[] {"org.jboss.resteasy.core.ResteasyDeploymentImpl", "org.jboss.resteasy.spi.ResteasyDeployment"}, new ResteasyDeploymentCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.resteasy.plugins.server.servlet.ConfigurationBootstrap", new ConfigurationBootstrapCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.resteasy.plugins.server.servlet.ResteasyBootstrap", new ResteasyBootstrapCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.resteasy.plugins.server.servlet.ServletContainerDispatcher", new ServletContainerDispatcherCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.resteasy.plugins.server.resourcefactory.POJOResourceFactory", new POJOResourceFactoryCBP());
    // This invoker and the POJO resource factory processors are registered here but not required
    // by checkDependencies.
    integration.addIntegrationProcessor(cl, "org.jboss.resteasy.core.ResourceLocatorInvoker", new ResourceLocatorInvokerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.resteasy.plugins.servlet.ResteasyServletInitializer", new ResteasyServletInitializerCBP());
    // The Guice listener is optional; applications without Guice still pass checkDependencies.
    integration.addIntegrationProcessor(cl, "org.jboss.resteasy.plugins.guice.GuiceResteasyBootstrapServletContextListener", new GuiceResteasyBootstrapServletContextListenerCBP());
  }

  /**
   * All four resources must be found; if any lookup returns null the plugin is not activated for
   * that class loader.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("org.jboss.resteasy.core.ResourceMethodRegistry") != null &&
      crs.getClassResource("org.jboss.resteasy.plugins.server.servlet.ConfigurationBootstrap") != null &&
      crs.getClassResource("org.jboss.resteasy.plugins.server.servlet.ResteasyBootstrap") != null &&
      crs.getClassResource("org.jboss.resteasy.plugins.server.servlet.ServletContainerDispatcher") != null;
  }

  public String getId() {
    return "resteasy_plugin";
  }

  public String getName() {
    return "RESTEasy plugin";
  }

  public String getDescription() {
    return "<li>Configuring through context-param javax.ws.rs.Application.</li>" +
      "<li>Configuring through listener (org.jboss.resteasy.plugins.server.servlet.ResteasyBootstrap).</li>" +
      "<li>Configuring through filter (org.jboss.resteasy.plugins.server.servlet.FilterDispatcher).</li>" +
      "<li>Configuring through servlet (org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher).</li>" +
      "<li>Only configuring an Application class is supported (a class that extends javax.ws.rs.core.Application \u2013 it is a standard JAX-RS way).</li>" +
      "<li>Reloading of JAX-RS annotated methods (adding/removing/changing).</li>" +
      "<li><em>Limitations:</em> No RestEasy specific/exotic ways of configuration is supported</li>";
  }

  /**
   * Author and website are both reported as null.
   */
  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

}
