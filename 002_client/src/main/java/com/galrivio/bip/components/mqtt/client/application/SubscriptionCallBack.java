package com.galrivio.bip.components.mqtt.client.application;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p> MqttCallBack code for subcriber logic of the given topic of
 * corresponding client. </p>
 *
 */
public class SubscriptionCallBack implements MqttCallback, org.eclipse.paho.mqttv5.client.MqttCallback {
	/**
	 * This one class serves as the callback for both the v3 and the v5 clients, since it
	 * implements both interfaces.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(SubscriptionCallBack.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void connectionLost(Throwable throwable) {
		// Only logs; nothing here reconnects or resubscribes after the connection is lost.
		LOG.info("connection lost");

	}

	/**
	 * <p> it is the main logic inside where subscriber gets the message and complete the
	 * its messageArrived event and consume the message </p>
	 *
	 * {@inheritDoc}
	 */
	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		long time = System.currentTimeMillis();
		if (message != null) {
			// The payload is decoded with the platform default charset and logged in full at info
			// level.
			LOG.info("Time:\t {}  Topic:\t {}  Message:\t {}  QoS:\t {} ", time, topic, new String(message.getPayload()),
					message.getQos());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		LOG.info("delivery complete");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void disconnected(MqttDisconnectResponse disconnectResponse) {
		// The reason string may be null when the broker sends none; it is logged as is.
		LOG.info("Disconnected: {}", disconnectResponse.getReasonString());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mqttErrorOccurred(MqttException exception) {
		LOG.error("MQTT Error Occurred: {}", exception.getMessage());
	}

	/**
	 * <p> it is the main logic inside where subscriber gets the message and complete the
	 * its messageArrived event and consume the message using mqttv5 </p>
	 *
	 * {@inheritDoc}
	 */
	@Override
	public void messageArrived(String topic, org.eclipse.paho.mqttv5.common.MqttMessage message) throws Exception {
		long time = System.currentTimeMillis();
		if (message != null) {
			LOG.info("Time:\t {}  Topic:\t {}  Message:\t {}  QoS:\t {} ", time, topic, new String(message.getPayload()),
					message.getQos());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deliveryComplete(IMqttToken token) {
		LOG.info("delivery complete");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void connectComplete(boolean reconnect, String serverURI) {
		// Called for initial connects and for reconnects alike; the reconnect flag is not used.
		LOG.info("connection to " + serverURI + " complete");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void authPacketArrived(int reasonCode, MqttProperties properties) {
		LOG.info("Auth Packet Arrived, reason code: {}", reasonCode);
	}
}
