/*
 * Builds the cloud data connect client for a requested type. MQTT_SSL_CLIENT yields an
 * MQTTClientEdge with a Paho-generated client id, and any other type yields null, which callers
 * must check.
 */
package com.cisco.iot.swp.edge.re;

import com.cisco.iot.swp.edge.mqtt.client.ICloudConnectClient;
import com.cisco.iot.swp.edge.mqtt.client.MQTTClientEdge;
import com.cisco.iot.swp.edge.mqtt.exception.IoTEdgeDcClientException;

import org.eclipse.paho.client.mqttv3.MqttClient;

public class DataConnectClientFactory {

	public static ICloudConnectClient getDataConnectClient(DataConnectClientType dcType) throws IoTEdgeDcClientException {
		// dcType must not be null, because equals is called on it.
		if(dcType.equals(DataConnectClientType.MQTT_SSL_CLIENT))
			return new MQTTClientEdge(MqttClient.generateClientId());
		else 
			return null;
	}
	//private to prevent objects of factory class
	private DataConnectClientFactory() {
	
	}
}
