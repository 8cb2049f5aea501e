package com.brivavel.analytics.flume.ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivavel.analytics.client.AnalyticsEngine;
import com.brivavel.analytics.client.Row;
import com.brivavel.analytics.preprocess.PreProcessorFactory;
import com.brivavel.analytics.preprocess.UserDefinedPreProcessor;
import com.brivavel.analytics.server.SchemaManager;
import com.brivavel.analytics.server.SchemaManagerImpl;
import com.brivavel.analytics.server.ServiceManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.Sink.Status;
import org.apache.flume.Transaction;
import org.apache.flume.channel.MemoryChannel;
import org.apache.flume.conf.Configurables;
import org.apache.flume.event.EventBuilder;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Flume sink, fed through Flume's MemoryChannel, inserting into the in-process
 * engine (all-in-memory config).
 */
public class JbirdSinkTest {

	private static final long T = 1700000000000L;

	/** The lines logged as ERROR on a logger, which is how the sink writes rejected and failed lines. */
	static class Lines extends AppenderSkeleton {
		final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

		Lines(String loggerName) {
			Logger.getLogger(loggerName).addAppender(this);
		}

		@Override
		protected void append(LoggingEvent event) {
			if (event.getLevel().equals(org.apache.log4j.Level.ERROR)) lines.add(event.getRenderedMessage());
		}

		@Override
		public void close() {
		}

		@Override
		public boolean requiresLayout() {
			return false;
		}
	}

	/** A user-defined pre-processor whose store is broken: every event fails with an Error. */
	public static class Broken extends UserDefinedPreProcessor {
		public Broken(SchemaManager schemaManager, String name, JSONObject json) {
			super(schemaManager, name);
		}

		@Override
		public void event(Map<String, Object> values) throws IOException {
			throw new IOException("store down");
		}
	}

	private static final Lines rejected = new Lines("test.flume.rejected");
	private static final Lines failed = new Lines("test.flume.failed");

	private MemoryChannel channel;
	private final List<JbirdSink> sinks = new ArrayList<JbirdSink>();

	@BeforeClass
	public static void createTable() throws Exception {
		File yaml = File.createTempFile("flume-sink", ".yaml");
		yaml.deleteOnExit();
		Files.write(yaml.toPath(), Arrays.asList("schema_storage:", "  type: MEM", "databases:", "  default:",
				"    counter_store:", "      type: MEM", "    event_store:", "      type: MEM"), StandardCharsets.UTF_8);
		SchemaManagerImpl.getInstance(yaml.getPath());
		AnalyticsEngine.initialize();
		for (String table : new String[] { "clicks", "views" }) {
			AnalyticsEngine.createTable("create table " + table + " (t TIME, page STRING, latency LONG)");
			AnalyticsEngine.createCube("create cube count, sum(latency) from " + table + " group by page");
		}
		JSONObject broken = new JSONObject();
		broken.put("name", "broken");
		broken.put("type", "JAVA");
		broken.put("class", Broken.class.getName());
		AnalyticsEngine.getSchemaManager().putPreProcessor(PreProcessorFactory.makeFromJSON(AnalyticsEngine.getSchemaManager(), broken));
	}

	@Before
	public void setUp() {
		channel = new MemoryChannel();
		Configurables.configure(channel, new Context(Collections.singletonMap("keep-alive", "0")));
		channel.start();
		rejected.lines.clear();
		failed.lines.clear();
	}

	@After
	public void tearDown() {
		for (JbirdSink sink : sinks) sink.stop();
		channel.stop();
	}

	private JbirdSink sink(String... keyValues) {
		Context context = new Context();
		context.put("brivavel.logNameRejected", "test.flume.rejected");
		context.put("brivavel.logNameFailed", "test.flume.failed");
		for (int i = 0; i < keyValues.length; i += 2) context.put(keyValues[i], keyValues[i + 1]);
		JbirdSink sink = new JbirdSink();
		sink.setName("sink" + sinks.size());
		sink.configure(context);
		sink.setChannel(channel);
		sink.start();
		sinks.add(sink);
		return sink;
	}

