/*
 * Holds the MQTT connection settings read from configuration as a mutable bean. Each field has a
 * plain getter and setter with no checks, so whatever a setter receives, null included, is what
 * the getter returns. Broker addresses and connection values are kept as raw strings for callers
 * to parse. Quality of service, request timeout and in-flight limit are ints with defaults in
 * their initializers. toString joins every field into one colon-separated line for logs.
 */
package com.cisco.iot.swp.device.sdk.common.model.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQTTAttributes {
	
	private static Logger LOG = LoggerFactory.getLogger(MQTTAttributes.class);

	private String mqttBrokerIp;
	private String mqttBrokerIpWebSocket;
	/**
	 * These three connection values are stored exactly as configured, for example "30" rather than
	 * 30. Nothing here checks that they are numeric, so a bad value only fails where a caller
	 * converts it.
	 */
	private String connectionTimeout;
	private String connectionAttempts;
	private String connectionRetryIntervalSecs;
	private String connectionMode;
	
	/**
	 * These defaults stand until a setter runs: qos 0, no persistence mode or location (null), a
	 * 1000 ms request timeout, and at most 40 messages in flight.
	 */
	private int qos = 0;
	private String persistenceMode = null;
	private String persistenceLocation = null;
	private int requestTimeoutMs = 1000;
	private int maxMessagesInFlight = 40;

	public String getConnectionMode() {
		return connectionMode;
	}

	public void setConnectionMode(String connectionMode) {
		this.connectionMode = connectionMode;
	}
	
	/**
	 * @return the mqttBrokerIp that is configured
	 */
	public String getMqttBrokerIp() {
		return mqttBrokerIp;
	}
	
	/**
	 * @return the mqttBrokerIpWebSocket
	 */
	public String getMqttBrokerIpWebSocket() {
		return mqttBrokerIpWebSocket;
	}
	/**
	 * @param mqttBrokerIpWebSocket
	 *            the mqttBrokerIpWebSocket to set
	 */
	public void setMqttBrokerIpWebSocket(String mqttBrokerIpWebSocket) {
		this.mqttBrokerIpWebSocket = mqttBrokerIpWebSocket;
	}

	/**
	 * @param mqttBrokerIp
	 *            the mqttBrokerIp to set
	 */
	public void setMqttBrokerIp(String mqttBrokerIp) {
		this.mqttBrokerIp = mqttBrokerIp;
	}

	/**
	 * @return the connectionTimeout that is configured
	 */
	public String getConnectionTimeout() {
		return connectionTimeout;
	}

	/**
	 * @param connectionTimeout
	 *            the connectionTimeout to set
	 */
	public void setConnectionTimeout(String connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * @return the connectionAttempts that is configured
	 */
	public String getConnectionAttempts() {
		return connectionAttempts;
	}

	/**
	 * @param connectionAttempts
	 *            the connectionAttempts to set
	 */
	public void setConnectionAttempts(String connectionAttempts) {
		this.connectionAttempts = connectionAttempts;
	}
	
	/**
	 * @param retryIntervalSecs
	 *            the connect retry interval in seconds to set
	 */
	public void setConnectionRetryIntervalSecs(String retryIntervalSecs) {
		this.connectionRetryIntervalSecs = retryIntervalSecs;
	}
	
	public String getConnectionRetryIntervalSecs() {
		return connectionRetryIntervalSecs;
	}

	/**
	 * MQTT attribute config setters and getters
	 */
	public int getQos() {
		return qos;
	}

	public void setQos(int qos) {
		this.qos = qos;
	}

	public String getPersistenceMode() {
		return persistenceMode;
	}

	public void setPersistenceMode(String persistenceMode) {
		this.persistenceMode = persistenceMode;
	}

	public String getPersistenceLocation() {
		return persistenceLocation;
	}

	public void setPersistenceLocation(String persistenceLocation) {
		this.persistenceLocation = persistenceLocation;
	}

	public int getRequestTimeoutMs() {
		return requestTimeoutMs;
	}

	public void setRequestTimeoutMs(int requestTimeoutMs) {
		this.requestTimeoutMs = requestTimeoutMs;
	}
	
	public int getMaxMessagesInFlight() {
		return maxMessagesInFlight;
	}

	public void setMaxMessagesInFlight(int maxMessagesInFlight) {
		this.maxMessagesInFlight = maxMessagesInFlight;
	}

	@Override
	public String toString() {
		// The text is built by hand, not as JSON. Fields appear in a fixed order as "name value"
		// pairs split by colons, for example "mqttBrokerIp null:mqttBrokerIpWebSocket null:...:qos
		// 0", and a null field prints as the word null. Since a value may itself contain colons,
		// the text is for reading, not parsing.
		return 	"mqttBrokerIp "+ mqttBrokerIp + ":mqttBrokerIpWebSocket " + mqttBrokerIpWebSocket + ":connectionTimeout " + connectionTimeout +
				":connectionAttempts "	+ connectionAttempts + ":connectionRetryIntervalSecs " + connectionRetryIntervalSecs +
				":connectionMode "+ connectionMode + ":qos "+ qos + ":persistenceMode " + persistenceMode + ":persistenceLocation " + persistenceLocation
				+ ":requestTimeoutMs "+ requestTimeoutMs + ":maxMessagesInFlight " + maxMessagesInFlight;
	}
}
