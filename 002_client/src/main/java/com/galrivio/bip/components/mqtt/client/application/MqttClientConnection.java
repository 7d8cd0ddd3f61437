package com.galrivio.bip.components.mqtt.client.application;

import com.galrivio.bip.components.mqtt.client.constant.ApplicationConstants;
import com.galrivio.bip.components.mqtt.client.constant.MessageAction;
import com.galrivio.bip.components.mqtt.client.constant.QualityOfService;
import com.galrivio.bip.components.mqtt.client.exception.ClientNotFoundException;
import com.galrivio.bip.components.mqtt.client.exception.EmptyMessegeException;
import com.galrivio.bip.components.mqtt.client.exception.EmptyTopicException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * <p> MQTT client helper based on Eclipse Paho (v3 and v5 clients) </p>  
 * 
 */

@Component
public class MqttClientConnection {
	/**
	 * Shared by every method; this class keeps no other state besides the injected Environment, so
	 * one instance can serve many clients.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(MqttClientConnection.class);
	
	@Autowired
	Environment env;
	
	/**
	 * <p> publish topic to mqtt server </p>
	 * <p> it will check topic and message(data) is empty or not if it will return exception r else 
	 * publish message to given topic. </p>
	 * @param qos
	 * @param topic
	 * @param client
	 * @param message
	 * @param retain
	 * @param mqttCallback
	 * @return <code>true</code> : publish success, <code>false</code> : 
	 * publish fails
	 * @throws EmptyTopicException
	 * @throws EmptyMessegeException
	 * @throws ClientNotFoundException
	 */
	public boolean publishTopic(final int qos, final String topic,
			final MqttClient client, final byte[] message,
			final boolean retain, final MqttCallback mqttCallback)
			throws EmptyTopicException, EmptyMessegeException, ClientNotFoundException {
		// Only MqttException is turned into a false return; a null or disconnected client, an
		// empty payload or an empty topic still propagate as the declared exceptions.
		try {
			LOG.info("Entering into publishTopic method.. ");
			if (client == null)
				throw new ClientNotFoundException("Client is not found.");
			// Publishing never connects the client, so callers must connect it before calling this
			// method.
			if (!client.isConnected())
				throw new ClientNotFoundException("Client not found please authenticate client first");
			
			LOG.debug("Calling getMqttClient param Action= {} , qos= {} , topic= {}, url={}, clientId={}",
					MessageAction.PUBLISH, qos, topic, client.getServerURI(), client.getClientId());
			// ObjectUtils.isEmpty treats both null and a zero-length array as empty, so an empty
			// payload is rejected rather than sent.
			if (ObjectUtils.isEmpty(message)) {
				LOG.info("Message content cannot be empty.");
				throw new EmptyMessegeException(
						"Message content is empty.");
			}

			// The payload is checked before the topic, so a call with both empty reports the empty
			// message first.
			if (StringUtils.isEmpty(topic)) {
				LOG.info("topic cannot be empty.");
				throw new EmptyTopicException(
						"topic cannot be empty.");
			}

			LOG.info("Publishing the message.");
			publish(topic, qos, message, client, retain, mqttCallback);
			LOG.info("Published the message.");
		} catch (MqttException e) {
			LOG.error(e.getMessage(), e);
			return false;
		} 
		return true;
	}

