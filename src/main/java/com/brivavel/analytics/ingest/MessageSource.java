package com.brivavel.analytics.ingest;

import com.brivavel.analytics.JsonHelper;

import java.util.Map;

/**
 * A source of messages, each of which becomes one event queued on an {@link AbstractIngester}.
 */
public abstract class MessageSource {

	protected abstract void initialize() throws IngestException;

	/**
	 * Queues the event of every message, then marks the end of the queue.
	 */
	public abstract Void readMessages(AbstractIngester ingester) throws IngestException;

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
