package example;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

/** Lists no classes, so the /scan context serves the resources that the container scanned. */
@ApplicationPath("/")
public class ScanApplication extends Application {
}
