/*
 * Looks up an EventReceiver by name; the DUMMY directory returns EventReceiver.DUMMY for every
 * name it is given.
 */
package com.brivavel.analytics;

import java.io.IOException;

public interface EventReceiverDirectory {
	
	public static final EventReceiverDirectory DUMMY = new EventReceiverDirectory() {
		
		@Override
		public EventReceiver lookupEventReceiver(String name) throws IOException {
			return EventReceiver.DUMMY;
		}
	};

	EventReceiver lookupEventReceiver(String name) throws IOException;

}
