/*
 * Feeds events from an AMPS topic into an ingester. initialize connects the client to the URL.
 * readMessages then subscribes with a handler that converts each message body through
 * stringToEvent and queues the result. The calling thread blocks until it is interrupted, and the
 * queue is marked as ended on every way out. Messages are pushed by the subscription rather than
 * pulled, so readMessage is not supported. shutdown closes the client.
 */
package com.brivavel.analytics.amps;

import com.brivavel.analytics.ingest.AbstractIngester;
import com.brivavel.analytics.ingest.IngestException;
import com.brivavel.analytics.ingest.MessageSource;
import com.crankuptheamps.client.Message;
import com.crankuptheamps.client.MessageHandler;
import com.crankuptheamps.client.exception.AMPSException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AmpsSubscriber extends MessageSource {
	
	private static Logger logger = LoggerFactory.getLogger(AmpsSubscriber.class);

	protected AmpsClient client = new AmpsClient();

	private String url;

	private String topic;

	public AmpsSubscriber(String url, String topic) {
		this.url = url;
		this.topic = topic;
	}

	@Override
	protected void initialize() throws IngestException {
		try {
			client.connect(url);
		} catch (Exception e) {
			throw new IngestException(e);
		}
	}

	@Override
	public Void readMessages(final AbstractIngester ingester) throws IngestException {
		logger.warn("Subscribing to topic {}", topic);
		try {
			client.subscribe(new MessageHandler() {
				@Override
				public void invoke(Message msg) {
					logger.debug("Read message {}: {}", msg.getClass(), msg);

					// Convert Message to String
					String messageStr = msg.getData();

					// Convert String to Map<String, Object>; a message that is no event is skipped
					Map<String, Object> event;
					try {
						// Only RuntimeExceptions are caught, so a body that cannot be converted is
						// logged and dropped, and the subscription keeps running.
						event = stringToEvent(messageStr);
					} catch (RuntimeException e) {
						logger.warn("Rejected message {}: {}", messageStr, e.toString());
						return;
					}

					// Queue event.
					try {
						ingester.queueEvent(event);
					} catch (InterruptedException e) {
						logger.error("Interrupted while queueing event {}", event, e);
						// The interrupt flag is restored so that the thread delivering the message
						// can still see it.
						Thread.currentThread().interrupt();
					}
				}
			}, topic, 10000);
			logger.warn("Waiting for messages");
			//wait "forever"
			while(true) {
				Thread.sleep(60000);
			}
		} catch (AMPSException e) {
			logger.error("Error reading from AMPS", e);
			throw new IngestException(e);
		} catch (InterruptedException e) {
			// An interrupt is treated as a normal stop: nothing is rethrown, and the finally block
			// still signals the end of the queue.
			logger.warn("Interrupted while waiting for messages", e);
		} finally {
			ingester.markEndOfQueue();
		}
		return null;
	}

	@Override
	protected Object readMessage() {
		//Not required
		throw new UnsupportedOperationException();
	}

	@Override
	protected void shutdown() {
		client.shutdown();
	}
}
