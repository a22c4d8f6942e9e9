/*
 * Defines the life of a cloud messaging client: init with properties and an optional callback,
 * then connect, then publish and subscribe, and finally disconnect and close. Failures reach the
 * caller as IoTEdgeDcClientException.
 */
package com.cisco.iot.swp.mqtt.client;

import com.cisco.iot.swp.edge.mqtt.exception.IoTEdgeDcClientException;

import java.util.Properties;

import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;

public interface ICloudConnectClient {
	
	public void init(Properties props);
	public void init(Properties props, MqttCallbackExtended callback);
	public void connect() throws IoTEdgeDcClientException;
    public void publish(String topic, String payload) throws IoTEdgeDcClientException;
    public void publish(String topic, byte[] payload) throws IoTEdgeDcClientException;
    public void subscribe(String topic) throws IoTEdgeDcClientException;
	public void disconnect()throws IoTEdgeDcClientException;
	public void close() throws IoTEdgeDcClientException;
}
