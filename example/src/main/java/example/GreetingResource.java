/*
 * A root resource at /greeting returning greeting, which also serves /greeting/base through the
 * method it inherits from BaseResource.
 */
package example;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

@Path("/greeting")
public class GreetingResource extends BaseResource {

  @GET
  public String greeting() {
    return "greeting";
  }
}
