/*
 * Contract the reloader uses to ask whether an object is stale and to rebuild it.
 */
package org.zeroturnaround.jrebel.resteasy;

public interface JrReloadable {

  public void reload();
  
  public boolean isDirty();
}