	/**
	 * <p> publish topic to mqtt server </p>
	 * <p> it will check topic and message(data) is empty or not if it will return exception r else 
	 * publish message to given topic. </p> using mqttv5 client
	 * @param qos
	 * @param topic
	 * @param client
	 * @param message
	 * @param retain
	 * @param mqttCallback
	 * @return <code>true</code> : publish success, <code>false</code> : 
	 * publish fails
	 * @throws EmptyTopicException
	 * @throws EmptyMessegeException
	 * @throws ClientNotFoundException
	 */
	public boolean publishTopicV5(final int qos, final String topic,
			final org.eclipse.paho.mqttv5.client.MqttClient client, final String message,
			final boolean retain, final org.eclipse.paho.mqttv5.client.MqttCallback mqttCallback)
			throws EmptyTopicException, EmptyMessegeException, ClientNotFoundException {
		// Same contract as publishTopic, but for the v5 client and a String payload.
		try {
			LOG.info("Entering into publishTopic method.. ");
			if (client == null)
				throw new ClientNotFoundException("Client is not found.");
			if (!client.isConnected())
				throw new ClientNotFoundException("Client not found please authenticate client first");
			
			LOG.debug("Calling getMqttClient param Action= {} , qos= {} , topic= {}, url={}, clientId={}",
					MessageAction.PUBLISH, qos, topic, client.getServerURI(), client.getClientId());
			if (StringUtils.isEmpty(message)) {
				LOG.info("Message content cannot be empty.");
				throw new EmptyMessegeException(
						"Message content is empty.");
			}

			if (StringUtils.isEmpty(topic)) {
				LOG.info("topic cannot be empty.");
				throw new EmptyTopicException(
						"topic cannot be empty.");
			}

			LOG.info("Publishing the message.");
			// getBytes() with no argument uses the platform default charset, so non-ASCII text may
			// encode differently across hosts.
			publishV5(topic, qos, message.getBytes(), client, retain, mqttCallback);
			LOG.info("Published the message.");
		} catch (org.eclipse.paho.mqttv5.common.MqttException e) {
			LOG.error(e.getMessage(), e);
			return false;
		} 
		return true;
	}

	/**
	 * <p> it take all parameters for mqtt client subscribe for corresponding topic </p>
	 * <p> using mqtt v3 client</p>
	 * @param qos
	 * @param topic
	 * @param client
	 * @param mqttCallback
	 * @return <code>true</code> : subscribe success; failures are thrown
	 * @throws EmptyTopicException
	 * @throws ClientNotFoundException
	 * @throws MqttException
	 */
	public boolean subscribeTopic(final int qos, final String topic,
			final MqttClient client, final MqttCallback mqttCallback)
			throws EmptyTopicException, ClientNotFoundException, MqttException {
		LOG.info("Entering into subscribeTopic method.. ");
		if (client == null)
			throw new ClientNotFoundException("Client is not found.");

		// Unlike publishTopic, the client is not checked for a connection here; an unconnected
		// client fails inside Paho with an MqttException that is thrown, not returned as false.
		if (StringUtils.isEmpty(topic)) {
			LOG.info("topic cannot be empty.");
			throw new EmptyTopicException("topic cannot be empty.");
		}

		LOG.debug("Calling getMqttClient param Action= {} , qos= {} , topic= {}, url={}, clientId={}",
				MessageAction.SUBSCRIBE, qos, topic, client.getServerURI(), client.getClientId());
		LOG.info("Subscribing the message.");
		subscribe(topic, qos, client, mqttCallback);
		LOG.info("Subscribed the message.");
		return true;
	}

	/**
	 * <p> it take all parameters for mqtt client subscribe for corresponding topic </p>
	 * @param qos
	 * @param topic
	 * @param client
	 * @param mqttCallback
	 * @return <code>true</code> : subscribe success; failures are thrown
	 * @throws EmptyTopicException
	 * @throws ClientNotFoundException
	 * @throws org.eclipse.paho.mqttv5.common.MqttException
	 */
	public boolean subscribeTopicV5(final int qos, final String topic,
			final org.eclipse.paho.mqttv5.client.MqttClient client, final org.eclipse.paho.mqttv5.client.MqttCallback mqttCallback)
			throws EmptyTopicException, ClientNotFoundException, org.eclipse.paho.mqttv5.common.MqttException {
		LOG.info("Entering into subscribeTopic method.. ");
		if (client == null)
			throw new ClientNotFoundException("Client is not found.");

		if (StringUtils.isEmpty(topic)) {
			LOG.info("topic cannot be empty.");
			throw new EmptyTopicException("topic cannot be empty.");
		}

		LOG.debug("Calling getMqttClient param Action= {} , qos= {} , topic= {}, url={}, clientId={}",
				MessageAction.SUBSCRIBE, qos, topic, client.getServerURI(), client.getClientId());
		LOG.info("Subscribing the message.");
		subscribeV5(topic, qos, client, mqttCallback);
		LOG.info("Subscribed the message.");
		return true;
	}

