package com.brivavel.analytics.amps;

import com.crankuptheamps.client.Client;
import com.crankuptheamps.client.MessageHandler;
import com.crankuptheamps.client.exception.AMPSException;

import java.util.UUID;

/**
 * Connection to an AMPS server, e.g. {@code tcp://host:9007/amps/json}.
 */
public class AmpsClient {

	private Client client;

	public void connect(String url) throws AMPSException {
		client = new Client("brivavel-" + UUID.randomUUID());
		client.connect(url);
		client.logon();
	}

	public void subscribe(MessageHandler handler, String topic, long timeout) throws AMPSException {
		client.subscribe(handler, topic, timeout);
	}

	public void shutdown() {
		if (client != null) client.close();
	}

}
