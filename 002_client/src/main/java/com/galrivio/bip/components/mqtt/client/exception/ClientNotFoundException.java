/*
 * Checked exception with a message only; callers must catch or declare it.
 */
package com.galrivio.bip.components.mqtt.client.exception;

public class ClientNotFoundException extends Exception {
	
	private static final long serialVersionUID = 18957849375983475L;

	public ClientNotFoundException(String message) {
		super(message);
	}

}
