/*
 * Checks, in a JVM where the agent has loaded the plug-in, that RESTEasy classes were changed as
 * they loaded, and that the plug-in's dependency check requires four core classes. The first test
 * looks for interfaces and fields that the library classes do not have unpatched; the second calls
 * checkDependencies with a ClassResourceSource that hides one class name at a time.
 */
package org.zeroturnaround.jrebel.resteasy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.jboss.resteasy.core.ResourceLocatorInvoker;
import org.jboss.resteasy.plugins.server.servlet.ConfigurationBootstrap;
import org.jboss.resteasy.plugins.server.servlet.ResteasyBootstrap;
import org.jboss.resteasy.plugins.server.servlet.ServletContainerDispatcher;
import org.jboss.resteasy.plugins.servlet.ResteasyServletInitializer;
import org.jboss.resteasy.spi.ResteasyDeployment;
import org.junit.Test;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;

/** The agent loaded the plug-in, whose processors patched RESTEasy's classes as they loaded. */
public class ResteasyPluginTest {

  @Test
  public void resteasyClassesCarryThePatches() throws Exception {
    // These hold only if the plug-in's processors added the interfaces while the RESTEasy classes
    // were being defined.
    assertTrue(JrResteasyDeployment.class.isAssignableFrom(ResteasyDeployment.class));
    assertTrue(JrReloadable.class.isAssignableFrom(ServletContainerDispatcher.class));
    assertTrue(JrReloadable.class.isAssignableFrom(ResteasyBootstrap.class));
    assertTrue(JrDeploymentHolder.class.isAssignableFrom(ConfigurationBootstrap.class));
    assertTrue(ClassEventListener.class.isAssignableFrom(ResourceLocatorInvoker.class));
    assertTrue(RebelServletContainerInitializer.class.isAssignableFrom(ResteasyServletInitializer.class));
    // getDeclaredField throws NoSuchFieldException when the field was not added, which fails the
    // test.
    Class.forName("org.jboss.resteasy.core.ResourceMethodRegistry").getDeclaredField("jrLogger");
    Class.forName("org.jboss.resteasy.plugins.server.resourcefactory.POJOResourceFactory").getDeclaredField("jrIsScannable");
  }

  @Test
  public void dependenciesNeedAllFourCoreClasses() {
    final ClassLoader cl = getClass().getClassLoader();
    // No class is named none, so nothing is hidden and all four core classes are found.
    assertTrue(new ResteasyPlugin().checkDependencies(cl, hiding(cl, "none")));
    for (String core : new String[] {"org.jboss.resteasy.core.ResourceMethodRegistry",
        "org.jboss.resteasy.plugins.server.servlet.ConfigurationBootstrap",
        "org.jboss.resteasy.plugins.server.servlet.ResteasyBootstrap",
        "org.jboss.resteasy.plugins.server.servlet.ServletContainerDispatcher"}) {
      // Hiding any one of the four alone must make the check fail; the message names the hidden
      // class.
      assertFalse(core, new ResteasyPlugin().checkDependencies(cl, hiding(cl, core)));
    }
  }

  private static ClassResourceSource hiding(final ClassLoader cl, final String hidden) {
    return new ClassResourceSource() {
      public URL getClassResource(String className) {
        // Maps a dotted name to its resource path, so
        // org.jboss.resteasy.core.ResourceMethodRegistry becomes
        // org/jboss/resteasy/core/ResourceMethodRegistry.class; null stands for a class that is
        // not found.
        return className.equals(hidden) ? null : cl.getResource(className.replace('.', '/') + ".class");
      }
    };
  }
}
