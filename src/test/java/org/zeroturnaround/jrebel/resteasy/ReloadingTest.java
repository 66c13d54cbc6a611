/*
 * Runs one Jetty server on a free port with five contexts, each deploying app.App, ScanApp or a
 * Guice bootstrap in a different RESTEasy way, and checks that changed classes are served on the
 * next request. Tests change classes through TestSupport.write, which compiles source into the
 * test class directory and waits for the reloader; the @After restore puts the files back, so no
 * test sees another's changes. The server is started once and shared by all tests, and requests go
 * through get, which returns the body, or the status code as text.
 */
package org.zeroturnaround.jrebel.resteasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.zeroturnaround.jrebel.resteasy.TestSupport.context;
import static org.zeroturnaround.jrebel.resteasy.TestSupport.write;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.ServletContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jboss.resteasy.core.Dispatcher;
import org.jboss.resteasy.core.InjectorFactoryImpl;
import org.jboss.resteasy.plugins.guice.GuiceResteasyBootstrapServletContextListener;
import org.jboss.resteasy.plugins.server.servlet.FilterDispatcher;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.jboss.resteasy.plugins.server.servlet.ResteasyBootstrap;
import org.jboss.resteasy.plugins.servlet.ResteasyServletInitializer;
import org.jboss.resteasy.spi.Registry;
import org.jboss.resteasy.spi.ResteasyDeployment;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServletRegistry;

import com.google.inject.Module;

import app.App;
import app.Res;
import app.ScanApp;
import standin.agent.Agent;

/** Each way of reloading, through a context of one Jetty server that runs under the agent. */
public class ReloadingTest {

  /**
   * Moves the GET of Res to /res/two returning two; replacing two with three, as one test does,
   * changes both the path and the body, giving /res/three returning three.
   */
  static final String RES_TWO = "@Path(\"/res\") public class Res extends Base { @GET @Path(\"two\") public String get() { return \"two\"; } }";

