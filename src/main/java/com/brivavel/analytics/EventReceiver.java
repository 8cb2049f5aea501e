/*
 * Receives events under a receiver name, either as a positional array of values or as a map from
 * name to value, and has a flush() call.
 */
package com.brivavel.analytics;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

public interface EventReceiver {

	/**
	 * DUMMY writes each event as "Got event" followed by its one-line JSON text to a PrintWriter
	 * over System.out, for both the array and the map form.
	 */
	public static final EventReceiver DUMMY = new EventReceiver() {

		private PrintWriter writer = new PrintWriter(System.out);
		
		@Override
		public String getName() {
			return "DUMMY";
		}

		@Override
		public void event(Object[] values) throws IOException {
			writer.println("Got event " + JsonHelper.jsonOneLine(values));
		}

		@Override
		public void event(Map<String, Object> values) throws IOException {
			writer.println("Got event " + JsonHelper.jsonOneLine(values));
		}

		@Override
		public void flush() throws IOException {
		}
		
	};
	
	/**
	 * Get the name of the receiver.
	 * @return receiver name
	 */
	String getName();

	void event(Object[] values) throws IOException;

	void event(Map<String, Object> values) throws IOException;

	void flush() throws IOException;

}
