/*
 * Calls the plug-in's rescan helper and deployment listener directly, without a server, and checks
 * what they produce. The first test builds a minimal servlet context, registers a scanner listener
 * that records what it is told and registers ScanApp as an application that has a servlet, then
 * feeds a mixed class set through ResteasyUtil.rerunServletContextInitializer. The second starts a
 * bare ResteasyDeployment, marks one class name as already scanned, sends class events for three
 * classes and then checks which paths answer through the deployment's own dispatcher.
 */
package org.zeroturnaround.jrebel.resteasy;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.ws.rs.Path;
import javax.ws.rs.core.Application;
import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.mock.MockHttpRequest;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.jboss.resteasy.plugins.providers.StringTextStar;
import org.jboss.resteasy.spi.ResteasyDeployment;
import org.junit.Test;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServletRegistry;
import org.zeroturnaround.javarebel.jaxrs.JrResteasyScannerListener;
import org.zeroturnaround.jrebel.resteasy.util.ResteasyUtil;

import app.App;
import app.Base;
import app.Extra;
import app.Res;
import app.ScanApp;

/** The rules that reloading rests on, called directly. */
public class PluginRulesTest {

  @Test
  public void rescanSortsClassesTellsListenersAndReturnsOnlyApplicationsWithoutServlet() {
    // The context answers null to every attribute and init parameter and ignores writes, so
    // nothing stored in a real context can affect the result.
    RebelServletContext ctx = new RebelServletContext() {
      public Object getAttribute(String name) { return null; }
      public void setAttribute(String name, Object value) { }
      public String getInitParameter(String name) { return null; }
    };
    final Set<String> told = new TreeSet<String>();
    // The listener records into a TreeSet, so the check of what it was told does not depend on the
    // order of the calls.
    JrResteasyScannerListenersRegistry.register(ctx, new JrResteasyScannerListener() {
      public void addScannedResourceClass(String className) { told.add("resource " + className); }
      public void addScannedProviderClass(String className) { told.add("provider " + className); }
      public void addScannedJndiResourceClass(String className, String jndiName) { }
    });
    // Registering ScanApp with a servlet under the RESTEASY key is what keeps it out of the
    // returned set of new applications.
    JrJaxRsServletRegistry.registrationBuilder().servletContext(ctx).applicationClass(ScanApp.class).buildAndRegister("RESTEASY");

    // Mixes two @Path resources, the provider StringTextStar, two Applications, Base, whose only
    // @Path is on a method, and Object from an excluded package.
    Set<Class<?>> classes = new HashSet<Class<?>>(Arrays.<Class<?>>asList(Res.class, Extra.class, StringTextStar.class, App.class, ScanApp.class, Base.class, Object.class));
    Set<Class<?>> processed = new HashSet<Class<?>>();
    Set<Class<?>> resources = new HashSet<Class<?>>();
    Set<Class<?>> providers = new HashSet<Class<?>>();
    // The arguments are the classes, the context, a set to fill with every class looked at, the
    // package prefixes to skip, the two output sets, and the annotation or type that marks a
    // resource, a provider and an application.
    Set<Class<?>> newApps = ResteasyUtil.rerunServletContextInitializer(classes, ctx, processed, Collections.singleton("java.lang"),
        resources, providers, Path.class, Provider.class, Application.class);

    // Base is not a resource although its method has @Path, because only a class-level @Path
    // counts; Object is skipped by the java.lang prefix.
    assertEquals(new HashSet<Class<?>>(Arrays.<Class<?>>asList(Res.class, Extra.class)), resources);
    assertEquals(Collections.<Class<?>>singleton(StringTextStar.class), providers);
    // Each resource and provider found is also told to the listener; the provider line sorts first
    // only because of the TreeSet.
    assertEquals("[provider " + StringTextStar.class.getName() + ", resource app.Extra, resource app.Res]", told.toString());
    // App comes back because no servlet is registered for it, while ScanApp is left out because of
    // the registration above.
    assertEquals(Collections.<Class<?>>singleton(App.class), newApps);
    // Every input class ends up in processed, including the ones skipped or matched by nothing.
    assertEquals(classes, processed);
  }

  @Test
  public void loadedResourceIsNotAddedWhenTheDeploymentScannedItOrItIsAnInterface() throws Exception {
    ResteasyDeployment deployment = new ResteasyDeployment();
    deployment.start();
    // The name is padded with spaces, yet /extra stays 404 below, so the listener ignores
    // surrounding spaces when it compares class names with the scanned ones.
    deployment.getScannedResourceClasses().add(" app.Extra "); // as if a scan found it
    ResteasyDeploymentListener listener = new ResteasyDeploymentListener(deployment);
    // The same event type is sent for a resource already scanned, a new resource and an interface.
    listener.onClassEvent(0, Extra.class);
    listener.onClassEvent(0, Res.class);
    listener.onClassEvent(0, PathInterface.class);
    // Only Res joins the running registry: Extra was already scanned and an interface is never
    // added, so both answer 404.
    assertEquals(200, status(deployment, "/res"));
    assertEquals(404, status(deployment, "/extra"));
    assertEquals(404, status(deployment, "/interface"));
  }

  @Path("/interface")
  public interface PathInterface {
  }

  /**
   * Sends a mock GET straight through the deployment's dispatcher and returns the status, with no
   * server or servlet involved.
   */
  private static int status(ResteasyDeployment deployment, String path) throws Exception {
    MockHttpResponse response = new MockHttpResponse();
    deployment.getDispatcher().invoke(MockHttpRequest.get(path), response);
    return response.getStatus();
  }
}
