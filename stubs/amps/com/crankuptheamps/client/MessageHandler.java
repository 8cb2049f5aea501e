/*
 * Stand-in for the AMPS Java client (60East, not served by any repository): the callback that
 * receives the messages of a subscription.
 */
package com.crankuptheamps.client;

public interface MessageHandler {

	void invoke(Message message);

}
