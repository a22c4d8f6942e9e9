/*
 * Copies six keys from a Properties object into the MQTT and gateway attribute objects, without
 * checking or converting them. An absent key becomes null. Parsing and defaults are left to
 * MQTTClientEdge.connect, which reads these objects.
 */
package com.cisco.iot.swp.mqtt.client;

import com.cisco.iot.swp.model.GatewayAttributes;
import com.cisco.iot.swp.model.MQTTAttributes;

import java.util.Properties;

public class ReadMQTTGWAttributesFromProperties implements
		IReadMQTTGWAttributes {

	@Override
	public void readConfiguration(Properties prop, MQTTAttributes mqtt,
			GatewayAttributes gateway) {

		mqtt.setConnectionAttempts(prop
				.getProperty("application.connection.attempts"));
		// This value becomes the keep-alive interval in connect, not a connect timeout.
		mqtt.setConnectionTimeout(prop
				.getProperty("application.connection.timeout"));
		mqtt.setMqttBrokerIp(prop.getProperty("_cisco_mqtt_attributes.mqtt.broker"));
		mqtt.setConnectionRetryIntervalSecs(prop
				.getProperty("application.connection.retry.interval.secs"));

		// required for attaching gateway to cloud connect broker
		gateway.setGatewayId(prop.getProperty("_cisco_mqtt_attributes.gw.id"));
		gateway.setGatewayPassword(prop.getProperty("_cisco_mqtt_attributes.gw.password"));
	}

}
