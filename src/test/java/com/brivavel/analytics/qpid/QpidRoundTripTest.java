package com.brivavel.analytics.qpid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.jms.MapMessage;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A map message from QpidProducer to QpidConsumer through a real Qpid Broker-J, run as a
 * JVM of its own from the classpath that conf/qpid-broker-pom.xml resolves (the broker's Guava 33
 * can't share the test classpath). Skipped when that classpath file has not been built:
 * mvn -q -f conf/qpid-broker-pom.xml dependency:build-classpath -Dmdep.outputFile=$PWD/target/qpid-broker.classpath
 */
public class QpidRoundTripTest {

	private static final File CLASSPATH = new File("target/qpid-broker.classpath");

	private static Process broker;
	private static int port;

	@BeforeClass
	public static void startBroker() throws Exception {
		Assume.assumeTrue("no " + CLASSPATH, CLASSPATH.isFile());
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		broker = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				new String(Files.readAllBytes(CLASSPATH.toPath()), StandardCharsets.UTF_8).trim(), "org.apache.qpid.server.Main",
				"-st", "Memory", "-icp", new File("conf/qpid-config.json").getAbsolutePath(), "-prop", "qpid.amqp_port=" + port)
				.redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(broker.getInputStream(), StandardCharsets.UTF_8));
		String line;
		while ((line = out.readLine()) != null && !line.contains("BRK-1004")) {
		}
		assertTrue("broker did not start", line != null);
		Thread drain = new Thread() {
			@Override
			public void run() {
				try {
					while (out.readLine() != null) {
					}
				} catch (Exception e) {
				}
			}
		};
		drain.setDaemon(true);
		drain.start();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		if (broker != null) {
			broker.destroy();
			broker.waitFor();
		}
	}

	@Test
	public void sendsAndReceivesAMapMessage() throws Exception {
		String url = "amqp://guest:guest@test/?brokerlist='tcp://127.0.0.1:" + port + "'";
		Map<String, Object> sent = new HashMap<String, Object>();
		sent.put("sym", "ABC");
		sent.put("qty", 5L);
		sent.put("note", "café".getBytes(StandardCharsets.UTF_8));

		QpidProducer producer = new QpidProducer(url);
		producer.producer.send(producer.mapToMessage(sent));
		producer.shutdown();

		QpidConsumer consumer = new QpidConsumer(url, "ADDR:message_queue; {create: always}");
		Map<String, Object> received = consumer.messageToMap((MapMessage) consumer.consumer.receive(10000));
		consumer.shutdown();

		Map<String, Object> expected = new HashMap<String, Object>(sent);
		expected.put("note", "café");
		assertEquals(expected, received);
	}
}
