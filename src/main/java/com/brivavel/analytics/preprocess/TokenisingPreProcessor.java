/*
 * Splits one event into several. It parses the JSON event text, reads the input field and sends
 * one event per value to the destination receiver with the output field set to that value. The
 * destination is resolved through the directory on every call to process, after the input field
 * has been found.
 */
package com.brivavel.analytics.preprocess;

import com.brivavel.analytics.EventReceiver;
import com.brivavel.analytics.EventReceiverDirectory;

import java.io.IOException;
import java.util.Collection;
import java.util.StringTokenizer;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class TokenisingPreProcessor extends StringPreProcessor {

	private String destName;
	private EventReceiver tokenBird;
	private String inField;
	private String outField;
	
	/**
	 * When outField is null it becomes inField, so each emitted event carries a single token in
	 * place of the original list.
	 */
	public TokenisingPreProcessor(EventReceiverDirectory factory, String name, String destName, String inField, String outField) {
		super(factory, PreProcessorFactory.PreProcessorType.TOKEN, name);
		this.destName = destName;
		this.inField = inField;
		this.outField = outField;
		if (destName == null) throw new IllegalArgumentException("Null destination for tokenizing pre-processor");
		if (inField == null) throw new IllegalArgumentException("Null input on which to tokenize for tokenizing pre-processor");
		if (outField == null) this.outField = inField;
	}
	
	private void init() throws IOException {
		// The destination is looked up on every event, so it need not exist at construction time
		// and an altered table's new bird gets the events.
		tokenBird = directory.lookupEventReceiver(destName);
		if (tokenBird == null) throw new IllegalArgumentException("No such event end-point '" + destName + "'");
	}

	@Override
	public void process(String event) throws Exception {
		JSONObject json = (JSONObject) JSONValue.parseWithException(event);
		Object obj = json.get(inField);
		if (obj == null) throw new IllegalArgumentException("Missing field '" + this.inField + "'");
		init();
		// A JSON array arrives as a Collection and is sent element by element. A string is split
		// on commas by StringTokenizer, which drops empty tokens and keeps spaces, so "a,,b"
		// yields "a" and "b" while "a, b" yields "a" and " b". An empty string or empty array
		// sends nothing.
		if (obj instanceof Collection) {
			for (Object objItem : (Collection)obj) {
				// The same parsed object is sent each time, with only outField replaced.
				json.put(outField, objItem);
				tokenBird.event(json);
			}			
		} else if (obj instanceof String) {
			String tokenList = (String)obj;
			StringTokenizer tokenizer = new StringTokenizer(tokenList, ",");
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				json.put(outField, token);
				tokenBird.event(json);
			}
		} else {
			throw new IllegalArgumentException("Do not know how to tokenize " + obj);
		}
	}
	
	@Override
	public JSONObject json() {
		// Writes the keys 'dest', 'field_in' and 'field_out', which makeFromJSON reads back for
		// the TOKEN type.
		JSONObject json = super.json();
		json.put("dest", destName);
		json.put("field_in", inField);
		json.put("field_out", outField);
		return json;
	}

	@Override
	public void flush() throws IOException {
		// No-op
	}

}
