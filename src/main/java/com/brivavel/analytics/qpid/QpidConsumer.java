/*
 * Opens a consumer on a named broker destination and turns received map messages into plain maps.
 * The constructor calls connect, builds the destination and consumer from the inherited session,
 * then starts the connection. If any step fails, it logs the error, closes the connection if one
 * was created, and rethrows.
 */
package com.brivavel.analytics.qpid;

import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;

import org.apache.qpid.AMQException;
import org.apache.qpid.client.AMQAnyDestination;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface to Qpid queues using the JMS API.
 *
 */
public class QpidConsumer extends AbstractQpidClient {
	
	private static Logger logger = LoggerFactory.getLogger(QpidConsumer.class);
	
	protected static Charset UTF_8 = Charset.forName("UTF-8");
	
	protected MessageConsumer consumer;

	public QpidConsumer(String connectionUrl, String destination) throws AMQException, JMSException, URISyntaxException {
		// TODO consumerQueue & shutdown
		logger.info("Connecting to qpid queue {} at {}", destination, connectionUrl);
		try {
			connect(connectionUrl);
			Destination queue = new AMQAnyDestination(destination);
			consumer = session.createConsumer(queue);
			// Start comes last because a JMS connection delivers nothing to its consumers until
			// start is called.
			connection.start();
		} catch(Exception e) {
			logger.error("Error connecting to qpid queue {} at {}: {}", new Object[] {destination, connectionUrl, e.getMessage()});
			if(connection != null) {
				try {
					connection.close();
				} catch(Exception ce) {
					logger.warn("Error closing qpid connection to {}: {}", connectionUrl, ce.getMessage());
				}
			}
			// The declared checked types and any RuntimeException are rethrown unchanged. Any
			// other exception is wrapped in a JMSException with the original linked as its cause.
			if(e instanceof AMQException) throw (AMQException) e;
			if(e instanceof JMSException) throw (JMSException) e;
			if(e instanceof URISyntaxException) throw (URISyntaxException) e;
			if(e instanceof RuntimeException) throw (RuntimeException) e;
			JMSException jmse = new JMSException(e.getMessage());
			jmse.setLinkedException(e);
			throw jmse;
		}
	}
	
	protected Map<String,Object> messageToMap(MapMessage msg) throws JMSException {
		Map<String, Object> map = new HashMap<String,Object>();
		Enumeration<String> e = msg.getMapNames();
		while(e.hasMoreElements()) {
			String key = e.nextElement();
			Object value = msg.getObject(key);
			// TODO check type
			if( value instanceof byte[] ) {
				// Byte-array values are decoded as UTF-8 text, so bytes 0x68 0x69 become "hi".
				// Other values are copied as they are.
				map.put(key, new String((byte[]) value, UTF_8));
			} else {
				map.put(key, value);
			}
		}
		return map;
	}

}
