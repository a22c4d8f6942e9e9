package com.cisco.iot.swp.edge.re;

import com.cisco.iot.swp.edge.mqtt.client.ICloudConnectClient;
import com.cisco.iot.swp.edge.mqtt.client.MQTTClientEdge;

public class DataConnectClientFactory {

	/**
	 * Only MQTT_SSL_CLIENT yields a client; any other type gets null, and a null dcType throws
	 * NullPointerException.
	 */
	public static ICloudConnectClient getDataConnectClient(DataConnectClientType dcType) {
		if(dcType.equals(DataConnectClientType.MQTT_SSL_CLIENT))
			return new MQTTClientEdge();
		else 
			return null;
	}
	//private to prevent objects of factory class
	private DataConnectClientFactory() {
	
	}
}
