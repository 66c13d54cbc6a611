/*
 * Has no @Path of its own, so it is reached only through HelloResource's locator: GET
 * /hello/sub/item returns item.
 */
package example;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

public class SubResource {

  @GET
  @Path("item")
  public String item() {
    return "item";
  }
}
