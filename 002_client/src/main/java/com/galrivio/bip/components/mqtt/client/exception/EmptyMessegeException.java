/*
 * Checked exception holding just a message string, passed to Exception's constructor.
 */
package com.galrivio.bip.components.mqtt.client.exception;

public class EmptyMessegeException extends Exception {
	
	private static final long serialVersionUID = 534534556456456L;

	public EmptyMessegeException(String message) {
		super(message);
	}

}
