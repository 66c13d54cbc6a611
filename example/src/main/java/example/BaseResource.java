/*
 * Answers GET on the sub-path base under each subclass's root path, so GreetingResource serves it
 * as /greeting/base and returns the text base.
 */
package example;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

/** Carries a resource method for the resources that extend it. */
public class BaseResource {

  @GET
  @Path("base")
  public String base() {
    return "base";
  }
}
