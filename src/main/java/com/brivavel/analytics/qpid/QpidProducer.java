/*
 * Connects to a broker, binds a producer to one fixed address, and builds map messages from plain
 * maps using the inherited session.
 */
package com.brivavel.analytics.qpid;

import java.net.URISyntaxException;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;

import org.apache.qpid.AMQException;
import org.apache.qpid.client.AMQAnyDestination;

/**
 * Interface to Qpid queues using the JMS API.
 *
 */
public class QpidProducer extends AbstractQpidClient {

	protected MessageProducer producer;

	public QpidProducer(String connectionUrl) throws AMQException, JMSException, URISyntaxException {
		// TODO consumerQueue & shutdown
		connect(connectionUrl);
		// In the Qpid address syntax, the create: always option asks the broker to create
		// message_queue if it does not exist yet.
		Destination queue = new AMQAnyDestination("ADDR:message_queue; {create: always}");
		producer = session.createProducer(queue);
	}

	protected MapMessage mapToMessage(Map<String,Object> map) throws JMSException {
		MapMessage m = session.createMapMessage();
		for( String key : map.keySet() ) {
			// Each value must be a type a JMS map message accepts, or setObject throws.
			m.setObject(key, map.get(key));
		}
		return m;
	}

}
