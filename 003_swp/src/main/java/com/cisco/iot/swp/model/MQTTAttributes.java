/*
 * Holds the MQTT connection settings as raw strings, exactly as the configuration reader set them.
 * MQTTClientEdge.connect later parses the attempts, timeout and retry interval into numbers.
 */
package com.cisco.iot.swp.model;

public class MQTTAttributes {
	      
    private String mqttBrokerIp;
    private String connectionTimeout;
    private String connectionAttempts;
    private String connectionRetryIntervalSecs;
    
    public String getMqttBrokerIp() {
		return mqttBrokerIp;
	}

	public void setMqttBrokerIp(String mqttBrokerIp) {
		this.mqttBrokerIp = mqttBrokerIp;
	}

    public String getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(String connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public String getConnectionAttempts() {
		return connectionAttempts;
	}

	public void setConnectionAttempts(String connectionAttempts) {
		this.connectionAttempts = connectionAttempts;
	}

	public void setConnectionRetryIntervalSecs(String retryIntervalSecs) {
		connectionRetryIntervalSecs = retryIntervalSecs;
	}

	public String getConnectionRetryIntervalSecs() {
		return connectionRetryIntervalSecs;
	}

	@Override
	public String toString() {
		// Joins broker, timeout and attempts with colons and leaves out the retry interval. For
		// example, broker host:8883, timeout 120 and attempts 3 give host:8883:120:3, which
		// connect puts into its failure exception.
		return this.mqttBrokerIp + ":" + this.connectionTimeout + ":" + this.connectionAttempts;
	}
    
    
}
