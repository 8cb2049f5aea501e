package com.brivavel.analytics.server;

import static com.brivavel.analytics.server.BackfillResourceTest.aql;
import static com.brivavel.analytics.server.BackfillResourceTest.query;
import static org.junit.Assert.assertEquals;

import com.brivavel.analytics.preprocess.UserDefinedPreProcessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minidev.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

/** /preprocessor, each kind the code has, on the shipped all-in-memory config. */
public class PreProcessorResourceTest extends WebAppTestBase {

    /** A user-defined pre-processor: upper-cases the page and sends the event to table 'dst'. */
    public static class Upper extends UserDefinedPreProcessor {
        public Upper(SchemaManager schemaManager, String name, JSONObject json) {
            super(schemaManager, name);
        }

        @Override
        public void event(Map<String, Object> values) throws IOException {
            values.put("page", ((String) values.get("page")).toUpperCase());
            schemaManager.lookupEventReceiver("dst").event(values);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        startWebApp("conf");
        aql("CREATE TABLE dst (page STRING, user STRING, n LONG) PROPERTIES allow_extra=true");
        aql("CREATE CUBE count(*), sum(n) FROM dst WHERE page GROUP BY user");
        aql("CREATE TABLE lookup (page STRING, n LONG)");
        aql("CREATE CUBE sum(n) FROM lookup WHERE page");
        post("lookup", "{'page':'q','n':7}");
    }

    static void post(String endpoint, String singleQuotedJson) throws IOException {
        Reply r = send("POST", "data/" + endpoint, "application/json", singleQuotedJson.replace('\'', '"'));
        assertEquals(r.toString(), 200, r.status);
    }

    static void create(String name, String singleQuotedJson) throws IOException {
        Reply r = send("POST", "preprocessor/" + name, "application/json", singleQuotedJson.replace('\'', '"'));
        assertEquals(r.toString(), 204, r.status);
    }

    static String dst(String page) throws Exception {
        return query("select count(*), sum(n) from dst where page = '" + page + "' group by user");
    }

    @Test
    public void eventsOfEachKindReachTheDestination() throws Exception {
        create("fwd", "{'type':'FORWARD','dest':['dst']}");
        create("tok", "{'type':'TOKENISE','dest':'dst','field_in':'users','field_out':'user'}");
        create("js", "{'type':'JS','script':'event.n = event.n * 10; emit(\\u0027dst\\u0027, event);'}");
        create("flat", "{'type':'FLATTEN','dest':'dst','flatten':[{'field':'info'}],'expand':[{'field':'user'}]}");
        create("flat1", "{'type':'FLATTEN','dest':'dst','flatten':[{'field':'info'}]}");
        create("int", "{'type':'INTEGRATE','dest':'dst','integrations':{'n':{'query':'select sum(n) from lookup where page = \\u0027?\\u0027','bind':['page']}}}");
        create("ud", "{'type':'JAVA','class':'" + Upper.class.getName() + "'}");

        post("fwd", "{'page':'f','user':'u','n':1}");
        post("tok", "{'page':'t','users':'u1,u2','n':2}");
        post("js", "{'page':'j','user':'u','n':3}");
        post("flat", "{'info':{'page':'l','n':4},'user':['x','y']}");
        post("flat1", "{'info':{'page':'m','n':6},'user':'z'}");
        post("int", "{'page':'q','user':'u'}");
        post("ud", "{'page':'d','user':'u','n':5}");

        assertEquals("[[[\"u\"],[1,1]]]", dst("f"));
        assertEquals("[[[\"u1\"],[1,2]],[[\"u2\"],[1,2]]]", dst("t"));
        assertEquals("[[[\"u\"],[1,30]]]", dst("j"));
        assertEquals("[[[\"x\"],[1,4]],[[\"y\"],[1,4]]]", dst("l"));
        assertEquals("[[[\"z\"],[1,6]]]", dst("m"));
        assertEquals("[[[\"u\"],[1,7]]]", dst("q"));
        assertEquals("[[[\"u\"],[1,5]]]", dst("D"));
    }

    @Test
    public void forwardingFollowsAnAlteredDestination() throws Exception {
        aql("CREATE TABLE alt (page STRING, n LONG)");
        aql("CREATE CUBE sum(n) FROM alt GROUP BY page");
        create("toalt", "{'type':'FORWARDING','dest':['alt']}");
        post("toalt", "{'page':'a','n':1}");
        aql("CREATE CUBE count(*) FROM alt GROUP BY page");
        post("toalt", "{'page':'a','n':2}");
        assertEquals("[[[\"a\"],[3]]]", query("select sum(n) from alt group by page"));
        // only the event sent after the ALTER reaches the new cube
        assertEquals("[[[\"a\"],[1]]]", query("select count(*) from alt group by page"));
    }

    @Test
    public void listGetDropAndZipUpload() throws Exception {
        create("zjs", "{'type':'JS','script':'emit(\\u0027dst\\u0027, event);'}");
        assertEquals(400, send("POST", "preprocessor/zjs", "application/json", "{\"type\":\"JS\",\"script\":\"x\"}").status);
        Reply r = get("preprocessor/zjs", "application/json");
        assertEquals(200, r.status);
        assertEquals("JAVASCRIPT", ((JSONObject) net.minidev.json.JSONValue.parse(r.body)).get("type"));
        assertEquals(true, get("preprocessor/*/list", "application/json").body.contains("\"zjs\""));
        assertEquals(true, get("preprocessor", "application/json").body.contains("\"emit('dst', event);\""));

        // each zip entry is one event, its lines joined
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("1.json"));
            out.write("{\"page\":\"z\",\n\"user\":\"u\",\"n\":1}".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("2.json"));
            out.write("{\"page\":\"z\",\"user\":\"v\",\"n\":2}".getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        form.write(("--XYZ\r\nContent-Disposition: form-data; name=\"f\"; filename=\"e.zip\"\r\n"
                + "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        form.write(zip.toByteArray());
        form.write("\r\n--XYZ--\r\n".getBytes(StandardCharsets.UTF_8));
        r = call("POST", "preprocessor/zjs/zip", "multipart/form-data; boundary=XYZ", form.toByteArray());
        assertEquals(r.toString(), 200, r.status);
        assertEquals("[[[\"u\"],[1,1]],[[\"v\"],[1,2]]]", dst("z"));

        assertEquals(204, send("DELETE", "preprocessor/zjs", null, null).status);
        assertEquals(404, get("preprocessor/zjs", "application/json").status);
        assertEquals(404, send("DELETE", "preprocessor/zjs", null, null).status);
    }
}
