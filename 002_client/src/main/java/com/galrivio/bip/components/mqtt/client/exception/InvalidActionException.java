/*
 * Checked exception that wraps one message string and adds no fields or behaviour.
 */
package com.galrivio.bip.components.mqtt.client.exception;

public class InvalidActionException extends Exception {
	
	private static final long serialVersionUID = 18547849375983475L;

	public InvalidActionException(String message) {
		super(message);
	}

}
