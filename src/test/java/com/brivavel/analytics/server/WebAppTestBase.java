package com.brivavel.analytics.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;

/**
 * Runs the web app as web.xml joins it (src/main/webapp, context /analytics, API under /api/) in an
 * embedded Jetty on a free port of 127.0.0.1, once per test class. A subclass starts it from its
 * own @BeforeClass with the config dir (analytics.yaml and shiro.ini) it wants. The app gets its
 * own class loader, as in a servlet container, so every class starts with fresh singletons
 * (Config, schema manager, in-memory tables).
 */
public abstract class WebAppTestBase {

    private static Server server;

    /** The API's base URL, ending in "/api/". */
    protected static String api;

    /** The client's TLS setup (key and trusted server) for an https api. */
    protected static SSLSocketFactory clientTls;

    protected static void startWebApp(String configDir) throws Exception {
        startWebApp(configDir, new Server(new InetSocketAddress("127.0.0.1", 0)));
    }

    /** Runs the app on a server whose first connector a subclass has set up, http or https. */
    protected static void startWebApp(String configDir, Server jetty) throws Exception {
        System.setProperty("analytics.config.dir", new File(configDir).getAbsolutePath());
        server = jetty;
        WebAppContext app = new WebAppContext("src/main/webapp", "/analytics");
        app.setExtraClasspath(appClasspath());
        // JAX-RS keeps its runtime in a static; the app's own copy keeps it to this app
        app.getSystemClasspathPattern().add("-javax.ws.rs.");
        app.setThrowUnavailableOnStartupException(true);
        server.setHandler(app);
        server.start();
        ServerConnector connector = (ServerConnector) server.getConnectors()[0];
        api = (connector.getConnectionFactory(SslConnectionFactory.class) != null ? "https" : "http") + "://127.0.0.1:"
                + connector.getLocalPort() + "/analytics/api/";
    }

    /** The test class path without Jetty, which the container supplies. */
    private static String appClasspath() {
        List<String> entries = new ArrayList<String>();
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        for (String entry : cp.split(File.pathSeparator)) {
            if (!entry.contains("org" + File.separator + "eclipse" + File.separator + "jetty"))
                entries.add(entry);
        }
        return String.join(",", entries);
    }

    @AfterClass
    public static void stopWebApp() throws Exception {
        if (server != null)
            server.stop();
        server = null;
    }

    protected static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** A reply: status, body and the connection for its headers. */
    protected static final class Reply {
        public final int status;
        public final String body;
        private final HttpURLConnection conn;

        Reply(HttpURLConnection conn) throws IOException {
            this.conn = conn;
            status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            return conn.getHeaderField(name);
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }

    /**
     * One request to the API; path is relative to it. body and contentType may be null; headers
     * are name, value pairs.
     */
    protected static Reply call(String method, String path, String contentType, byte[] body, String... headers)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(api + path).openConnection();
        conn.setRequestMethod(method);
        if (conn instanceof HttpsURLConnection)
            ((HttpsURLConnection) conn).setSSLSocketFactory(clientTls);
        for (int i = 0; i < headers.length; i += 2)
            conn.setRequestProperty(headers[i], headers[i + 1]);
        if (body != null) {
            conn.setDoOutput(true);
            if (contentType != null)
                conn.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        return new Reply(conn);
    }

    protected static Reply get(String path, String accept) throws IOException {
        return call("GET", path, null, null, "Accept", accept);
    }

    protected static Reply send(String method, String path, String contentType, String body) throws IOException {
        return call(method, path, contentType, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }
}
