package org.jboss.as.ee.component.serialization;

/** Test stand-in for the application server's interface that ResteasyDeploymentListener skips. */
public interface WriteReplaceInterface {
}
