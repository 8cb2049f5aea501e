/*
 * Checks that messages on an AMPS topic become events of a table. The test sets up in-memory
 * schema and stores, creates table trades and a count and sum(qty) cube by sym, and runs an
 * AbstractIngester over an AmpsSubscriber on its own thread. A second client then publishes, the
 * ingester is interrupted, and the table is queried. A latch counted down in the overridden
 * subscribe holds the publishing back until the subscription exists.
 */
package com.brivavel.analytics.amps;

import static org.junit.Assert.assertEquals;

import com.brivavel.analytics.client.AnalyticsEngine;
import com.brivavel.analytics.client.Row;
import com.brivavel.analytics.ingest.AbstractIngester;
import com.brivavel.analytics.server.SchemaManagerImpl;
import com.crankuptheamps.client.Client;
import com.crankuptheamps.client.MessageHandler;
import com.crankuptheamps.client.exception.AMPSException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * Messages published on an AMPS topic (the stand-in in stubs/amps) become events of a
 * table of the in-process engine.
 */
public class AmpsSubscriberTest {

	@Test
	public void ingestsPublishedMessagesUntilInterrupted() throws Exception {
		File yaml = File.createTempFile("amps", ".yaml");
		yaml.deleteOnExit();
		// Schema and both stores are kept in memory, so nothing is left on disk after the run.
		Files.write(yaml.toPath(), Arrays.asList("schema_storage:", "  type: MEM", "databases:", "  default:",
				"    counter_store:", "      type: MEM", "    event_store:", "      type: MEM"), StandardCharsets.UTF_8);
		// The schema manager is set up from the file before the engine is initialized and the
		// table and cube are created.
		SchemaManagerImpl.getInstance(yaml.getPath());
		AnalyticsEngine.initialize();
		AnalyticsEngine.createTable("create table trades (t TIME, sym STRING, qty LONG)");
		AnalyticsEngine.createCube("create cube count, sum(qty) from trades group by sym");

		String url = "tcp://127.0.0.1:9007/amps/json";
		final CountDownLatch subscribed = new CountDownLatch(1);
		final AmpsSubscriber subscriber = new AmpsSubscriber(url, "trades") {};
		// The subscriber's client is replaced so the test learns when subscribe has run.
		subscriber.client = new AmpsClient() {
			@Override
			public void subscribe(MessageHandler handler, String topic, long timeout) throws AMPSException {
				super.subscribe(handler, topic, timeout);
				subscribed.countDown();
			}
		};
		// Ingested events go to the trades event receiver from the engine's schema manager.
		final AbstractIngester ingester = new AbstractIngester(AnalyticsEngine.getSchemaManager().lookupEventReceiver("trades")) {};
		// Carries an exception from the ingest thread to the test thread, where it must be null.
		final AtomicReference<Exception> error = new AtomicReference<Exception>();
		Thread ingest = new Thread() {
			@Override
			public void run() {
				try {
					ingester.run(subscriber);
				} catch (Exception e) {
					error.set(e);
				}
			}
		};
		ingest.start();
		// Waits at most 10 s, and the result of await is not checked.
		subscribed.await(10, TimeUnit.SECONDS);

		Client publisher = new Client("publisher");
		publisher.connect(url);
		publisher.logon();
		publisher.publish("trades", "{\"t\":1700000000000,\"sym\":\"ABC\",\"qty\":5}");
		publisher.publish("trades", "{\"t\":1700000001000,\"sym\":\"XYZ\",\"qty\":2}");
		// messages that can't be made events are skipped
		publisher.publish("trades", "{\"t\":1700000001500,\"sym\":\"RRR\",\"qty\":\"many\"}");
		publisher.publish("trades", "not json");
		publisher.publish("trades", "{\"t\":1700000002000,\"sym\":\"ABC\",\"qty\":7}");
		// Only trades is subscribed, so this message is not counted.
		publisher.publish("quotes", "{\"t\":1700000003000,\"sym\":\"ABC\",\"qty\":1}");
		// The interrupt ends ingester.run, and the join is bounded to 10 s.
		ingest.interrupt();
		ingest.join(10000);

		assertEquals(null, error.get());
		StringBuilder rows = new StringBuilder();
		for (Row row : AnalyticsEngine.getTable("trades").query("select count, sum(qty) from trades group by sym")) {
			rows.append(Arrays.toString(row.columns));
		}
		// ABC has two events with qty 5+7=12 and XYZ one with 2; the RRR message, the non-JSON
		// text and the quotes message add nothing.
		assertEquals("[ABC, 2, 12][XYZ, 1, 2]", rows.toString());
	}
}
