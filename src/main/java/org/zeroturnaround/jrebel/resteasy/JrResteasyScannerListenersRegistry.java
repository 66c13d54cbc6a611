/*
 * Keeps a set of scanner listeners for each servlet context object, so listeners registered for a
 * context can later be fetched for that same context. Both public methods are static and
 * synchronized on the class, and they share one map.
 */
package org.zeroturnaround.jrebel.resteasy;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.jaxrs.JrResteasyScannerListener;

public class JrResteasyScannerListenersRegistry {

  private static final Logger jrLogger = LoggerFactory.getLogger( ResteasyPlugin.TAG );
  private static Map<Object, Set<JrResteasyScannerListener>> listenersPerContext = Collections.synchronizedMap( new WeakIdentityHashMap<Object, Set<JrResteasyScannerListener>>() );

  public static synchronized void register( Object servletContext, JrResteasyScannerListener listener ) {
    jrLogger.info( "Registered JrResteasyScannerListener {} for context {}", listener, servletContext );
    Set<JrResteasyScannerListener> listeners = listenersPerContext.get( servletContext );
    // The first registration for a context creates its set. A listener already in the set is not
    // added twice.
    if ( listeners == null ) {
      listeners = new HashSet<JrResteasyScannerListener>();
      listenersPerContext.put( servletContext, listeners );
    }
    listeners.add( listener );
  }

  public static synchronized Set<JrResteasyScannerListener> get( Object servletContext ) {
    // A known context gets its live stored set, not a copy. An unknown context gets an immutable
    // empty set.
    return listenersPerContext.containsKey( servletContext ) ? listenersPerContext.get( servletContext ) : Collections.<JrResteasyScannerListener> emptySet();
  }

}
