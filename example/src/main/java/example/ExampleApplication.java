/*
 * Declares the JAX-RS application whose only resources are HelloResource and GreetingResource;
 * Main names this class as the Application of its listener, servlet and filter contexts.
 */
package example;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class ExampleApplication extends Application {

  @Override
  public Set<Class<?>> getClasses() {
    // Each call builds a new mutable set, so ExtraResource stays unserved until it is added to
    // this list.
    return new HashSet<Class<?>>(Arrays.<Class<?>>asList(HelloResource.class, GreetingResource.class));
  }
}
