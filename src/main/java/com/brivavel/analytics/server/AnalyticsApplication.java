package com.brivavel.analytics.server;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link Application} subclass that lists services provided by the analytics platform.
 */
public final class AnalyticsApplication extends Application {

  private static Logger logger = LoggerFactory.getLogger(AnalyticsApplication.class);

  public static final String DEFAULT_PROTOCOL = "http";
  public static final String DEFAULT_HOST = "localhost";
  public static final int DEFAULT_PORT = 8080;
  public static final String DEFAULT_PATH = "/analytics/api/";
  public static final String DEFAULT_URL = DEFAULT_PROTOCOL + "://" + DEFAULT_HOST + ":" + DEFAULT_PORT + DEFAULT_PATH;

  /**
   * Every JAX-RS resource served by the application must be listed here.
   */
  @Override
  public Set<Class<?>> getClasses() {
    Set<Class<?>> classes = new HashSet<Class<?>>();
    // register resources and features
    classes.add(AQLResource.class);
    classes.add(ConfigResource.class);
    classes.add(DataResource.class);
    classes.add(SchemaResource.class);
    classes.add(InternalResource.class);
    classes.add(PreProcessorResource.class);
    classes.add(PendingResource.class);
    return classes;
  }

  /**
   * Get the basic URL for an Analytics service. This method copes with partial and complete URLs, and provides defaults
   * for all the required elements of a base URL, if they are not found in the supplied <code>urlString</code>.
   *
   * @param urlString
   * @return
   */
  public static URL getBaseURL(String urlString) {
    // If scheme missing, http://
    URL url = null;
    // cope with protocol missing
    String current = urlString;
    Exception exn = null;
    boolean protocolAdded = false;
    do {
      try {
        exn = null;
        url = new URL(current);
      }
      catch (MalformedURLException me) {
        exn = me;
        String msg = me.getMessage();
        if (msg.contains("protocol") && !protocolAdded) {
          protocolAdded = true;
          // *BROWSERS* assume http:// if the protocol is omitted; so should we
          String withProtocol = "http://" + current;
          logger.warn("url '{}' has no protocol; retry with '{}'", current, withProtocol);
          current = withProtocol;
        }
        else {
          // can't cope with this failure mode
          throw new ServerException("Unable to cope with malformed url '" + current + "'");
        }
      }

    } while (exn != null);

    String protocol = url.getProtocol();
    String host = url.getHost();
    if (host == null || host.equals("")) {
      host = DEFAULT_HOST;
    }
    int port = url.getPort();
    if (port < 0) {
      port = DEFAULT_PORT;
    }

    String path = url.getPath();
    // Only an empty path or "/" is replaced, and any other path is kept unchanged.
    if (path == null || path.equals("") || path.equals("/")) {
      path = DEFAULT_PATH;
    }
    try {
      return new URL(protocol, host, port, path);
    }
    catch (MalformedURLException me) {
      throw new ServerException("Unable to cope with malformed url '" + url + "'");
    }
  }

}
