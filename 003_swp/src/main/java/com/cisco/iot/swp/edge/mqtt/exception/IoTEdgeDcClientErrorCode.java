/*
 * Error codes for the data connect client, each pairing its constant with a fixed message text
 * that getMessage returns.
 */
package com.cisco.iot.swp.edge.mqtt.exception;

public enum IoTEdgeDcClientErrorCode {

	COMMUNICATION_TO_SERVER_FAILED("Error communicating to mqtt broker"),
	MQTT_PERSISTENCE_EXCEPTION("Problem reading or writing persistent data to mqtt interface."),
	SSL_CERTIFICATE_EXCEPTION("Exception raised while ssl certificate validation"),
	ERROR_READING_FROM_CONFIG_FILE("NumberFormatException was raised while reading from config file for");

	private String msgStr;

	IoTEdgeDcClientErrorCode(String msgStr) {
		this.msgStr = msgStr;
	}

	public String getMessage() {
		return msgStr;
	}

	/**
	 * Returns the same value as name(), the declared constant name.
	 */
	public String getName() {
		return this.name();
	}
}
