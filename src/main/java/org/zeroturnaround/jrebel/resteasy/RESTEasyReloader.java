/*
 * Keeps one reloader per servlet context and decides, on incoming requests, whether RESTEasy
 * registrations must be rebuilt. Each reloader registers a request listener on creation; on a
 * request it checks the throttler and then whether any watched resource class, any supertype of
 * one, or any registered dispatcher or bootstrap is dirty. If so it reloads all bootstraps and
 * then all dispatchers. During that reload its context sits on a per-thread stack, so patched
 * RESTEasy code can find the reloader through getInstanceFromActiveContext and add classes to
 * watch. Pushes and pops of that stack must be paired on the same thread.
 */
package org.zeroturnaround.jrebel.resteasy;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.integration.util.RequestListenerUtil;
import org.zeroturnaround.javarebel.reloadinfo.ReloadedClassCollector;
import org.zeroturnaround.javarebel.util.ThreadLocalStack;

/**
 * Reloads RESTEasy deployments based on detected class (re)loading events.
 */
public class RESTEasyReloader {

  private static final Logger log = LoggerFactory.getLogger(ResteasyPlugin.TAG);

  /*
   * Current active servlet context, used during reloading deployments.
   */
  private static final ThreadLocalStack<RebelServletContext> activeContext = new ThreadLocalStack<RebelServletContext>();

  /*
   * Reloader instances per servlet context.
   */
  private static final Map<RebelServletContext, RESTEasyReloader> reloaders = new HashMap<RebelServletContext, RESTEasyReloader>();


  /**
   * Stacked rather than a single value, so a nested push hides the outer context until the
   * matching pop restores it.
   */
  public static void pushActiveContext(RebelServletContext context) {
    log.trace("ServletContext pushed {}", MiscUtil.identityToString(context));
    activeContext.push(context);
  }

  /**
   * Must follow a pushActiveContext on the same thread; the popped context is only logged.
   */
  public static void popActiveContext() {
    RebelServletContext context = activeContext.pop();
    log.trace("ServletContext popped {}", MiscUtil.identityToString(context));
  }


  /**
   * Identity string of this reloader, used in every log message to tell reloaders of different
   * contexts apart.
   */
  private final String id = MiscUtil.identityToString(this);

  private final RebelServletContext context;

  /**
   * Chosen when the context attribute jrResteasyBeforeRequest is not Boolean.TRUE; it only runs
   * the dirty check and never handles the request itself.
   */
  private final RequestListenerAdapter rawRequestListener = new RequestListenerAdapter(-5) {
    @Override
    public boolean rawRequest(Object context, Object request, Object response) {
      onRequest();
      return false;
    }
  };

  /**
   * Chosen when jrResteasyBeforeRequest is Boolean.TRUE; it runs the same dirty check through the
   * before-request hook instead.
   */
  private final RequestListenerAdapter beforeRequestListener = new RequestListenerAdapter(-101) {
    @Override
    public void beforeRequest() throws Exception {
      onRequest();
    }
  };

  /**
   * The chosen listener as it was registered, bound to the context class loader.
   */
  private final RequestListener requestListener;


  /**
   * Limits how often onRequest goes on to the costlier isDirty scan.
   */
  private final ReRunThrottler throttler = new ReRunThrottler();

  /**
   * Watched resource classes; every access is synchronized on the set itself.
   */
  private final Set<Class<?>> classes = new HashSet<Class<?>>();

  /**
   * Copy-on-write lists let isDirty and reloadAll iterate while other threads register, without
   * ConcurrentModificationException.
   */
  private final List<JrReloadable> servletContainerDispatchers = new CopyOnWriteArrayList<JrReloadable>();

  private final List<JrReloadable> bootstraps = new CopyOnWriteArrayList<JrReloadable>();

  /**
   * Volatile because other threads read it through isActiveContextReloading while doReload runs.
   */
  private volatile boolean isReloading;


  /**
   * Returns null when nothing has been pushed on this thread; otherwise it gets, or creates, the
   * reloader for the top context.
   */
  public static RESTEasyReloader getInstanceFromActiveContext() {
    RebelServletContext context = activeContext.peek();
    if (context != null) {
      return getInstance(context);
    }

    return null;
  }

  public static boolean isActiveContextReloading() {
    RESTEasyReloader reloader = RESTEasyReloader.getInstanceFromActiveContext();
    return reloader != null && reloader.isReloading();
  }

  /**
   * Creation happens under the map lock, so each context gets one reloader and its request
   * listener is registered once.
   */
  public static RESTEasyReloader getInstance(RebelServletContext context) {
    synchronized (reloaders) {
      RESTEasyReloader reloader = reloaders.get(context);
      if (reloader == null) {
        reloader = new RESTEasyReloader(context);
        reloaders.put(context, reloader);
      }
      return reloader;
    }
  }

