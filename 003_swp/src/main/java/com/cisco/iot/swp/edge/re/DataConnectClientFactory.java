/*
 * Maps a client type to a new client instance: only MQTT_SSL_CLIENT yields one, and every other
 * type yields null.
 */
package com.cisco.iot.swp.edge.re;

import com.cisco.iot.swp.mqtt.client.ICloudConnectClient;
import com.cisco.iot.swp.mqtt.client.MQTTClientEdge;

public class DataConnectClientFactory {
	private DataConnectClientFactory() {
    }
	public static ICloudConnectClient getDataConnectClient(DataConnectClientType dcType) {
        if (dcType.equals(DataConnectClientType.MQTT_SSL_CLIENT))
            return new MQTTClientEdge();
        else
            return null;
    }
}
