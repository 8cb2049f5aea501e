/*
 * Stand-in for the AMPS Java client (60East, not served by any repository): an in-process
 * publish/subscribe. Clients connected to the same URI share one broker held in this JVM; a
 * publish delivers the data, on the publisher's thread, to every handler subscribed to the topic.
 */
package com.crankuptheamps.client;

import com.crankuptheamps.client.exception.AMPSException;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Client {

	/** Subscribers by URI, then by topic. */
	private static final ConcurrentMap<String, ConcurrentMap<String, List<Subscription>>> brokers = new ConcurrentHashMap<String, ConcurrentMap<String, List<Subscription>>>();

	private final String name;

	private ConcurrentMap<String, List<Subscription>> broker;

	private boolean loggedOn;

	public Client(String name) {
		this.name = name;
	}

	public void connect(String uri) throws AMPSException {
		brokers.putIfAbsent(uri, new ConcurrentHashMap<String, List<Subscription>>());
		broker = brokers.get(uri);
	}

	public void logon() throws AMPSException {
		if (broker == null) throw new AMPSException("Client " + name + " is not connected");
		loggedOn = true;
	}

	public void subscribe(MessageHandler handler, String topic, long timeout) throws AMPSException {
		checkLoggedOn();
		broker.putIfAbsent(topic, new CopyOnWriteArrayList<Subscription>());
		broker.get(topic).add(new Subscription(this, handler));
	}

	public void publish(String topic, String data) throws AMPSException {
		checkLoggedOn();
		List<Subscription> subscriptions = broker.get(topic);
		if (subscriptions == null) return;
		for (Subscription s : subscriptions) {
			s.handler.invoke(new Message(data));
		}
	}

	/** Drops this client's subscriptions and disconnects it. */
	public void close() {
		if (broker == null) return;
		for (List<Subscription> subscriptions : broker.values()) {
			for (Subscription s : subscriptions) {
				if (s.client == this) subscriptions.remove(s);
			}
		}
		broker = null;
		loggedOn = false;
	}

	private void checkLoggedOn() throws AMPSException {
		if (!loggedOn) throw new AMPSException("Client " + name + " is not logged on");
	}

	private static class Subscription {
		final Client client;
		final MessageHandler handler;

		Subscription(Client client, MessageHandler handler) {
			this.client = client;
			this.handler = handler;
		}
	}

}
