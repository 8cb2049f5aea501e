/*
 * Funnels both structured event entry points into a single string-based process method by
 * serialising each event to JSON text first. Failures from process reach callers as IOException:
 * IOExceptions are rethrown unchanged and any other exception is wrapped as the cause.
 */
package com.brivavel.analytics.preprocess;

import com.brivavel.analytics.EventReceiverDirectory;
import com.brivavel.analytics.JsonHelper;

import java.io.IOException;
import java.util.Map;

/**
 * Pre-processors which work strictly on strings.
 */
public abstract class StringPreProcessor extends PreProcessor {

	public StringPreProcessor(EventReceiverDirectory directory, PreProcessorFactory.PreProcessorType type, String name) {
		super(directory, type, name);
	}

	@Override
	public abstract void process(String event) throws Exception;
	
	@Override
	public void event(Object[] values) throws IOException {
		try {
			process(JsonHelper.json(values));
		} catch (IOException exn) {
			throw exn;
		} catch (Exception exn) {
			throw new IOException(exn);
		}
	}

	@Override
	public void event(Map<String, Object> values) throws IOException {
		try {
			process(JsonHelper.json(values));
		} catch (IOException exn) {
			throw exn;
		} catch (Exception exn) {
			throw new IOException(exn);
		}
	}

}
