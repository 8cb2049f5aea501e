/*
 * Stand-in for the AMPS Java client (60East, not served by any repository): the checked exception
 * of the client API.
 */
package com.crankuptheamps.client.exception;

public class AMPSException extends Exception {

	private static final long serialVersionUID = 1L;

	public AMPSException(String message) {
		super(message);
	}

}