	private void put(String body, String endpointHeader) {
		Event event = EventBuilder.withBody(body, StandardCharsets.UTF_8);
		if (endpointHeader != null) event.getHeaders().put("endpoint", endpointHeader);
		Transaction tx = channel.getTransaction();
		tx.begin();
		channel.put(event);
		tx.commit();
		tx.close();
	}

	private static String line(String page, long latency) {
		return "{\"t\":" + T + ",\"page\":\"" + page + "\",\"latency\":" + latency + "}";
	}

	private static String counts(String table) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Row row : AnalyticsEngine.getTable(table).query("select count, sum(latency) from " + table + " group by page")) {
			sb.append(Arrays.toString(row.columns));
		}
		return sb.toString();
	}

	private int channelSize() {
		Transaction tx = channel.getTransaction();
		tx.begin();
		int n = 0;
		while (channel.take() != null) n++;
		tx.rollback();
		tx.close();
		return n;
	}

	/**
	 * JSON mode ({table:{…}}), a whole line sent to the table named by the "endpoint" header, and
	 * lines that are rejected: an unknown table, text that is not JSON, an event missing its time.
	 */
	@Test
	public void insertsJsonAndForwardedLinesAndLogsRejections() throws Exception {
		JbirdSink sink = sink();
		put("{\"clicks\":" + line("/a", 5) + "}", null);
		put(line("/a", 7), "clicks");
		put("{\"nosuch\":{\"a\":1}}", null);
		put("hello", null);
		put("{\"clicks\":{\"page\":\"/b\"}}", null);

		assertEquals(Status.READY, sink.process());
		assertEquals("[/a, 2, 12]", counts("clicks"));
		assertEquals(Arrays.asList("{\"nosuch\":{\"a\":1}}", "hello", "{\"clicks\":{\"page\":\"/b\"}}"), rejected.lines);
		assertTrue(failed.lines.isEmpty());
		assertEquals(0, channelSize());
		assertEquals(Status.BACKOFF, sink.process());
	}

	/**
	 * With brivavel.endpoint set, each line of a multi-line body goes to that table; an empty
	 * "endpoint" header switches its event back to JSON mode.
	 */
	@Test
	public void forwardsEveryLineToTheConfiguredEndpoint() throws Exception {
		JbirdSink sink = sink("brivavel.endpoint", "views", "brivavel.multiLinePerEvent", "true");
		put(line("/a", 1) + "\n" + line("/b", 2) + "\r\n", null);
		put("{\"views\":" + line("/b", 3) + "}", "");

		assertEquals(Status.READY, sink.process());
		assertEquals("[/a, 1, 1][/b, 2, 5]", counts("views"));
		assertTrue(rejected.lines.isEmpty());
	}

	/**
	 * A receiver failing for a reason other than bad data is a failure, not a rejection; above the
	 * rollback threshold the batch goes back to the channel.
	 */
	@Test
	public void rollsBackBatchesWithTooManyFailures() throws Exception {
		JbirdSink sink = sink("brivavel.rollbackThreshold", "0.5", "brivavel.endpoint", "broken");
		put("{\"x\":1}", null);
		put("{\"views\":" + line("/c", 1) + "}", "");

		assertEquals(Status.READY, sink.process());
		assertEquals(Arrays.asList("{\"x\":1}"), failed.lines);
		assertEquals(0, channelSize());

		put("{\"y\":1}", null);
		assertEquals(Status.BACKOFF, sink.process());
		assertEquals(Arrays.asList("{\"x\":1}", "{\"y\":1}"), failed.lines);
		assertEquals(1, channelSize());
	}

	/** In JSON mode too, a storage failure puts the batch back rather than dropping it. */
	@Test
	public void jsonModeStorageFailureRollsBack() throws Exception {
		JbirdSink sink = sink("brivavel.rollbackThreshold", "0.5");
		put("{\"broken\":{\"x\":1}}", null);
		assertEquals(Status.BACKOFF, sink.process());
		assertTrue(rejected.lines.isEmpty());
		assertEquals(1, channelSize());
	}

	/** Sinks share the engine: the last one to stop shuts it down. */
	@Test
	public void lastSinkToStopShutsTheEngineDown() {
		sink();
		sink();
		sinks.remove(0).stop();
		assertFalse(ServiceManager.pool.isShutdown());
		sinks.remove(0).stop();
		assertTrue(ServiceManager.pool.isShutdown());
	}
}
