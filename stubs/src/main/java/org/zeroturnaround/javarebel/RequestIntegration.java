/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/** The request listeners of each servlet context; the agent's filter calls them. */
public class RequestIntegration {

  private static final Logger log = LoggerFactory.getLogger("Host");

  private final Map<Object, List<RequestListener>> listeners = new IdentityHashMap<Object, List<RequestListener>>();

  public synchronized void addRequestListener(RebelServletContext context, RequestListener listener) {
    log.info("Added request listener {} for context {}", listener, MiscUtil.identityToString(context));
    List<RequestListener> list = listeners.get(context);
    if (list == null) {
      list = new ArrayList<RequestListener>();
      listeners.put(context, list);
    }
    list.add(listener);
  }

  /** Removes the listener given, as it was added. */
  public synchronized void removeRequestListener(RebelServletContext context, RequestListener listener) {
    List<RequestListener> list = listeners.get(context);
    if (list != null && list.remove(listener)) {
      log.info("Removed request listener {} for context {}", listener, MiscUtil.identityToString(context));
    }
  }

  /** The listeners of a context, highest priority first. */
  public synchronized List<RequestListener> getRequestListeners(Object context) {
    List<RequestListener> list = listeners.get(context);
    if (list == null) {
      return Collections.emptyList();
    }
    List<RequestListener> sorted = new ArrayList<RequestListener>(list);
    Collections.sort(sorted, new Comparator<RequestListener>() {
      public int compare(RequestListener a, RequestListener b) {
        return Integer.compare(b.priority(), a.priority());
      }
    });
    return sorted;
  }
}