	/**
	 * Util Method For Getting MqttConnectOptions paho
	 * @param cleanSession
	 * @param userName
	 * @param password
	 * @param ssl
	 * @return
	 * @throws UnrecoverableKeyException
	 * @throws KeyManagementException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	public MqttConnectOptions getMqttConnectOption(boolean cleanSession, String userName, String password, boolean ssl)
			throws UnrecoverableKeyException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException {
		MqttConnectOptions conOpt = new MqttConnectOptions();
		conOpt.setCleanSession(cleanSession);
		conOpt.setMaxInflight(getMaxInflight());

		// The SSL branch only sets JVM-wide javax.net.ssl system properties and adds no socket
		// factory to the options, so the setting affects every TLS connection in the process.
		// System.setProperty rejects a null value, so a missing JKS_PATH, JKS_PASS, TS_PATH or
		// TS_PASS property fails here.
		if (ssl) {
			LOG.info("SSL connection is required...");
			System.setProperty("javax.net.ssl.keyStore", this.env.getProperty(ApplicationConstants.JKS_PATH));
			System.setProperty("javax.net.ssl.keyStorePassword", this.env.getProperty(ApplicationConstants.JKS_PASS));
			System.setProperty("javax.net.ssl.trustStore", this.env.getProperty(ApplicationConstants.TS_PATH));
			System.setProperty("javax.net.ssl.trustStorePassword", this.env.getProperty(ApplicationConstants.TS_PASS));
		}

		// A blank or null password is skipped, and so is a blank or null user name, so either can
		// be set without the other.
		if (password != null && !password.isBlank())
			conOpt.setPassword(password.toCharArray());
		if (userName != null && !userName.isBlank())
			conOpt.setUserName(userName);
		return conOpt;
	}

	/**
	 * Util Method For Getting MqttConnectOptions paho v5
	 * @param cleanSession
	 * @param userName
	 * @param password
	 * @param ssl
	 * @return
	 * @throws UnrecoverableKeyException
	 * @throws KeyManagementException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	public MqttConnectionOptions getMqttV5ConnectOption(boolean cleanSession, String userName, String password, boolean ssl)
			throws UnrecoverableKeyException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException {
		// In v5, clean start replaces v3 clean session, and the inflight limit is applied as the
		// receive maximum.
		MqttConnectionOptions conOpt = new MqttConnectionOptions();
		conOpt.setCleanStart(cleanSession);
		conOpt.setReceiveMaximum(getMaxInflight());

		if (ssl) {
			LOG.info("SSL connection is required...");
			System.setProperty("javax.net.ssl.keyStore", this.env.getProperty(ApplicationConstants.JKS_PATH));
			System.setProperty("javax.net.ssl.keyStorePassword", this.env.getProperty(ApplicationConstants.JKS_PASS));
			System.setProperty("javax.net.ssl.trustStore", this.env.getProperty(ApplicationConstants.TS_PATH));
			System.setProperty("javax.net.ssl.trustStorePassword", this.env.getProperty(ApplicationConstants.TS_PASS));
		}

		// This getBytes() uses the platform default charset, whereas the timeout overload below
		// encodes as UTF-8.
		if (password != null && !password.isBlank())
			conOpt.setPassword(password.getBytes());

		if (userName != null && !userName.isBlank())
			conOpt.setUserName(userName);
		return conOpt;
	}

	/** MQTT Client connection Option with connection timeout and keep-alive interval */
	public MqttConnectOptions getMqttConnectOption(boolean cleanSession, String userName, String password,
			String timeout, String keepAliveInterval) throws UnrecoverableKeyException, KeyManagementException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		MqttConnectOptions conOpt = new MqttConnectOptions();
		
		conOpt.setCleanSession(cleanSession);
		conOpt.setMaxInflight(getMaxInflight());
		// Integer.parseInt throws NumberFormatException for a null or non-numeric timeout or
		// keep-alive string; the values are passed to Paho as seconds.
		conOpt.setConnectionTimeout(Integer.parseInt(timeout));
		conOpt.setKeepAliveInterval(Integer.parseInt(keepAliveInterval));
		
