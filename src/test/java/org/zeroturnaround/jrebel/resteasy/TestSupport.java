/*
 * Helpers for ReloadingTest: building a context with the reload filter, changing class files of
 * package app on disk, putting them back, and sending HTTP GETs. write and restore share the
 * originals map, so each file changed since the last restore is put back once, in the order it was
 * first written. Both sleep past the reloader's check interval, so the next request sees the
 * change.
 */
package org.zeroturnaround.jrebel.resteasy;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.DispatcherType;
import javax.tools.ToolProvider;

import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;

import standin.agent.ReloadFilter;

/** Changes class files as a build would, and sends requests. */
class TestSupport {

  /**
   * A relative path, resolved against the working directory, so tests must run from the project
   * root.
   */
  static final File CLASSES = new File("target/test-classes");

  /** Original bytes of the class files written over, null for the ones added. */
  private static final Map<File, byte[]> originals = new LinkedHashMap<File, byte[]>();

  /** A context with the agent's request filter first. */
  static ServletContextHandler context(ContextHandlerCollection contexts, String path) {
    // Same as Main.context: the constructor adds the context to the collection and the reload
    // filter comes before any filter added later.
    ServletContextHandler context = new ServletContextHandler(contexts, path);
    context.addFilter(ReloadFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
    return context;
  }

  /** Compiles the source of a class in package app and writes it over (or beside) the others. */
  static void write(String simpleName, String source) throws Exception {
    // Each call compiles in a fresh temporary directory, so output from earlier calls never mixes
    // in.
    File dir = Files.createTempDirectory("src").toFile();
    File java = new File(dir, simpleName + ".java");
    // The prefix supplies package app and wildcard imports, so callers pass only the class
    // declaration.
    Files.write(java.toPath(), ("package app; import javax.ws.rs.*; import javax.ws.rs.core.*; import javax.ws.rs.ext.*; import java.util.*; " + source).getBytes("UTF-8"));
    // Compiles against the test class path, so the source can use Base, Res and other current
    // classes of package app.
    String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    // A nonzero result means compile errors, which javac prints to System.err; the source is
    // thrown as the message.
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), "-cp", cp, java.getPath()) != 0) {
      throw new IllegalArgumentException(source);
    }
    File target = new File(CLASSES, "app/" + simpleName + ".class");
    // Only the first write of a file records its bytes, so writing Res twice in one test still
    // restores the real Res; null marks an added class, such as Scanned, to delete on restore.
    if (!originals.containsKey(target)) {
      originals.put(target, target.exists() ? Files.readAllBytes(target.toPath()) : null);
    }
    // Only app/<simpleName>.class is copied, so source that compiles to further class files leaves
    // them behind.
    Files.write(target.toPath(), Files.readAllBytes(new File(dir, "app/" + simpleName + ".class").toPath()));
    Thread.sleep(600); // the reloader checks at most once per 500 ms
  }

  /** Puts the original class files back and deletes the added ones. */
  static void restore() throws Exception {
    for (Map.Entry<File, byte[]> e : originals.entrySet()) {
      if (e.getValue() == null) {
        // An added class file is deleted, so the class is gone for the next test.
        e.getKey().delete();
      } else {
        Files.write(e.getKey().toPath(), e.getValue());
      }
    }
    // Cleared so the next test records its own originals.
    originals.clear();
    // Waits past the check interval so the reloader takes back the old classes before the next
    // test starts.
    Thread.sleep(600);
  }

  /** The body of a GET, or the status code when it is not 200. */
  static String get(int port, String path) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    // Any status other than 200 comes back as its number in text, so a missing route reads as 404.
    if (c.getResponseCode() != 200) {
      return String.valueOf(c.getResponseCode());
    }
    InputStream in = c.getInputStream();
    try {
      // The \A delimiter matches only the start of input, so next returns the whole body as one
      // token.
      return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    } finally {
      in.close();
    }
  }
}
