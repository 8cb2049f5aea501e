/*
 * Keeps one broker connection and one session for subclasses. connect builds both from a
 * connection URL, and shutdown closes the connection if one exists.
 */
package com.brivavel.analytics.qpid;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.qpid.AMQException;
import org.apache.qpid.client.AMQConnection;
import org.apache.qpid.url.URLSyntaxException;

public class AbstractQpidClient {

	protected Connection connection;

	protected Session session;

	/**
	 * Creates a connection to a Message Broker
	 * @param connectionUrl
	 * @throws AMQException
	 * @throws JMSException
	 * @throws URLSyntaxException
	 */
	protected void connect(String connectionUrl) throws AMQException, JMSException, URLSyntaxException {
		connection = new AMQConnection(connectionUrl);
		// The session is non-transacted and acknowledges received messages automatically.
		// Subclasses create their producers and consumers from it.
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	protected void shutdown() throws JMSException {
		// Covers shutdown before connect, when no connection exists yet.
		if(this.connection!=null)
			this.connection.close();
	}

}