  /**
   * Shared by every test; the context handlers are kept so tests can read context attributes or
   * change init parameters while the server runs.
   */
  static Server server;
  static ServletContextHandler listener;
  static ServletHolder servlet;
  static ServletContextHandler scan;

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 lets the system pick a free port, which get reads back from the first connector.
    server = new Server(0);
    ContextHandlerCollection contexts = new ContextHandlerCollection();
    listener = context(contexts, "/listener");
    listener.setInitParameter("javax.ws.rs.Application", App.class.getName());
    // Setting the injector factory explicitly lets the listener test check that the same factory
    // object survives a reload.
    listener.setInitParameter("resteasy.injector.factory", InjectorFactoryImpl.class.getName());
    listener.addEventListener(new ResteasyBootstrap());
    listener.addServlet(HttpServletDispatcher.class, "/*");
    servlet = context(contexts, "/servlet").addServlet(HttpServletDispatcher.class, "/*");
    servlet.setInitParameter("javax.ws.rs.Application", App.class.getName());
    servlet.setInitParameter("resteasy.servlet.mapping.prefix", "/api");
    context(contexts, "/filter").addFilter(FilterDispatcher.class, "/*", EnumSet.of(DispatcherType.REQUEST))
        .setInitParameter("javax.ws.rs.Application", App.class.getName());
    scan = context(contexts, "/scan");
    scan.addBean(new ServletContextHandler.Initializer(scan, new ResteasyServletInitializer(),
        new HashSet<Class<?>>(Arrays.<Class<?>>asList(ScanApp.class, Res.class))));
    ServletContextHandler guice = context(contexts, "/guice");
    guice.addEventListener(new GuiceResteasyBootstrapServletContextListener() {
      @Override
      protected List<? extends Module> getModules(ServletContext context) {
        try {
          write("G1", "@Path(\"/g1\") public class G1 { @GET public String get() { return \"g1\"; } }");
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
        Agent.checkClassFiles(); // the host loads G1 while contextInitialized runs
        // No modules means the Guice deployment starts with no bound resources; anything it serves
        // later comes from reloading.
        return Collections.emptyList();
      }
    });
    guice.addServlet(HttpServletDispatcher.class, "/*");
    server.setHandler(contexts);
    // Starting runs every context's listeners, filters and initializer, so the deployments exist
    // before the first test.
    server.start();
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  @After
  public void restore() throws Exception {
    TestSupport.restore();
  }

  static String get(String path) throws Exception {
    // Only one connector is configured, so the first one holds the free port chosen at start.
    return TestSupport.get(((ServerConnector) server.getConnectors()[0]).getLocalPort(), path);
  }

  /** Rewrites Res with a new @Path and body: under the prefix the new path answers, the old one is gone. */
  static void assertResChangeServed(String prefix) throws Exception {
    // Checks the unchanged Res first, which also shows that the previous test's files were put
    // back.
    assertEquals("one", get(prefix + "/res"));
    write("Res", RES_TWO);
    assertEquals("two", get(prefix + "/res/two"));
    // The only GET of Res moved to /res/two, so the old path must now give 404 rather than a stale
    // answer.
    assertEquals("404", get(prefix + "/res"));
  }

  @Test
  public void listenerDeploymentFollowsResourceBaseAndApplicationChanges() throws Exception {
    ServletContext ctx = listener.getServletContext();
    // ResteasyBootstrap stores the deployment under its class name; the object is kept to compare
    // with after the reload.
    ResteasyDeployment deployment = (ResteasyDeployment) ctx.getAttribute(ResteasyDeployment.class.getName());
    Object injectorFactory = deployment.getProviderFactory().getInjectorFactory();

    assertResChangeServed("/listener");
    // After the reload, the context attributes must point at the deployment's current provider
    // factory, dispatcher and registry, and the injector factory set at startup must be unchanged.
    ResteasyProviderFactory factory = (ResteasyProviderFactory) ctx.getAttribute(ResteasyProviderFactory.class.getName());
    assertSame(deployment.getProviderFactory(), factory);
    assertSame(injectorFactory, factory.getInjectorFactory());
    assertSame(deployment.getDispatcher(), ctx.getAttribute(Dispatcher.class.getName()));
    assertSame(deployment.getRegistry(), ctx.getAttribute(Registry.class.getName()));

    // Only the superclass changes, yet /res/base2 answers, so a change in Base reaches the routes
    // of its subclass Res.
    write("Base", "public class Base { @GET @Path(\"base2\") public String base() { return \"base2\"; } }");
    assertEquals("base2", get("/listener/res/base2"));

    assertEquals("404", get("/listener/extra"));
    // App now lists Extra too, so /extra answering shows that getClasses is read again after the
    // change.
    write("App", "public class App extends Application { public Set<Class<?>> getClasses() {"
        + " return new HashSet<Class<?>>(Arrays.<Class<?>>asList(Res.class, Extra.class)); } }");
    assertEquals("extra", get("/listener/extra"));
  }

  @Test
  public void servletDeploymentFollowsChangesAndMappingPrefix() throws Exception {
    assertResChangeServed("/servlet/api");

    // The init parameter is changed on the running holder; the reload caused by the next write
    // reads it again, so /v2 answers and /api no longer does.
    servlet.setInitParameter("resteasy.servlet.mapping.prefix", "/v2");
    write("Res", RES_TWO.replace("two", "three"));
    assertEquals("three", get("/servlet/v2/res/three"));
    assertEquals("404", get("/servlet/api/res/three"));
  }

  @Test
  public void filterDeploymentFollowsChanges() throws Exception {
    assertResChangeServed("/filter");
  }

  @Test
  public void scanningTakesUpNewResourcesProvidersAndApplications() throws Exception {
    assertEquals("one", get("/scan/res"));
    // Adds a new resource, a response filter that replaces the body only for /scanned, a new
    // Application at /other and a resource for it, none of which existed when the context started.
    write("Scanned", "@Path(\"/scanned\") public class Scanned { @GET public String get() { return \"scanned\"; } }");
    write("Filtering", "@Provider public class Filtering implements javax.ws.rs.container.ContainerResponseFilter {"
        + " public void filter(javax.ws.rs.container.ContainerRequestContext q, javax.ws.rs.container.ContainerResponseContext r) {"
        + " if (q.getUriInfo().getPath().equals(\"/scanned\")) r.setEntity(\"filtered\"); } }");
    write("Other", "@ApplicationPath(\"/other\") public class Other extends Application { }");
    write("OtherRes", "@Path(\"/o\") public class OtherRes { @GET public String get() { return \"o\"; } }");
    // filtered rather than scanned proves both that Scanned was added and that the new provider
    // was registered.
    assertEquals("filtered", get("/scan/scanned"));
    assertEquals("o", get("/scan/other/o"));
    // Class.forName is needed because Other did not exist at compile time; the new Application
    // must now have a registration in the RESTEASY registry for this context.
    assertFalse(JrJaxRsServletRegistry.getInstance("RESTEASY")
        .getRegistrationsByContextAndClass(scan.getServletContext(), Class.forName("app.Other")).isEmpty());
  }

  @Test
  public void loadedResourceJoinsTheRunningRegistryUnlessItWritesReplace() throws Exception {
    assertEquals("one", get("/listener/res"));
    // App lists only Res, yet Loaded is served, because a newly loaded @Path class joins the
    // running registry.
    write("Loaded", "@Path(\"/loaded\") public class Loaded { @GET public String get() { return \"loaded\"; } }");
    // Skipped differs only by implementing WriteReplaceInterface, and must stay 404.
    write("Skipped", "@Path(\"/skipped\") public class Skipped implements org.jboss.as.ee.component.serialization.WriteReplaceInterface {"
        + " @GET public String get() { return \"skipped\"; } }");
    assertEquals("loaded", get("/listener/loaded"));
    assertEquals("404", get("/listener/skipped"));
  }

  @Test
  public void propertyInjectionFollowsAChangedResourceClass() throws Exception {
    assertEquals("one", get("/listener/res"));
    // The rewrite changes which query parameter fills the field, from a to b, so injection must
    // follow the new class rather than the old metadata.
    write("Query", "@Path(\"/query\") public class Query { @QueryParam(\"a\") String v; @GET public String get() { return v; } }");
    assertEquals("x", get("/listener/query?a=x"));
    write("Query", "@Path(\"/query\") public class Query { @QueryParam(\"b\") String v; @GET public String get() { return v; } }");
    assertEquals("y", get("/listener/query?b=y"));
  }

  @Test
  public void locatorServesAChangedSubResourceClass() throws Exception {
    assertEquals("one", get("/listener/res"));
    // Sub has no @Path; it is reached only through the locator in Loc, so its changed methods must
    // be found on each request.
    write("Sub", "public class Sub { @GET @Path(\"item\") public String item() { return \"item\"; } }");
    write("Loc", "@Path(\"/loc\") public class Loc { @Path(\"sub\") public Sub sub() { return new Sub(); } }");
    assertEquals("item", get("/listener/loc/sub/item"));
    // Renaming the sub-resource path makes /loc/sub/other answer and /loc/sub/item give 404.
    write("Sub", "public class Sub { @GET @Path(\"other\") public String item() { return \"other\"; } }");
    assertEquals("other", get("/listener/loc/sub/other"));
    assertEquals("404", get("/listener/loc/sub/item"));
  }

  @Test
  public void guiceBootstrapKeepsClassesLoadedDuringItsStartOutOfTheRegistry() throws Exception {
    // G1 was loaded during the bootstrap's start and stays unserved, while G2, written after
    // startup, is served.
    assertEquals("404", get("/guice/g1"));
    write("G2", "@Path(\"/g2\") public class G2 { @GET public String get() { return \"g2\"; } }");
    assertEquals("g2", get("/guice/g2"));
  }

  @Test
  public void stoppingAContextDropsItsRequestListenerOfEitherKind() throws Exception {
    // Uses its own server so that stopping it leaves the shared one running.
    Server own = new Server(0);
    ContextHandlerCollection contexts = new ContextHandlerCollection();
    ServletContextHandler raw = context(contexts, "/raw");
    ServletContextHandler before = context(contexts, "/before");
    // The two contexts differ only in this attribute, so the test covers the request listener set
    // up with it and without it.
    before.setAttribute("jrResteasyBeforeRequest", Boolean.TRUE);
    for (ServletContextHandler context : Arrays.asList(raw, before)) {
      context.addServlet(HttpServletDispatcher.class, "/*").setInitParameter("javax.ws.rs.Application", App.class.getName());
    }
    own.setHandler(contexts);
    own.start();
    for (ServletContextHandler context : Arrays.asList(raw, before)) {
      // A request goes through first, and only then must each context have at least one request
      // listener.
      assertEquals("one", TestSupport.get(((ServerConnector) own.getConnectors()[0]).getLocalPort(), context.getContextPath() + "/res"));
      assertFalse(RequestIntegrationFactory.getInstance().getRequestListeners(context.getServletContext()).isEmpty());
    }
    own.stop();
    for (ServletContextHandler context : Arrays.asList(raw, before)) {
      // Stopping the server must remove the request listeners of both contexts.
      assertTrue(RequestIntegrationFactory.getInstance().getRequestListeners(context.getServletContext()).isEmpty());
    }
  }

  @Test
  public void eachDeploymentReportsTheMajorMinorVersion() {
    // System.err is swapped for a buffer while a deployment is created and is restored in finally,
    // even if the constructor throws.
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setErr(new PrintStream(out, true));
    try {
      new ResteasyDeployment();
    } finally {
      System.setErr(err);
    }
    // The report names only the major and minor version, as in resteasy version 3.0; the buffer is
    // passed as the failure message.
    assertTrue(out.toString(), out.toString().contains("resteasy version 3.0\n"));
  }
}
