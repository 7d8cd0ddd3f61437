/*
 * Tests the MQTT client helper against a live broker whose address comes from TCP_SERVER_URL. For
 * each protocol version a client is built, connected, subscribed, sent a message on the same topic
 * and closed, and delivery is detected by polling captured standard output for a "Message:" line.
 * Further tests check that bad QoS values, empty topics, empty messages and unconnected clients
 * are refused, and that a non-numeric inflight setting falls back to 100.
 */
package com.galrivio.bip.components.mqtt.client.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrivio.bip.components.mqtt.client.exception.ClientNotFoundException;
import com.galrivio.bip.components.mqtt.client.exception.EmptyMessegeException;
import com.galrivio.bip.components.mqtt.client.exception.EmptyTopicException;

import java.util.UUID;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.mock.env.MockEnvironment;

@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class MqttClientConnectionTest {

	@Autowired
	MqttClientConnection mqtt;

	@Value("${TCP_SERVER_URL}")
	String url;

	private final SubscriptionCallBack callBack = new SubscriptionCallBack();

	/**
	 * A random UUID suffix gives each run and each test its own topics and client ids on a shared
	 * broker.
	 */
	private static String unique(String prefix) {
		return prefix + "-" + UUID.randomUUID();
	}

	/**
	 * Polls up to 100 times at 50 ms, about five seconds, then asserts once more so that a timeout
	 * fails with the missing message named.
	 */
	private static void awaitMessage(CapturedOutput output, String message) throws InterruptedException {
		for (int i = 0; i < 100 && !output.getOut().contains("Message:\t " + message); i++) {
			Thread.sleep(50);
		}
		assertTrue(output.getOut().contains("Message:\t " + message), "message did not arrive: " + message);
	}

	@Test
	void v3ClientSubscribesPublishesAndCloses(CapturedOutput output) throws Exception {
		String topic = unique("test/v3");
		String message = unique("hello-v3");
		MqttClient client = mqtt.getMqttClient(1, url, unique("v3"));
		client.connect(mqtt.getMqttConnectOption(true, null, null, false));

		// The client that subscribes also publishes, so the broker delivers the message back to
		// it.
		assertTrue(mqtt.subscribeTopic(1, topic, client, callBack));
		assertTrue(mqtt.publishTopic(1, topic, client, message.getBytes(), false, callBack));
		awaitMessage(output, message);

		mqtt.unSubscribeTopic(topic, client);
		mqtt.closeConnection(client);
		assertFalse(client.isConnected());
	}

	@Test
	void v5ClientSubscribesPublishesAndCloses(CapturedOutput output) throws Exception {
		String topic = unique("test/v5");
		String message = unique("hello-v5");
		org.eclipse.paho.mqttv5.client.MqttClient client = mqtt.getMqttV5Client(1, url, unique("v5"));
		client.connect(mqtt.getMqttV5ConnectOption(true, null, null, false));

		assertTrue(mqtt.subscribeTopicV5(1, topic, client, callBack));
		assertTrue(mqtt.publishTopicV5(1, topic, client, message, false, callBack));
		awaitMessage(output, message);

		mqtt.unSubscribeTopicV5(topic, client);
		mqtt.closeConnectionV5(client);
		assertFalse(client.isConnected());
	}

	@Test
	void refusesBadArguments() throws Exception {
		// This client is never connected, so publishing through it is expected to raise
		// ClientNotFoundException.
		MqttClient unconnected = mqtt.getMqttClient(0, url, unique("unconnected"));
		assertThrows(ClientNotFoundException.class,
				() -> mqtt.publishTopic(0, "test/x", unconnected, "x".getBytes(), false, callBack));
		// MQTT QoS runs from 0 to 2; for 3 and for -1 the factories return null instead of a
		// client.
		assertNull(mqtt.getMqttClient(3, url, unique("qos")));
		assertNull(mqtt.getMqttV5Client(-1, url, unique("qos")));

		MqttClient client = mqtt.getMqttClient(0, url, unique("errors"));
		client.connect(mqtt.getMqttConnectOption(true, null, null, false));
		// The finally block closes the connection even when one of the assertions fails.
		try {
			assertThrows(EmptyTopicException.class, () -> mqtt.publishTopic(0, "", client, "x".getBytes(), false, callBack));
			assertThrows(EmptyTopicException.class, () -> mqtt.subscribeTopic(0, "", client, callBack));
			assertThrows(EmptyMessegeException.class, () -> mqtt.publishTopic(0, "test/x", client, new byte[0], false, callBack));
		} finally {
			mqtt.closeConnection(client);
		}
		org.eclipse.paho.mqttv5.client.MqttClient v5 = mqtt.getMqttV5Client(0, url, unique("errors-v5"));
		v5.connect(mqtt.getMqttV5ConnectOption(true, null, null, false));
		try {
			// The v5 publish takes its payload as a String, and an empty one counts as an empty
			// message.
			assertThrows(EmptyMessegeException.class, () -> mqtt.publishTopicV5(0, "test/x", v5, "", false, callBack));
			assertThrows(EmptyTopicException.class, () -> mqtt.publishTopicV5(0, "", v5, "x", false, callBack));
		} finally {
			mqtt.closeConnectionV5(v5);
		}
	}

	@Test
	void nonNumericInflightSettingFallsBackToDefault() throws Exception {
		// A bare instance with a MockEnvironment supplying "abc" for the inflight limit; both
		// option builders fall back to 100, as the v3 max inflight and the v5 receive maximum.
		MqttClientConnection connection = new MqttClientConnection();
		connection.env = new MockEnvironment().withProperty("MQTT_CLIENT_MAX_INFLIGHT_VALUE", "abc");
		assertEquals(100, connection.getMqttConnectOption(true, null, null, false).getMaxInflight());
		assertEquals(100, connection.getMqttV5ConnectOption(true, null, null, false).getReceiveMaximum());
		// The Spring bean, built from the test's own settings, also yields 100.
		assertEquals(100, mqtt.getMqttConnectOption(true, null, null, false).getMaxInflight());
	}
}
