/*
 * A root resource at /extra whose GET returns extra; neither this Application nor the scanned
 * class set in Main includes it.
 */
package example;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

/** Compiled but not listed by ExampleApplication: add it to getClasses while running. */
@Path("/extra")
public class ExtraResource {

  @GET
  public String extra() {
    return "extra";
  }
}
