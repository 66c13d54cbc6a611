/*
 * Starts one Jetty server on the port given as the first argument, or 8080, with four contexts
 * that deploy the same RESTEasy application in four ways: a bootstrap listener, a dispatcher
 * servlet under /api, a filter dispatcher, and a servlet container initializer fed a fixed class
 * set. Every context is made by context(), which puts ReloadFilter on each request before the
 * dispatcher, so the four deployment styles can be compared side by side. main then blocks in join
 * until the server stops.
 */
package example;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jboss.resteasy.plugins.server.servlet.FilterDispatcher;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.jboss.resteasy.plugins.server.servlet.ResteasyBootstrap;
import org.jboss.resteasy.plugins.servlet.ResteasyServletInitializer;

import standin.agent.ReloadFilter;

/** Starts Jetty with one context per configuration that the plug-in supports. */
public class Main {

  public static void main(String[] args) throws Exception {
    // A first argument that is not a number makes parseInt throw before anything starts.
    Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    ContextHandlerCollection contexts = new ContextHandlerCollection();
    // The class name is passed as text because the javax.ws.rs.Application parameter is read from
    // init parameters, not as a class.
    String app = ExampleApplication.class.getName();

    // The global deployment: the ResteasyBootstrap listener reads the context-param.
    ServletContextHandler listener = context(contexts, "/listener");
    listener.setInitParameter("javax.ws.rs.Application", app);
    listener.addEventListener(new ResteasyBootstrap());
    // The dispatcher servlet has no Application of its own and serves the deployment the listener
    // built, so /listener/hello and /listener/greeting answer.
    listener.addServlet(HttpServletDispatcher.class, "/*");

    // A servlet with its own Application and a mapping prefix.
    ServletHolder servlet = context(contexts, "/servlet").addServlet(HttpServletDispatcher.class, "/api/*");
    servlet.setInitParameter("javax.ws.rs.Application", app);
    servlet.setInitParameter("resteasy.servlet.mapping.prefix", "/api");

    // The filter reads its Application from its own init parameter, set on the returned holder
    // before the server starts, so /filter/hello answers.
    context(contexts, "/filter").addFilter(FilterDispatcher.class, "/*", EnumSet.of(DispatcherType.REQUEST))
        .setInitParameter("javax.ws.rs.Application", app);

    // Servlet 3.0 scanning: Jetty runs RESTEasy's initializer with the classes a container would find.
    ServletContextHandler scan = context(contexts, "/scan");
    // ScanApplication lists nothing and maps to /, so only the two resource classes in this set
    // are served, as /scan/hello and /scan/greeting; ExtraResource is not in the set.
    scan.addBean(new ServletContextHandler.Initializer(scan, new ResteasyServletInitializer(),
        new HashSet<Class<?>>(Arrays.<Class<?>>asList(ScanApplication.class, HelloResource.class, GreetingResource.class))));

    server.setHandler(contexts);
    // Registers a JVM shutdown hook that stops the server, so ending the process closes the
    // contexts.
    server.setStopAtShutdown(true);
    server.start();
    server.join();
  }

  /** A context with the agent's request filter first. */
  static ServletContextHandler context(ContextHandlerCollection contexts, String path) {
    // Passing the collection adds the new context to it, so callers need no separate add; the
    // reload filter is added here, before any filter a caller adds, so it runs first on each
    // request.
    ServletContextHandler context = new ServletContextHandler(contexts, path);
    context.addFilter(ReloadFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
    return context;
  }
}
