/*
 * Holds shared constant values: most are string keys whose text equals the constant's own name,
 * plus two connection-type labels, a default in-flight limit and a disconnect timeout. Members are
 * read statically, since no instance can be made.
 */
package com.galrivio.bip.components.mqtt.client.constant;

public class ApplicationConstants {

	/**
	 * Standard JVM system property name for the temporary directory; the constant holds the
	 * property name, not a path.
	 */
	public static final String TEMP_DIR       = "java.io.tmpdir";
	public static final String JKS_PATH       = "JKS_PATH";
	public static final String JKS_INSTANCE   = "JKS_INSTANCE";
	public static final String SSL_INSTANCE   = "SSL_INSTANCE";
	public static final String JKS_PASS       = "JKS_PASS";
	public static final String JKS_ALIAS      = "JKS_ALIAS";
	public static final String TCP_SERVER_URL = "TCP_SERVER_URL";
	public static final String SSL_SERVER_URL = "SSL_SERVER_URL";
	/**
	 * Short labels, unlike the self-named keys around them.
	 */
	public static final String SSL_CONNECTION_STR         = "SSL";
	public static final String TCP_CONNECTION_STR         = "TCP";
	public static final String HEART_BEAT_TOPIC           = "HEART_BEAT_TOPIC";
	public static final String ENABLE_SSL_CONNECTION      = "ENABLE_SSL_CONNECTION";
	public static final String IS_RETAIN_FLAG             = "IS_RETAIN_FLAG";
	public static final String PUBLISH_HEART_BEAT         = "PUBLISH_HEART_BEAT";
	public static final String TS_PATH                    = "TS_PATH";
	public static final String TS_PASS                    = "TS_PASS";
	public static final String MQTT_CLIENT_MAX_INFLIGHT_VALUE = "MQTT_CLIENT_MAX_INFLIGHT_VALUE";
	/**
	 * Fallback in-flight value of 100, stored as a boxed Integer rather than an int.
	 */
	public static final Integer DEFAULT_MAX_INFLIGHT_VALUE = 100;
    /**
     * Ten as a long; this class does not fix the time unit.
     */
    public static final long DISCONNECT_TIMEOUT = 10l;
	//Private constructor to prevent instantiation
	private ApplicationConstants() {
	}
	
}
