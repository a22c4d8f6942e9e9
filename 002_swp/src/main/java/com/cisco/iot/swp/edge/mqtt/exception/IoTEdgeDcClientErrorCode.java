/*
 * Defines the MQTT edge client's error conditions. Each constant keeps one fixed human-readable
 * message, and callers can report both that text and the constant's name.
 */
package com.cisco.iot.swp.edge.mqtt.exception;

/**
 * 
 * Error codes
 * 
 */
public enum IoTEdgeDcClientErrorCode {

	COMMUNICATION_TO_SERVER_FAILED("Error communicating to mqtt broker."),

	MQTT_PERSISTENCE_EXCEPTION("Problem reading or writing persistent data to mqtt interface."),

	SSL_CERTIFICATE_EXCEPTION("Exception raised while ssl certificate validation."),

	ERROR_READING_FROM_CONFIG_FILE("NumberFormatException was raised while reading from config file for."),

	PROPERTIES_FILE_IS_NULL_OR_EMPTY("The properties file is empty."),

	CLIENT_CREATOR_INIT_ERROR("The client creator was not properly initialized."),

	INVALID_CACHE_OBJECT("Gateway configuration cache cannot be null."),

	INVALID_QOS("Not a valid MQTT qos."),

	INVALID_PERSISTENCE_MODE("Not a valid persistence mode (file or memory)."),

	INVALID_PERSISTENCE_LOCATION("Not a valid persistence location ."),

	INVALID_TOPIC_LABEL("Label provided to be appended after topic cannot be null or empty"),

	MESSAGE_ENVELOPE_FAILURE("Failed to construct message envelope"),

	INVALID_CLIENT_ID("Not a valid client id."),

	PAYLOAD_CREATION_FAILED("Error during publish payload creation");

	/**
	 * Set once by the constructor from the constant's declaration and only read afterwards through
	 * getMessage.
	 */
	private String msgStr;

	private IoTEdgeDcClientErrorCode(String msgStr) {
		this.msgStr = msgStr;
	}

	/**
	 * Returns the message string for the given error code.
	 * 
	 * @return - msgStr - error message string
	 */
	public String getMessage() {
		return msgStr;
	}

	/**
	 * Returns the name of the error code.
	 */
	public String getName() {
		// Returns the declared identifier, so INVALID_QOS yields "INVALID_QOS" rather than its
		// message text "Not a valid MQTT qos.".
		return this.name();
	}

}
