/*
 * Resource at /extra that App does not list, used to see when it becomes served.
 */
package app;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

@Path("/extra")
public class Extra {

  @GET
  public String get() {
    return "extra";
  }
}
