/*
 * Test superclass whose GET at base is served under Res as /res/base; a test rewrites it to base2.
 */
package app;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

public class Base {

  @GET
  @Path("base")
  public String base() {
    return "base";
  }
}
