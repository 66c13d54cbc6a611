/* Stand-in for the host agent: the part that runs on each request. Put it first on a context. */
package standin.agent;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;

/** Reloads changed class files, then calls the context's request listeners by priority. */
public class ReloadFilter implements Filter {

  private Object context;

  public void init(FilterConfig config) {
    context = config.getServletContext();
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    Agent.checkClassFiles();
    try {
      for (RequestListener listener : RequestIntegrationFactory.getInstance().getRequestListeners(context)) {
        if (listener.rawRequest(context, request, response)) {
          return;
        }
      }
      for (RequestListener listener : RequestIntegrationFactory.getInstance().getRequestListeners(context)) {
        listener.beforeRequest();
      }
    } catch (IOException e) {
      throw e;
    } catch (ServletException e) {
      throw e;
    } catch (Exception e) {
      throw new ServletException(e);
    }
    chain.doFilter(request, response);
  }

  public void destroy() {
  }
}