  /**
   * The entry is removed under the lock but the listener is unregistered outside it; an unknown
   * context does nothing.
   */
  public static void destroy(RebelServletContext context) {
    RESTEasyReloader reloader = null;
    synchronized (reloaders) {
      reloader = reloaders.remove(context);
    }

    if (reloader != null) {
      reloader.destroy();
    }
  }


  /**
   * The throttle is checked first, so throttled requests skip the class scan entirely.
   */
  private void onRequest() {
    if (!throttler.shouldThrottle() && isDirty()) {
      doReload();
    }
  }

  /*
   * Called from request listener. Reloads all registered bootstraps and
   * servlet container dispatchers.
   */
  private synchronized void doReload() {
    // The flag is set and the context pushed before any reload, so resource factories registered
    // during reload add their classes to this reloader; finally undoes both even when a reload
    // throws.
    isReloading = true;
    activeContext.push(context);

    log.info("Reload enter: {}", id);

    try {
      // Bootstraps are reloaded before dispatchers.
      reloadAll(bootstraps);
      reloadAll(servletContainerDispatchers);
    } finally {
      log.info("Reload exit: {}", id);
      activeContext.pop();
      isReloading = false;
    }
  }

  /*
   * Every watched class gets added to this set. The set is checked against
   * reloaded classes in isDirty.
   */
  public void addClass(Class<?> klass) {
    // Null classes are ignored.
    if (klass == null) {
      return;
    }

    synchronized (classes) {
      // add returns false for a class already watched, so each class is logged once.
      if (classes.add(klass)) {
        log.info("Reloader {} watching class: {}", id, klass.getName());
      }
    }
  }

  public boolean isReloading() {
    return isReloading;
  }


  /**
   * A reloadable that throws is logged and the rest still reload.
   */
  private void reloadAll(Collection<JrReloadable> reloadables) {
    for (JrReloadable r : reloadables) {
      try {
        r.reload();
      } catch (Exception ex) {
        log.error(ex);
      }
    }
  }


  private RESTEasyReloader(RebelServletContext context) {
    this.context = context;

    // Only the exact value Boolean.TRUE selects the before-request listener; a missing attribute
    // or the string "true" selects the raw one.
    boolean isBeforeRequestListener = Boolean.TRUE.equals(context.getAttribute("jrResteasyBeforeRequest"));

    // The chosen listener is wrapped and that wrapper is kept, because removal in destroy needs
    // the same object.
    requestListener = RequestListenerUtil.bindContextClassLoader(isBeforeRequestListener ? beforeRequestListener : rawRequestListener);
    RequestIntegrationFactory.getInstance().addRequestListener(context, requestListener);

    // init state only
    ReloadedClassCollector.getReloadedClasses(this);

    log.info("Reloader {} created for context {}", id, MiscUtil.identityToString(context));
  }

  /**
   * Only unregisters the listener; watched classes and registered reloadables are kept.
   */
  private void destroy() {
    RequestIntegrationFactory.getInstance().removeRequestListener(context, requestListener);
  }


  public void addServletContainerDispatcher(JrReloadable dispatcher) {
    servletContainerDispatchers.add(dispatcher);
  }

  public void addBootstrap(JrReloadable bootstrap) {
    bootstraps.add(bootstrap);
  }

  /**
   * Checks in order and stops at the first hit: a watched class was reloaded, a reloaded class is
   * a supertype of a watched class, then any dispatcher, then any bootstrap. Example: watching
   * UserResource extends BaseResource, a reload of BaseResource gives
   * BaseResource.isAssignableFrom(UserResource) true, so the result is dirty. The stopwatch is
   * stopped in finally, also on early returns.
   */
  private boolean isDirty() {
    StopWatch sw = log.createStopWatch("RESTEasyReloader#isDirty");

    try {
      Set<Class<?>> dirtyClasses = ReloadedClassCollector.getReloadedClasses(this).keySet();
      // With no reloaded classes both class checks are skipped and only the reloadables decide.
      if (dirtyClasses.size() > 0) {
        synchronized (classes) {
          // retainAll runs on a copy so the watched set itself is not shrunk.
          Set<Class<?>> usedClasses = new HashSet<Class<?>>(classes);
          usedClasses.retainAll(dirtyClasses);
          if (usedClasses.size() > 0) {
            log.trace("Reloader {} marked dirty because onClassEvent of {}", id, usedClasses.iterator().next());
            return true;
          }

          // Check if a reloaded class is a supertype of any watched class.
          for (Class<?> klass : dirtyClasses) {
            for (Class<?> c : classes) {
              if (klass.isAssignableFrom(c)) {
                log.trace("Reloader {} marked dirty because onClassEvent of {}", id, klass);
                return true;
              }
            }
          }
        }
      }

      for (JrReloadable reloadable : servletContainerDispatchers) {
        if (reloadable.isDirty()) {
          return true;
        }
      }

      for (JrReloadable reloadable : bootstraps) {
        if (reloadable.isDirty()) {
          return true;
        }
      }
    } finally {
      sw.stop();
    }

    return false;
  }

}
