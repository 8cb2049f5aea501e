package com.brivavel.analytics.ingest;

/**
 * A failure while reading messages from a {@link MessageSource} or ingesting them.
 */
public class IngestException extends Exception {

	private static final long serialVersionUID = 1L;

	public IngestException(Throwable cause) {
		super(cause);
	}

}
