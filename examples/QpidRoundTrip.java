// Qpid: QpidProducer sends a map message to the queue message_queue and QpidConsumer receives it,
// through the broker that `mvn -f conf/qpid-broker-pom.xml exec:exec` starts.
// Run: java -cp <project classpath> examples/QpidRoundTrip.java [AMQP port, default 5672]
import com.brivavel.analytics.qpid.QpidConsumer;
import com.brivavel.analytics.qpid.QpidProducer;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;

public class QpidRoundTrip {

	static class Producer extends QpidProducer {
		Producer(String url) throws Exception {
			super(url);
		}

		void send(Map<String, Object> map) throws JMSException {
			producer.send(mapToMessage(map));
			shutdown();
		}
	}

	static class Consumer extends QpidConsumer {
		Consumer(String url) throws Exception {
			super(url, "ADDR:message_queue; {create: always}");
		}

		Map<String, Object> receive() throws JMSException {
			Map<String, Object> map = messageToMap((MapMessage) consumer.receive(10000));
			shutdown();
			return map;
		}
	}

	public static void main(String[] args) throws Exception {
		String url = "amqp://guest:guest@example/?brokerlist='tcp://127.0.0.1:" + (args.length > 0 ? args[0] : "5672") + "'";
		Map<String, Object> sent = new HashMap<String, Object>();
		sent.put("sym", "ABC");
		sent.put("qty", 5L);
		sent.put("note", "café".getBytes(StandardCharsets.UTF_8));
		new Producer(url).send(sent);
		System.out.println("received " + new Consumer(url).receive());
	}
}
