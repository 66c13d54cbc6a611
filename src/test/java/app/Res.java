/*
 * Resource at /res returning one; tests rewrite it and the @After restore puts it back.
 */
package app;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

@Path("/res")
public class Res extends Base {

  @GET
  public String get() {
    return "one";
  }
}
