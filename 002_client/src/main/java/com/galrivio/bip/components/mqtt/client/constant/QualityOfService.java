package com.galrivio.bip.components.mqtt.client.constant;

/**
 * Maps each level to the integer QoS the MQTT protocol uses on the wire.
 */
public enum QualityOfService {

	/*
	 * Message could be lost if the connection fails
	 */
	ZERO(0),
	
	
	/*
	 * Message should be sent at least once, but could be duplicated when using this QoS
	 */
	ONE(1),
	
	
	/*
	 * Message is received exactly once
	 * 
	 */
	TWO(2);
	
	private final int value;
	
	QualityOfService(final int newValue) {
	    value = newValue;
	}

	/**
	 * Returns 0, 1 or 2, ready to pass as an MQTT QoS argument.
	 */
	public int getValue() { return value; }
}
