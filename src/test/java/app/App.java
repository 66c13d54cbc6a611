/*
 * Test application listing only Res, so Extra stays unserved until ReloadingTest rewrites this
 * class to list it too.
 */
package app;

import java.util.Collections;
import java.util.Set;

import javax.ws.rs.core.Application;

public class App extends Application {

  @Override
  public Set<Class<?>> getClasses() {
    return Collections.<Class<?>>singleton(Res.class);
  }
}
