package com.brivavel.analytics.ingest;

import com.brivavel.analytics.JsonHelper;

import java.util.Map;

/**
 * A source of messages, each of which becomes one event queued on an {@link AbstractIngester}.
 */
public abstract class MessageSource {

	protected abstract void initialize() throws IngestException;

	/**
	 * Queues the event of every message until {@link #readMessage()} returns null, then marks the
	 * end of the queue.
	 */
	public Void readMessages(AbstractIngester ingester) throws IngestException {
		try {
			Object msg;
			while ((msg = readMessage()) != null) {
				ingester.queueEvent(stringToEvent(msg.toString()));
			}
		} catch (InterruptedException e) {
			throw new IngestException(e);
		} finally {
			ingester.markEndOfQueue();
		}
		return null;
	}

	/**
	 * @return the next message, or null when there are no more
	 */
	protected abstract Object readMessage();

	protected abstract void shutdown();

	/**
	 * Parses a JSON object into an event.
	 */
	protected Map<String, Object> stringToEvent(String message) {
		return JsonHelper.asJSONObject(message);
	}

}
