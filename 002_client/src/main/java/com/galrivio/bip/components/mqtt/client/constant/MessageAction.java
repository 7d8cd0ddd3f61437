package com.galrivio.bip.components.mqtt.client.constant;

/**
 * Names the only two operations a client request may ask for.
 */
public enum MessageAction {

	/*
	 * This is used to publish a message to the server
	 * 
	 */
	PUBLISH,
	
	/*
	 * This is used to subscribe to a topic
	 */
	SUBSCRIBE;
}