		// Credentials are set only when both the user name and the password are non-blank; if one
		// is missing, neither is sent.
		if ((userName != null && !userName.isBlank()) && (password != null && !password.isBlank())) {
			conOpt.setUserName(userName);
			conOpt.setPassword(password.toCharArray());
		}
		return conOpt;
	}

	/** MQTT v5 Client connection Option with connection timeout and keep-alive interval */
	public MqttConnectionOptions getMqttV5ConnectOption(boolean cleanSession, String userName, String password,
			String timeout, String keepAliveInterval) throws UnrecoverableKeyException, KeyManagementException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		MqttConnectionOptions conOpt = new MqttConnectionOptions();
		
		conOpt.setCleanStart(cleanSession);
		conOpt.setReceiveMaximum(getMaxInflight());
		conOpt.setConnectionTimeout(Integer.parseInt(timeout));
		conOpt.setKeepAliveInterval(Integer.parseInt(keepAliveInterval));
		
		if ((userName != null && !userName.isBlank()) && (password != null && !password.isBlank())) {
			conOpt.setUserName(userName);
			conOpt.setPassword(password.getBytes(StandardCharsets.UTF_8));
		}
		return conOpt;
	}
	
	/**
	 * Util method for getting Mqtt Client Object
	 * @param qos
	 * @param url
	 * @param clientId
	 * @return
	 * @throws ClientNotFoundException
	 * @throws MqttException
	 */
	public MqttClient getMqttClient(int qos, String url, String clientId)
			throws ClientNotFoundException, MqttException {
		// File persistence goes to java.io.tmpdir, and Paho keys it by client id and server, so
		// two clients with the same id and URL share stored state.
		String tmpDir = System.getProperty(ApplicationConstants.TEMP_DIR);
		MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(tmpDir);
		// The QoS must lie in the range ZERO..TWO. A QoS outside it returns null, not an
		// exception, so callers must check the result for null.
		if (qos >= QualityOfService.ZERO.getValue() && qos <= QualityOfService.TWO.getValue()) {
			if (StringUtils.isEmpty(clientId)) {
				LOG.info("Client Id can not be empty.");
				throw new ClientNotFoundException("Client Id can not be empty.");
			}

			if (StringUtils.isEmpty(url)) {
				LOG.info("URL can not be empty.");
				throw new ClientNotFoundException("URL can not be empty.");
			}
			LOG.info("Creating client with url = {} , clientid = {}", url, clientId);
			// Creating the client does not connect it; a later connect is required before
			// publishTopic will accept it.
			return new MqttClient(url, clientId, dataStore);
		}
		LOG.debug("Invalid QoS: {} ", qos);
		return null;
	}

	/**
	 * Util method for getting Mqtt Client Object
	 * @param qos
	 * @param url
	 * @param clientId
	 * @return
	 * @throws ClientNotFoundException
	 * @throws org.eclipse.paho.mqttv5.common.MqttException
	 */
	public org.eclipse.paho.mqttv5.client.MqttClient getMqttV5Client(int qos, String url, String clientId)
			throws ClientNotFoundException, org.eclipse.paho.mqttv5.common.MqttException {
		String tmpDir = System.getProperty(ApplicationConstants.TEMP_DIR);
		org.eclipse.paho.mqttv5.client.persist.MqttDefaultFilePersistence dataStore = new org.eclipse.paho.mqttv5.client.persist.MqttDefaultFilePersistence(tmpDir);
		// Same range check and null return for an invalid QoS as in getMqttClient.
		if (qos >= QualityOfService.ZERO.getValue() && qos <= QualityOfService.TWO.getValue()) {
			if (StringUtils.isEmpty(clientId)) {
				LOG.info("Client Id can not be empty.");
				throw new ClientNotFoundException("Client Id can not be empty.");
			}

			if (StringUtils.isEmpty(url)) {
				LOG.info("URL can not be empty.");
				throw new ClientNotFoundException("URL can not be empty.");
			}
			LOG.info("Creating client with url = {} , clientid = {}", url, clientId);
			return new org.eclipse.paho.mqttv5.client.MqttClient(url, clientId, dataStore);
		}
		LOG.debug("Invalid QoS: {} ", qos);
		return null;
	}

	/**
	 * <p> publish message to mqtt server on given topic </p>
	 * @param topicName
	 * @param qos
	 * @param payload
	 * @param client
	 * @param isRetain
	 * @param mqttCallback
	 * @throws MqttException
	 */
	public void publish(String topicName, int qos, byte[] payload, MqttClient client, boolean isRetain,
			MqttCallback mqttCallback) throws MqttException {

		LOG.debug("Connecting to {}  with client ID {}", client.getServerURI(), client.getClientId());
		// This branch only logs; the method never connects, and the "Connected" message appears
		// when the client is actually not connected.
		if (!(client.isConnected())) {
			LOG.info("Connected");
		} else
			LOG.info("Already Connected");
		long time = System.currentTimeMillis();
		LOG.debug("Publishing at: {}  to topic \" {} \" qos {}", time, topicName, qos);

		// Create and configure a message
		client.setCallback(mqttCallback);
		MqttMessage mqttMessage = new MqttMessage(payload);
		mqttMessage.setRetained(isRetain);
		mqttMessage.setQos(qos);

		try {
			client.publish(topicName, mqttMessage);
			LOG.debug("Published topic \" {} \" ", topicName);
		} catch (MqttException ex) {
			LOG.error("Exception while publishing message: {}", ex.getMessage());
			// Wrapping the exception replaces its reason code with the wrapped exception's, and
			// the original stays as the cause.
			throw new MqttException(ex);
		}
	}

	/**
	 * <p> publish message to mqtt server on given topic </p>
	 * <p> using mqttv5 client</p>
	 * @param topicName
	 * @param qos
	 * @param payload
	 * @param client
	 * @param isRetain
	 * @param mqttCallback
	 * @throws org.eclipse.paho.mqttv5.common.MqttException
	 */
	public void publishV5(String topicName, int qos, byte[] payload, org.eclipse.paho.mqttv5.client.MqttClient client, 
			boolean isRetain, org.eclipse.paho.mqttv5.client.MqttCallback mqttCallback) 
					throws org.eclipse.paho.mqttv5.common.MqttException {
		LOG.debug("Connecting to {}  with client ID {}", client.getServerURI(), client.getClientId());
		if (!(client.isConnected())) {
			LOG.info("Connected");
		} else
			LOG.info("Already Connected");
		long time = System.currentTimeMillis();
		LOG.debug("Publishing at: {}  to topic \" {} \" qos {}", time, topicName, qos);

		// Create and configure a message
		client.setCallback(mqttCallback);
		org.eclipse.paho.mqttv5.common.MqttMessage mqttMessage = new org.eclipse.paho.mqttv5.common.MqttMessage(payload);
		mqttMessage.setRetained(isRetain);
		mqttMessage.setQos(qos);
		
		try {
			client.publish(topicName, mqttMessage);
			LOG.debug("Published topic \" {} \" ", topicName);
		} catch (org.eclipse.paho.mqttv5.common.MqttException ex) {
			LOG.error("Exception while publishing message: {}", ex.getMessage());
			throw new org.eclipse.paho.mqttv5.common.MqttException(ex);
		}
	}

	/**
	 * <p> it will subscribe to corresponding client on given topic. </p>
	 * <p> using mqttv5</p>
	 * @param topicName
	 * @param qos
	 * @param client
	 * @param mqttCallback
	 * @throws org.eclipse.paho.mqttv5.common.MqttException
	 */
	public void subscribeV5(String topicName, int qos, org.eclipse.paho.mqttv5.client.MqttClient client,
			org.eclipse.paho.mqttv5.client.MqttCallback mqttCallback) throws org.eclipse.paho.mqttv5.common.MqttException {

		LOG.debug("Connected to {}  with client ID {} ", client.getServerURI(), client.getClientId());
		LOG.debug("Subscribing to topic \"{} \" qos {}", topicName, qos);
		
		// Set before subscribing so that messages arriving right after the subscription is
		// acknowledged reach this callback.
		client.setCallback(mqttCallback);	
		client.subscribe(topicName, qos);
		LOG.debug("Subscribed to topic \"{} \" ", topicName);
		
	}

	/**
	 * <p> it will subscribe to corresponding client on given topic. </p>
	 * @param topicName
	 * @param qos
	 * @param client
	 * @param mqttCallback
	 * @throws MqttException
	 */
	public void subscribe(String topicName, int qos, MqttClient client, MqttCallback mqttCallback)
			throws MqttException {

		LOG.debug("Connected to {}  with client ID {} ", client.getServerURI(), client.getClientId());
		LOG.debug("Subscribing to topic \"{} \" qos {}", topicName, qos);
		// Set before subscribe so that early deliveries are not missed.
		client.setCallback(mqttCallback);

		client.subscribe(topicName, qos);
		LOG.debug("Subscribed to topic \"{} \" ", topicName);
	}

	/**
	 * <p> unsubscribe to corresponding topic of given client. </p>
	 * @param topic
	 * @param client
	 * @throws MqttException 
	 * @throws EmptyTopicException 
	 * @throws ClientNotFoundException 
	 */
	public void unSubscribeTopic(final String topic, final MqttClient client) 
			throws MqttException, EmptyTopicException, ClientNotFoundException {
		if (client == null)
			throw new ClientNotFoundException("Client is not found.");

		if (StringUtils.isEmpty(topic)) {
			LOG.info("Topic can not be empty.");
			throw new EmptyTopicException("Topic cannot be empty.");
		}

		LOG.debug("Connected with client ID {} ", client.getClientId());
		LOG.debug("Un Subscribing to topic \"{}", topic);
		// A comma-separated string unsubscribes from several topics at once; for example,
		// "a/b,c/d" becomes two filters. Spaces are kept, so "a, b" yields the filter " b".
		client.unsubscribe(topic.split(","));
		LOG.debug("un subscribed to topic \"{} \" ", topic);
	}

	/**
	 * <p> unsubscribe to corresponding topic of given client. </p>
	 * <p> using mqttv5 </p>
	 * @param topic
	 * @param client
	 * @throws EmptyTopicException 
	 * @throws ClientNotFoundException 
	 * @throws org.eclipse.paho.mqttv5.common.MqttException 
	 */
	public void unSubscribeTopicV5(final String topic, final org.eclipse.paho.mqttv5.client.MqttClient client) 
			throws org.eclipse.paho.mqttv5.common.MqttException, EmptyTopicException, ClientNotFoundException {
		if (client == null)
			throw new ClientNotFoundException("Client is not found.");

		if (StringUtils.isEmpty(topic)) {
			LOG.info("Topic can not be empty.");
			throw new EmptyTopicException("Topic cannot be empty.");
		}

		LOG.debug("Connected with client ID {} ", client.getClientId());
		LOG.debug("Un Subscribing to topic \"{}", topic);
		// Same comma splitting as the v3 method.
		client.unsubscribe(topic.split(","));
		LOG.debug("un subscribed to topic \"{} \" ", topic);
	}
	
	/**
	 * <p> close connection for mqtt server for paricular client </p>
	 * @param client
	 * @throws ClientNotFoundException 
	 * @throws MqttException 
	 */
	public void closeConnection(MqttClient client) 
			throws ClientNotFoundException, MqttException {
		LOG.debug("closing connection");
		// Waits up to 10 ms for quiesce before forcing the disconnect. A null client throws
		// NullPointerException here.
		client.disconnectForcibly(ApplicationConstants.DISCONNECT_TIMEOUT);
		LOG.debug("closed connection");
	}

	/**
	 * <p> close connection for mqtt server for paricular client </p>
	 * <p> using mqttv5 </p>
	 * @param client
	 * @throws ClientNotFoundException 
	 * @throws org.eclipse.paho.mqttv5.common.MqttException 
	 */
	public void closeConnectionV5(org.eclipse.paho.mqttv5.client.MqttClient client) 
			throws ClientNotFoundException, org.eclipse.paho.mqttv5.common.MqttException {
		LOG.debug("closing connection");
		// Same 10 ms quiesce as the v3 close.
		client.disconnectForcibly(ApplicationConstants.DISCONNECT_TIMEOUT);
		LOG.debug("closed connection");
	}
	
	/**
	 * Helper Method to get maxInflight value based on property MQTT_CLIENT_MAX_INFLIGHT_VALUE.
	 * @return
	 */
	private Integer getMaxInflight() {
		String inflightValue = this.env.getProperty(ApplicationConstants.MQTT_CLIENT_MAX_INFLIGHT_VALUE);
		// Both a missing value and a non-integer value fall back to DEFAULT_MAX_INFLIGHT_VALUE.
		// Zero or negative numbers are passed on unchecked.
		if(!StringUtils.isEmpty(inflightValue)) {
			try {
				return Integer.parseInt(inflightValue);
			} catch(NumberFormatException ex) {
				LOG.error("MQTT_CLIENT_MAX_INFLIGHT_VALUE value not in Integer. Using default value {}",ApplicationConstants.DEFAULT_MAX_INFLIGHT_VALUE);
			}
		} else {
			LOG.error("MQTT_CLIENT_MAX_INFLIGHT_VALUE property is not define. Using default value {}",ApplicationConstants.DEFAULT_MAX_INFLIGHT_VALUE);
		}
		return ApplicationConstants.DEFAULT_MAX_INFLIGHT_VALUE;
	}

	
}
