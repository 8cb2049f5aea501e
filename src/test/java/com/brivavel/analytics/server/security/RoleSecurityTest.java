/*
 * Starts the web app over mutual TLS and checks that the client certificate on each request
 * decides which schema and table operations it may perform. start() makes key pairs with the JDK's
 * keytool and builds two PKCS12 truststores: the three client certificates for the server, and the
 * server certificate for the clients. It then configures Jetty from the SSL XML and, as admin,
 * creates a table, a cube and one event. as() replaces the static clientTls socket factory, so
 * every later get or send presents that user's certificate until the next as() call. Allowed calls
 * expect 200 or 204 and forbidden ones 403; cliOverHttps runs the command-line client against the
 * same server.
 */
package com.brivavel.analytics.server.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivavel.analytics.cli.Cli;
import com.brivavel.analytics.server.HttpHelper;
import com.brivavel.analytics.server.WebAppTestBase;
import com.brivavel.util.AProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.apache.shiro.subject.SimplePrincipalCollection;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Role security as shipped. The web app runs over HTTPS from conf/jetty-ssl.xml, with
 * conf/analytics-secure.yaml (role_security: true) and conf/shiro.ini, which gives admin every
 * role and reader schema-read and table-read. Certificates are made with keytool; stranger's
 * subject is not in shiro.ini, so it holds no role.
 */
public class RoleSecurityTest extends WebAppTestBase {

    /**
     * As a class rule the folder exists before start() runs and is deleted after the whole class,
     * so the keystores made there serve every test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * PW protects every keystore this class writes or reads, so load, store, the key manager and
     * the Cli's kspw and tspw options all depend on this one value.
     */
    private static final String PW = "secret";
    /**
     * Set once in start() and read by as() and cli(); it holds only the server certificate, so
     * clients trust exactly that server.
     */
    private static File trustServer;

    @BeforeClass
    public static void start() throws Exception {
        File server = keypair("server", "CN=localhost", "-ext", "SAN=ip:127.0.0.1");
        KeyStore clients = KeyStore.getInstance("PKCS12");
        // A keystore must be initialised before setCertificateEntry, or that call throws
        // KeyStoreException; load(null, null) gives an empty one.
        clients.load(null, null);
        // Each user's key pair stays in its own user.p12, which as() loads later; the server's
        // truststore gets only the certificate, filed under the user's name.
        for (String user : new String[] { "admin", "reader", "stranger" })
            clients.setCertificateEntry(user, load(keypair(user, "CN=" + user + ",O=Brivavel")).getCertificate(user));
        // The server's truststore holds stranger's certificate too, so stranger's handshake
        // succeeds and the app itself answers 403; a certificate missing from this store would
        // fail at the TLS layer instead.
        File trustClients = store(clients, "clients.p12");
        KeyStore serverCert = KeyStore.getInstance("PKCS12");
        serverCert.load(null, null);
        serverCert.setCertificateEntry("server", load(server).getCertificate("server"));
        trustServer = store(serverCert, "server-cert.p12");

        // The properties must be in place before configure(), which is the point at which the XML
        // reads them; port 0 leaves the choice of port free.
        XmlConfiguration xml = new XmlConfiguration(Resource.newResource(new File("conf/jetty-ssl.xml")));
        xml.getProperties().put("jetty.ssl.port", "0");
        xml.getProperties().put("jetty.ssl.keystore", server.getPath());
        xml.getProperties().put("jetty.ssl.keystore.password", PW);
        xml.getProperties().put("jetty.ssl.truststore", trustClients.getPath());
        xml.getProperties().put("jetty.ssl.truststore.password", PW);
        Server jetty = new Server();
        xml.configure(jetty);
        // Set before startWebApp so that the app reads the role-secured config; clearConfigPath
        // removes it again, and cli() overwrites it.
        System.setProperty("analytics.config.path", "conf/analytics-secure.yaml");
        startWebApp("conf", jetty);

        as("admin");
        assertEquals(200, send("POST", "aql", "text/plain", "CREATE TABLE web (t TIME(DAY), page STRING, n LONG)").status);
        assertEquals(200, send("POST", "aql", "text/plain", "CREATE CUBE count, sum(n) FROM web GROUP BY page").status);
        // This single event is the data behind the row "a, 1, 2" (page a, count 1, sum(n) 2) that
        // tableRead and cliOverHttps expect.
        assertEquals(200, send("POST", "data/web", "application/json", "{\"t\":\"2024-01-01T10:00:00Z\",\"page\":\"a\",\"n\":2}").status);
    }

