package com.cisco.iot.swp.edge.mqtt.client;

import com.cisco.iot.swp.device.sdk.common.model.config.GatewayAttributes;
import com.cisco.iot.swp.device.sdk.common.model.config.MQTTAttributes;
import com.cisco.iot.swp.edge.mqtt.exception.IoTEdgeDcClientException;

import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;

/**
 * create a mqtt client instance
 */
public interface ICreateMQTTClient {
	/**
	 * Create a MqttClient instance
	 * @param gateway
	 * @param mqtt
	 * @param callBack
	 * @param persistence
	 * @param deviceId
	 * @return the created client
	 * @throws IoTEdgeDcClientException
	 */
    MqttClient getMQTTClient(GatewayAttributes gateway, MQTTAttributes mqtt, MqttCallbackExtended callBack,
			MqttClientPersistence persistence, String deviceId) throws IoTEdgeDcClientException;
}
