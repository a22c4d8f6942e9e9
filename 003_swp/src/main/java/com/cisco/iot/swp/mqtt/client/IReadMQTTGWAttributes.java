/*
 * Defines a reader that fills MQTT and gateway attribute objects, supplied by the caller, from a
 * Properties source.
 */
package com.cisco.iot.swp.mqtt.client;

import com.cisco.iot.swp.model.GatewayAttributes;
import com.cisco.iot.swp.model.MQTTAttributes;

import java.util.Properties;

public interface IReadMQTTGWAttributes {
	void readConfiguration(Properties prop, MQTTAttributes mqtt,
			GatewayAttributes gateway);
}
