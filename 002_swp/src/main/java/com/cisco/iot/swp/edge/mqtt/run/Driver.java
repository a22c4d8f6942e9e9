/*
 * Runs a standalone MQTT edge client that connects, subscribes to two gateway topics and then
 * publishes a fixed JSON payload forever. main first fills the shared static configProps in
 * initProps. initDCClient then builds, initialises and connects the client and blocks until it
 * reports being connected. ConfigHelper reads the same properties to supply the topics. Incoming
 * messages and connection events only reach the logging callback built in initDCClient.
 */
package com.cisco.iot.swp.edge.mqtt.run;

import com.cisco.iot.swp.device.sdk.common.exception.IoTDeviceSDKCommonException;
import com.cisco.iot.swp.device.sdk.common.model.config.GatewayAttributes;
import com.cisco.iot.swp.device.sdk.common.utils.ConfigHelper;
import com.cisco.iot.swp.edge.mqtt.client.ICloudConnectClient;
import com.cisco.iot.swp.edge.mqtt.client.MQTTClientEdge;
import com.cisco.iot.swp.edge.mqtt.custom.CustomSSLMqttClient;
import com.cisco.iot.swp.edge.mqtt.exception.IoTEdgeDcClientException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Properties;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Test driver that connects an mqtt client and publishes sample messages.
 *
 */
public class Driver {

	private static Logger logger = LoggerFactory.getLogger(Driver.class);
	private static Properties configProps = new Properties();
	private ICloudConnectClient dcClient;
	private static CustomSSLMqttClient customMqttClient;
	private static boolean checkCustomClient = false;
	private static Gson gson = new GsonBuilder().serializeNulls().create();
	private static final String MESSAGE = "{\"temp\":100}";
	
	/**
	 * initProps must run before initDCClient and before ConfigHelper is called, because both read
	 * the static configProps it fills.
	 */
	public static void main(String[] args) throws IoTEdgeDcClientException, IoTDeviceSDKCommonException {
		Driver d = new Driver();
		d.initProps();
		// Nothing in this class assigns checkCustomClient, so it stays false and this branch
		// always runs.
		if (!checkCustomClient) {
			try {
				
				d.initDCClient();
			} catch (IoTEdgeDcClientException iotedce) {
				logger.error("errMessage={}, errStack=[{}]", iotedce.getMessage(), iotedce.getStackTrace());
				// Without a connected client there is nothing to subscribe or publish with.
				throw iotedce;
			}
			
		// Topics come from the same properties, so the observation topic resolves from
		// "_cisco_mqtt_attributes.gw.topic.observation" as set in initProps.
		GatewayAttributes	gw = ConfigHelper.getGatewayDetailsFromConfig(configProps);
		String topic =gw.getGatewayObservationTopic();
		// Subscribing before the publish loop lets messages on either topic reach the callback's
		// messageArrived, which only logs them.
		d.dcClient.subscribe( gw.getGatewayCommandTopic());
		d.dcClient.subscribe(gw.getGatewayObservationTopic());
		// The loop never ends; a failed publish or an interrupt is logged and the next iteration
		// runs. After an interrupt that round's 3000 ms pause is skipped.
		while (true) {
			try {
				// getBytes uses the platform default charset, which encodes this ASCII-only JSON
				// the same way on common defaults.
				d.dcClient.publish(topic,(MESSAGE).getBytes());
				Thread.sleep(3000);
				}
			catch (IoTEdgeDcClientException | InterruptedException e) 
				{
				logger.error("errMessage={}, errStack=[{}]", e.getMessage(), e.getStackTrace());
				}
			}
		}
	}
	
		

	/**
	 * Every value is stored as a string. The gateway id 6 reappears inside both topic paths,
	 * "/v1/6/json/...".
	 */
	private void initProps() {
		configProps.setProperty("application.connection_attempts", "3");
		configProps.setProperty("application.connection_timeout", "120");
		configProps.setProperty("_cisco_mqtt_attributes.mqtt.broker", "mqtt.example:8883");
		configProps.setProperty("_cisco_mqtt_attributes.mqtt.broker_ws", "mqtt-ws.example:443");
		configProps.setProperty("application.connection_retry_interval_secs", "10");
		configProps.setProperty("application.mqtt_connection_mode", "ssl");
		configProps.setProperty("_cisco_mqtt_attributes.gw.id", "6");
		configProps.setProperty("_cisco_mqtt_attributes.gw.password", "<GATEWAY_PASSWORD>");
		configProps.setProperty("_cisco_mqtt_attributes.gw.topic.observation", "/v1/6/json/dev2app/");
		configProps.setProperty("_cisco_mqtt_attributes.gw.topic.command", "/v1/6/json/app2dev/");
	}

	/**
	 * The order init, then connect, then polling isConnected is kept here. Until the loop exits,
	 * dcClient exists but may not yet be usable for subscribe or publish.
	 */
	private void initDCClient() throws IoTEdgeDcClientException {
		MqttCallbackExtended callback = new MqttCallbackExtended() {

			@Override
			public void connectionLost(Throwable cause) {
				logger.error("Lost MQTT connection... Handle the lost connection");
			}

			@Override
			public void messageArrived(String topic, MqttMessage message) throws Exception {
				logger.info("Message arrived on topic -> {} with payload {} ", topic, message);
			}

			// Publish acknowledgements are ignored, so delivery of each published message is not
			// tracked.
			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {

			}

			@Override
			public void connectComplete(boolean reconnect, String serverURI) {
				logger.debug("Reconnection status={}, serverURI={}", reconnect, serverURI);

			}
		};

		logger.info("Initializing the Mqtt client with callback...");
		dcClient = new MQTTClientEdge("test-mqtt-client");
		dcClient.init(configProps, callback);
		dcClient.connect();
		// This loop has no timeout or attempt limit; it checks every 2 * 1000 = 2000 ms until the
		// client reports connected. An interrupt is logged and polling continues.
		while (!dcClient.isConnected()) {
			logger.info("Waiting for the connection to established...");
			try {
				Thread.sleep(2 * 1000);
			} catch (InterruptedException e) {
				logger.error("exception during mqtt client initializtion {}.", e.getMessage());
			}
		}
	}

}
