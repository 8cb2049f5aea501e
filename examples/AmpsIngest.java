// AMPS: subscribes to the topic "trades" and ingests each published JSON message as an event of
// the table trades, in the in-process engine. The AMPS client is the stand-in in stubs/amps, whose
// broker lives in this JVM, so the messages are published here too.
// Run: java -cp <project classpath> -Danalytics.config.path=conf/analytics.yaml examples/AmpsIngest.java
import com.brivavel.analytics.amps.AmpsSubscriber;
import com.brivavel.analytics.client.AnalyticsEngine;
import com.brivavel.analytics.client.Row;
import com.brivavel.analytics.ingest.AbstractIngester;
import com.crankuptheamps.client.Client;

import java.util.Map;

public class AmpsIngest {

	public static void main(String[] args) throws Exception {
		AnalyticsEngine.initialize();
		AnalyticsEngine.createTable("create table trades (t TIME, sym STRING, qty LONG)");
		AnalyticsEngine.createCube("create cube count, sum(qty) from trades group by sym");

		String url = "tcp://127.0.0.1:9007/amps/json";
		// the caller's part: stamp each message with its arrival time
		AmpsSubscriber subscriber = new AmpsSubscriber(url, "trades") {
			@Override
			protected Map<String, Object> stringToEvent(String message) {
				Map<String, Object> event = super.stringToEvent(message);
				event.put("t", System.currentTimeMillis());
				return event;
			}
		};
		AbstractIngester ingester = new AbstractIngester(AnalyticsEngine.getSchemaManager().lookupEventReceiver("trades")) {};
		Thread ingest = new Thread(() -> {
			try {
				ingester.run(subscriber);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		ingest.start();
		Thread.sleep(1000); // until subscribed

		Client publisher = new Client("publisher");
		publisher.connect(url);
		publisher.logon();
		publisher.publish("trades", "{\"sym\":\"ABC\",\"qty\":5}");
		publisher.publish("trades", "{\"sym\":\"XYZ\",\"qty\":2}");
		publisher.publish("trades", "{\"sym\":\"ABC\",\"qty\":7}");
		publisher.close();

		ingest.interrupt(); // stops the subscription; the queued events are still ingested
		ingest.join();
		for (Row row : AnalyticsEngine.getTable("trades").query("select count, sum(qty) from trades group by sym")) {
			System.out.println(row);
		}
		AnalyticsEngine.shutdown();
	}
}
