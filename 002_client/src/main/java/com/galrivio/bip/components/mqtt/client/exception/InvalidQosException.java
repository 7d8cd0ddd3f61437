/*
 * Message-only checked exception; throwing it forces callers to handle or declare it.
 */
package com.galrivio.bip.components.mqtt.client.exception;

public class InvalidQosException extends Exception {
	
	private static final long serialVersionUID = 1854239375983475L;

	public InvalidQosException(String message) {
		super(message);
	}

}
