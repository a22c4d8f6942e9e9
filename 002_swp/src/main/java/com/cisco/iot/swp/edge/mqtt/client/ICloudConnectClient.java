/*
 * Declares the contract for an MQTT client: configure it from Properties, connect, publish text or
 * bytes, manage topic subscriptions, then disconnect or close. Most operations report failure
 * through IoTEdgeDcClientException.
 */
package com.cisco.iot.swp.edge.mqtt.client;

import com.cisco.iot.swp.edge.mqtt.exception.IoTEdgeDcClientException;

import java.util.Properties;

import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;

public interface ICloudConnectClient {

	public void init(Properties props) throws IoTEdgeDcClientException;

	/**
	 * Also takes a Paho extended callback, which can receive connect-complete, connection-lost,
	 * message-arrived and delivery-complete events.
	 */
	public void init(Properties props,MqttCallbackExtended callback) throws IoTEdgeDcClientException;

	public void connect() throws IoTEdgeDcClientException;

	public void publish(String topic, String message)
			throws IoTEdgeDcClientException;

	public void publish(String topic, byte[] message) throws IoTEdgeDcClientException;

	public void subscribe(String topic) throws IoTEdgeDcClientException;

	public void unsubscribe();

	public void unsubscribe(String topic);

	public void disconnect()
			throws IoTEdgeDcClientException;

	public void close()
			throws IoTEdgeDcClientException;

	public boolean isConnected();
}
