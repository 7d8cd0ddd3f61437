/*
 * Bundles an MQTT client with its callback, connection options and a topic, for the Paho v3 API,
 * the v5 API or both. Each of the first two constructors fills one protocol's trio plus the topic.
 * The other protocol's fields stay null until a setter fills them. Nothing here connects,
 * subscribes or checks that the fields set belong together.
 */
package com.galrivio.bip.components.mqtt.client.object;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;

public class MqttClientObject {
	/**
	 * Accessors without V5 in their names, such as getMqttClient and setMqttClient, read and write
	 * these v3 fields.
	 */
	private MqttClient mqttV3Client;
	/**
	 * Fully qualified because the imported v3 MqttClient already takes the simple name.
	 */
	private org.eclipse.paho.mqttv5.client.MqttClient mqttV5Client;
	private MqttCallback mqttV3Callback;
	private org.eclipse.paho.mqttv5.client.MqttCallback mqttV5Callback;
	private MqttConnectOptions mqttV3ConnectionOptions;
	private MqttConnectionOptions mqttV5ConnectionOptions;
	/**
	 * One topic shared by both protocol versions; an object holds no more than one.
	 */
	private String topic;

	/**
	 * Returns the v3 client, which is null when the v5-only constructor built this object.
	 */
	public MqttClient getMqttClient() {
		return mqttV3Client;
	}

	public org.eclipse.paho.mqttv5.client.MqttClient getMqttV5Client() {
		return mqttV5Client;
	}

	public void setMqttClient(MqttClient mqttClient) {
		this.mqttV3Client = mqttClient;
	}

	public void setMqttV5Client(org.eclipse.paho.mqttv5.client.MqttClient mqttClient) {
		this.mqttV5Client = mqttClient;
	}

	public MqttCallback getMqttCallback() {
		return mqttV3Callback;
	}

	public org.eclipse.paho.mqttv5.client.MqttCallback getMqttV5Callback() {
		return mqttV5Callback;
	}

	public void setMqttCallback(MqttCallback mqttCallback) {
		this.mqttV3Callback = mqttCallback;
	}

	public void setMqttV5Callback(org.eclipse.paho.mqttv5.client.MqttCallback mqttCallback) {
		this.mqttV5Callback = mqttCallback;
	}

	/**
	 * The name says Connection but the type is the v3 MqttConnectOptions, not the v5 options.
	 */
	public MqttConnectOptions getMqttConnectionOptions() {
		return mqttV3ConnectionOptions;
	}

	public MqttConnectionOptions getMqttV5ConnectionOptions() {
		return mqttV5ConnectionOptions;
	}

	public void setMqttConnectionOptions(MqttConnectOptions mqttConnectionOptions) {
		this.mqttV3ConnectionOptions = mqttConnectionOptions;
	}

	public void setMqttV5ConnectionOptions(MqttConnectionOptions mqttConnectionOptions) {
		this.mqttV5ConnectionOptions = mqttConnectionOptions;
	}

	public String getTopic() {
		return topic;
	}
	public void setTopic(String topic) {
		this.topic = topic;
	}
	
	/**
	 * v3-only constructor; the v5 client, callback and options remain null.
	 */
	public MqttClientObject(MqttClient mqttClient, MqttCallback mqttCallback, MqttConnectOptions connectOptions, String topic) {
		this.mqttV3Client = mqttClient;
		this.mqttV3Callback = mqttCallback;
		this.mqttV3ConnectionOptions = connectOptions;
		this.topic = topic;
	}
	/**
	 * v5-only constructor; the v3 client, callback and options remain null.
	 */
	public MqttClientObject(org.eclipse.paho.mqttv5.client.MqttClient mqttClient, org.eclipse.paho.mqttv5.client.MqttCallback mqttCallback, MqttConnectionOptions connectOptions, String topic) {
		this.mqttV5Client = mqttClient;
		this.mqttV5Callback = mqttCallback;
		this.mqttV5ConnectionOptions = connectOptions;
		this.topic = topic;
	}
	/**
	 * Fills both protocol versions at once; no argument is checked, so nulls pass straight into
	 * the fields.
	 */
	public MqttClientObject(MqttClient mqttV3Client, MqttCallback mqttV3Callback, MqttConnectOptions connectOptionsV3, org.eclipse.paho.mqttv5.client.MqttClient mqttV5Client, org.eclipse.paho.mqttv5.client.MqttCallback mqttV5Callback, MqttConnectionOptions connectOptionsV5, String topic) {
		this.mqttV3Client = mqttV3Client;
		this.mqttV3Callback = mqttV3Callback;
		this.mqttV3ConnectionOptions = connectOptionsV3;
		this.mqttV5Client = mqttV5Client;
		this.mqttV5Callback = mqttV5Callback;
		this.mqttV5ConnectionOptions = connectOptionsV5;
		this.topic = topic;
	}

}
