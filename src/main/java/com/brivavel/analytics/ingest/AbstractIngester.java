package com.brivavel.analytics.ingest;

import com.brivavel.analytics.EventReceiver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the messages of a {@link MessageSource} on a thread of its own into a bounded queue, and
 * passes each queued event to an {@link EventReceiver}.
 */
public abstract class AbstractIngester {

	private static final Logger logger = LoggerFactory.getLogger(AbstractIngester.class);

	private static final int QUEUE_SIZE = 1000;

	/** Queued after the last event. */
	private static final Map<String, Object> END_OF_QUEUE = new HashMap<String, Object>();

	private final BlockingQueue<Map<String, Object>> queue = new ArrayBlockingQueue<Map<String, Object>>(QUEUE_SIZE);

	private final EventReceiver receiver;

	protected AbstractIngester(EventReceiver receiver) {
		this.receiver = receiver;
	}

	public void queueEvent(Map<String, Object> event) throws InterruptedException {
		queue.put(event);
	}

	public void markEndOfQueue() throws IngestException {
		try {
			queue.put(END_OF_QUEUE);
		} catch (InterruptedException e) {
			throw new IngestException(e);
		}
	}

	/**
	 * Ingests every message of the source until it marks the end of the queue, then shuts the
	 * source down. Interrupting the calling thread stops the source's reading; the events queued
	 * until it marks the end are still ingested.
	 */
	public void run(final MessageSource source) throws IngestException, InterruptedException {
		source.initialize();
		ExecutorService reader = Executors.newSingleThreadExecutor();
		try {
			Future<Void> read = reader.submit(new Callable<Void>() {
				@Override
				public Void call() throws IngestException {
					return source.readMessages(AbstractIngester.this);
				}
			});
			Map<String, Object> event = null;
			while (event != END_OF_QUEUE) {
				try {
					event = queue.take();
				} catch (InterruptedException e) {
					reader.shutdownNow();
					continue;
				}
				if (event != END_OF_QUEUE) {
					try {
						receiver.event(event);
					} catch (RuntimeException e) {
						// an event the table can't take is skipped, and the ingest goes on
						logger.warn("Rejected event {}: {}", event, e.toString());
					}
				}
			}
			receiver.flush();
			read.get();
		} catch (IOException e) {
			throw new IngestException(e);
		} catch (ExecutionException e) {
			throw e.getCause() instanceof IngestException ? (IngestException) e.getCause() : new IngestException(e.getCause());
		} finally {
			reader.shutdownNow();
			source.shutdown();
		}
	}

}
