package com.cisco.iot.swp.device.sdk.common.model.config;

/**
 * Wrapper class to hold the MQTT attributes from the device configuration
 */
public class MQTTAttributes {
    /**
     * Every value, numeric ones included, is held as a string, and callers parse them. Nothing is
     * validated or defaulted here, so unset fields stay null.
     */
    private String mqttBrokerIp;
    private String mqttBrokerIpWebSocket;
    private String connectionTimeout;
    private String connectionAttempts;
    private String connectionRetryIntervalSecs;
    private String connectionMode;
    
    public String getConnectionMode() {
		return connectionMode;
	}

	public void setConnectionMode(String connectionMode) {
		this.connectionMode = connectionMode;
	}

	/** Gets the ip address of the MQTT broker
     * @return - the ip address of the MQTT broker
     */
    public String getMqttBrokerIp() {
        return mqttBrokerIp;
    }

    public String getMqttBrokerIpWebSocket() {
		return mqttBrokerIpWebSocket;
	}

	public void setMqttBrokerIpWebSocket(String mqttBrokerIpWebSocket) {
		this.mqttBrokerIpWebSocket = mqttBrokerIpWebSocket;
	}

	/** Sets the IP address of the MQTT broker 
     * @param mqttBrokerIp - the ip address of the MQTT broker 
     */
    public void setMqttBrokerIp(String mqttBrokerIp) {
        this.mqttBrokerIp = mqttBrokerIp;
    }

    /** Get the connection timeout
     * @return connection timeout
     */
    public String getConnectionTimeout() {
        return connectionTimeout;
    }

    /** Sets the connection timeout
     * @param connectionTimeout - the connection timeout
     */
    public void setConnectionTimeout(String connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /** Gets the number of connection attempts
     * @return number of connection attempts
     */
    public String getConnectionAttempts() {
        return connectionAttempts;
    }

    /** Sets the number of connection attempts
     * @param connectionAttempts - the number of connection attempts
     */
    public void setConnectionAttempts(String connectionAttempts) {
        this.connectionAttempts = connectionAttempts;
    }
    
    /** Sets the MQTT connection retry interval
     *  @param retryIntervalSecs the mqtt connection retry interval in seconds
     */
    public void setConnectionRetryIntervalSecs(String retryIntervalSecs) {
        // Seconds as text, e.g. "5"; no unit conversion is applied.
        this.connectionRetryIntervalSecs = retryIntervalSecs;
    }

    /** Gets the mqtt connection retry interval in seconds
     *  @return the mqtt connection retry interval in seconds
     */
    public String getConnectionRetryIntervalSecs() {
        return connectionRetryIntervalSecs;
    }
    
    /** Returns the MQTT attributes separated by colons
     */
    @Override
    public String toString() {
        // Covers only broker ip, connection timeout, attempts and connection mode; the WebSocket
        // address and retry interval are not part of the string. Null fields print as "null".
        return  mqttBrokerIp + ":" 
              + connectionTimeout + ":" 
              + connectionAttempts + ":" 
              + connectionMode;
    }

}
