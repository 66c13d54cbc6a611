/*
 * Declares one no-argument void operation, jrReloadDeployment, for implementing types to supply.
 */
package org.zeroturnaround.jrebel.resteasy;

public interface JrResteasyDeployment {

  public void jrReloadDeployment();
}
