/*
 * Stand-in for the AMPS Java client (60East, not served by any repository): a message delivered
 * to a subscriber, holding the published data.
 */
package com.crankuptheamps.client;

public class Message {

	private final String data;

	Message(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}

	@Override
	public String toString() {
		return data;
	}

}
