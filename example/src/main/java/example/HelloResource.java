/*
 * A root resource at /hello that greets the name query parameter; its sub method passes the rest
 * of the path to a new SubResource, so /hello/sub/item returns item.
 */
package example;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

@Path("/hello")
public class HelloResource {

  @QueryParam("name")
  String name;

  @GET
  public String hello() {
    // With no name parameter the field stays null and the reply is hello null.
    return "hello " + name;
  }

  /** A sub-resource locator: no HTTP method, so the request goes on to the returned object. */
  @Path("sub")
  public SubResource sub() {
    return new SubResource();
  }
}
