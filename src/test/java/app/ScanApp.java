/*
 * Application that lists no classes and maps to /, used where resources come from scanning.
 */
package app;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@ApplicationPath("/")
public class ScanApp extends Application {
}
