/* Stand-in for the host agent's SDK: written from the plug-in's calls only. */
package org.zeroturnaround.javarebel.jaxrs;

/** Told of classes that a rescan of a running context found. */
public interface JrResteasyScannerListener {

  void addScannedResourceClass(String className);

  void addScannedProviderClass(String className);

  void addScannedJndiResourceClass(String className, String jndiName);
}
