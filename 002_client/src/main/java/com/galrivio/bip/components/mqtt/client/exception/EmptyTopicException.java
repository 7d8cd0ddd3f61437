/*
 * Plain checked exception; its one constructor forwards the message to Exception.
 */
package com.galrivio.bip.components.mqtt.client.exception;

public class EmptyTopicException extends Exception {
	
	private static final long serialVersionUID = 73284792384l;

	public EmptyTopicException(String message) {
		super(message);
	}

}