    @AfterClass
    public static void clearConfigPath() {
        // Cleared so that later test classes in the same JVM do not pick up the secured config.
        System.clearProperty("analytics.config.path");
    }

    /**
     * Runs the JDK's own keytool to make an EC key pair valid for two days in alias.p12; extra
     * options such as the SAN extension are appended after the fixed ones.
     */
    private static File keypair(String alias, String dname, String... more) throws Exception {
        File ks = new File(tmp.getRoot(), alias + ".p12");
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keyalg", "EC", "-alias", alias, "-dname", dname, "-validity", "2",
                "-keystore", ks.getPath(), "-storepass", PW);
        for (String m : more)
            pb.command().add(m);
        Process p = pb.redirectErrorStream(true).start();
        // The merged output is drained before waitFor, so keytool cannot block on a full pipe; a
        // non-zero exit fails the test and names the alias.
        p.getInputStream().transferTo(OutputStream.nullOutputStream());
        assertEquals("keytool " + alias, 0, p.waitFor());
        return ks;
    }

    private static KeyStore load(File file) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, PW.toCharArray());
        }
        return ks;
    }

    private static File store(KeyStore ks, String name) throws Exception {
        File file = new File(tmp.getRoot(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            ks.store(out, PW.toCharArray());
        }
        return file;
    }

    /** The following requests present this user's certificate. */
    private static void as(String user) throws Exception {
        // The key manager gets the user's private key and certificate from user.p12; keytool wrote
        // that file with PW as the store password.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(new File(tmp.getRoot(), user + ".p12")), PW.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(trustServer));
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Because clientTls is static, the last user set stays in effect across tests, so each
        // test calls as() before its first request.
        clientTls = ctx.getSocketFactory();
    }

    /**
     * A table that has only a TIME column bucketed by DAY, sent as the body of the schema PUT
     * calls.
     */
    private static final String TABLE = "{\"data\":[{\"name\":\"t\",\"type\":\"TIME\",\"id\":0,\"buckets\":[\"DAY\"]}]}";

    @Test
    public void schemaRead() throws Exception {
        as("reader");
        Reply r = get("schema/web", "application/json");
        assertEquals(r.toString(), 200, r.status);
        assertTrue(r.body, r.body.contains("\"page\""));
        as("stranger");
        assertEquals(403, get("schema/web", "application/json").status);
        // The internal versions endpoint is guarded like the public schema endpoint.
        assertEquals(403, get("internal/web/versions/latest", "application/json").status);
    }

    @Test
    public void schemaWrite() throws Exception {
        // Only admin may change schemas; each request after this one tries a different route to a
        // schema change and must be refused to reader.
        as("admin");
        assertEquals(204, send("PUT", "schema/days", "application/json", TABLE).status);
        as("reader");
        assertEquals(403, send("PUT", "schema/days2", "application/json", TABLE).status);
        assertEquals(403, send("POST", "aql", "text/plain", "CREATE TABLE days3 (t TIME(DAY))").status);
        assertEquals(403, send("POST", "preprocessor/fw", "application/json", "{\"type\":\"FORWARD\",\"destinations\":[\"web\"]}").status);
        // Had this DELETE gone through, it would remove the web table that the other tests query.
        assertEquals(403, send("DELETE", "schema/web", null, null).status);
    }

    /** A client that keeps cookies: the admin's session gives the reader's certificate no admin role. */
    @Test
    public void adminSessionCookie() throws Exception {
        // HTTP clients that consult the default CookieHandler keep admin's session cookie and send
        // it with reader's request; resetting to null in finally stops the cookies reaching other
        // tests.
        CookieHandler.setDefault(new CookieManager());
        try {
            as("admin");
            assertEquals(200, get("schema/web", "application/json").status);
            as("reader");
            assertEquals(403, send("POST", "aql", "text/plain", "CREATE TABLE cookie (t TIME(DAY))").status);
        } finally {
            CookieHandler.setDefault(null);
        }
    }

    @Test
    public void tableRead() throws Exception {
        as("reader");
        // The CSV row "a, 1, 2" is the cube's count 1 and sum(n) 2 for page a, from the one event
        // inserted in start().
        Reply r = get("data?q=" + enc("SELECT count, sum(n) FROM web GROUP BY page"), "text/csv");
        assertEquals(r.toString(), 200, r.status);
        assertTrue(r.body, r.body.contains("a, 1, 2"));
        as("stranger");
        assertEquals(403, get("data?q=" + enc("SELECT count FROM web GROUP BY page"), "text/csv").status);
        // The REST query form is refused as well, not only AQL.
        assertEquals(403, get("data/web?select=count&group=page", "application/json").status);
    }

    @Test
    public void tableWrite() throws Exception {
        // If any of these writes succeeded, the counts that tableRead and cliOverHttps expect
        // would change.
        as("reader");
        assertEquals(403, send("POST", "data/web", "application/json", "{\"t\":\"2024-01-01T10:00:00Z\",\"page\":\"b\",\"n\":1}").status);
        assertEquals(403, send("POST", "aql", "text/plain", "INSERT INTO web (t, page, n) VALUES ('2024-01-01T10:00:00Z', 'b', 1)").status);
        assertEquals(403, send("DELETE", "data/web", null, null).status);
    }

    /** Roles may be listed in shiro.ini with spaces after the commas. */
    @Test
    public void rolesListedWithSpaces() {
        // Calls the realm directly, without the server; the principal's DN must equal the map key,
        // and the role string must split into two roles with the spaces trimmed.
        X509Realm realm = new X509Realm();
        realm.setCertificateRoles(Collections.singletonMap("CN=x,O=Brivavel", "schema-read, table-read"));
        assertEquals(new HashSet<String>(Arrays.asList("schema-read", "table-read")), realm.doGetAuthorizationInfo(
                new SimplePrincipalCollection(new X500Principal("CN=x,O=Brivavel"), "x509")).getRoles());
    }

    /** The Cli over https with its ks, kspw, ts and tspw options: reader may query but not insert. */
    @Test
    public void cliOverHttps() throws Exception {
        Cli.Status status = cli("reader", "select count, sum(n) from web group by page;");
        assertEquals(output, Cli.Status.EXIT, status);
        // The JSON is the group key a followed by count 1 and sum 2.
        assertTrue(output, output.contains("[ [ \"a\" ], [ 1, 2 ] ]"));
        // The refused insert makes the Cli end with ERROR and print the server's 403.
        assertEquals(Cli.Status.ERROR, cli("reader", "insert into web (t, page, n) values ('2024-01-01T10:00:00Z', 'b', 1);"));
        assertTrue(output, output.contains("403"));
    }

    /**
     * What the last cli() call printed; it stays static so that assertions can read it after the
     * call returns.
     */
    private static String output;

    private static Cli.Status cli(String user, String exec) throws Exception {
        // An unsupported terminal keeps jline from setting up a real console during the test run.
        System.setProperty("jline.terminal", "jline.UnsupportedTerminal");
        // the Cli's own config, as a user runs it: its statements check roles where they run
        System.setProperty("analytics.config.path", "conf/analytics.yaml");
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.out is swapped for a capturing stream with autoflush, and the finally block
        // restores it even when run() throws.
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            // The Cli gets the server address, the user's key pair, the store holding only the
            // server certificate, and PW for both stores.
            return new Cli(new AProperties(new String[] { "url=" + api, "ks=" + new File(tmp.getRoot(), user + ".p12"),
                    "kspw=" + PW, "ts=" + trustServer, "tspw=" + PW, "exec=" + exec })).run();
        } finally {
            System.setOut(stdout);
            output = captured.toString("UTF-8");
            // the Cli set the process-wide client to https only
            HttpHelper.setHelperClientFromProps(null);
        }
    }
}
