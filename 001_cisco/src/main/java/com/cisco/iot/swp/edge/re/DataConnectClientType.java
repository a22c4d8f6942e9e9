/*
 * Lists the client kinds the factory can build; only MQTT_SSL_CLIENT is defined.
 */
package com.cisco.iot.swp.edge.re;

public enum DataConnectClientType {
	MQTT_SSL_CLIENT
}
