/*
 * Checked exception built from a message alone; no cause is recorded.
 */
package com.galrivio.bip.components.mqtt.client.exception;

public class EmptyURLException extends Exception {
	
	private static final long serialVersionUID = 7482397329l;

	public EmptyURLException(String message) {
		super(message);
	}

}
