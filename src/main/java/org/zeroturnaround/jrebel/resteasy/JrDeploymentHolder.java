package org.zeroturnaround.jrebel.resteasy;

/**
 * Added to ConfigurationBootstrap by ConfigurationBootstrapCBP, so the deployment field can be
 * read without RESTEasy types.
 */
public interface JrDeploymentHolder {

  /**
   * Returns the deployment instance held by this object.
   */
  public Object getDeployment();
}
