/*
 * Wraps a Paho MqttClient behind a connect, publish and subscribe interface configured from
 * Properties. Callers construct it with a client id and call one of the init methods, which read
 * and validate QoS, persistence and gateway settings. They then call connect, which picks an SSL,
 * TCP or WebSocket creator from the connection mode. Subscribed topics are recorded in a shared
 * list, which the default callback replays after an automatic reconnect and reEstablishConnection
 * replays after rebuilding the client. A publish failing with "Too many publishes in progress"
 * triggers that rebuild, and the error is still thrown to the caller.
 */
package com.cisco.iot.swp.edge.mqtt.client;

import com.cisco.iot.swp.device.sdk.common.model.config.GatewayAttributes;
import com.cisco.iot.swp.device.sdk.common.model.config.MQTTAttributes;
import com.cisco.iot.swp.device.sdk.common.utils.ConfigHelper;
import com.cisco.iot.swp.edge.mqtt.exception.IoTEdgeDcClientErrorCode;
import com.cisco.iot.swp.edge.mqtt.exception.IoTEdgeDcClientException;
import com.cisco.iot.swp.edge.mqtt.utils.BaseConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQTTClientEdge implements ICloudConnectClient {

	private static Logger logger = LoggerFactory.getLogger(MQTTClientEdge.class);
	/**
	 * This client's own properties, set by both init methods; reEstablishConnection re-initializes
	 * from them.
	 */
	private Properties props = null;
	/**
	 * Read from props by initAttributes and cleared by close; createClient takes the connection
	 * mode from it.
	 */
	private MQTTAttributes mqtt = null;
	private GatewayAttributes gateway = null;
	/**
	 * Created by connect and set to null by close; isConnected treats null as disconnected.
	 */
	private MqttClient client = null;
	private MqttCallbackExtended callback = null;
	private MqttClientPersistence mqttClientPersistence;
	private String mqttClientPersistenceLocation;
	/**
	 * Null until init runs and replaced by an empty list on every init; addTopicSubscribed keeps
	 * duplicates out.
	 */
	private List<String> topicsSubscribed;
	/**
	 * Validated by initAttributes against the three QoS constants and used for every publish and
	 * for subscribe.
	 */
	private int mqttQos = 0;

	private String clientId = null;

	/**
	 * Only a non-null, non-empty id is accepted, and it is passed unchanged to the client creator
	 * on each connect.
	 */
	public MQTTClientEdge(String clientId) throws IoTEdgeDcClientException {
		if (clientId != null && !clientId.isEmpty()) {
			this.clientId = clientId;
		} else {
			throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.INVALID_CLIENT_ID, "Valid client id is mandatory");			
		}
	}

	/**
	 * A linear contains check keeps each topic once, so subscribing twice does not make a
	 * reconnect subscribe twice.
	 */
	private void addTopicSubscribed(String topicsSubscribed) {
		if (!this.topicsSubscribed.contains(topicsSubscribed)) {
			this.topicsSubscribed.add(topicsSubscribed);
		}
	}

	/**
	 * Returns the live list rather than a copy, so caller changes alter what reconnects
	 * re-subscribe.
	 */
	public List<String> getTopicsSubscribed() {
		return topicsSubscribed;
	}

	@Override
	public void init(Properties props) throws IoTEdgeDcClientException {
		// An empty Properties object is rejected like null. Attributes are validated before props,
		// the topic list and the callback are assigned, so a failed validation leaves those three
		// as they were.
		if (props != null && !props.isEmpty()) {
			// initialization of MQTTAttributes
			initAttributes(props);
			this.props = props;
			this.topicsSubscribed = new ArrayList<String>();
			// callback handler

			this.callback = new MqttCallbackExtended() {
				// The anonymous callback reads client and topicsSubscribed through this instance
				// when it runs, so after reEstablishConnection it sees the new client and list.
				// This handler only logs and does not reconnect itself.
				@Override
				public void connectionLost(Throwable cause) {
					logger.error("Lost MQTT connection... Retrying connection");
					logger.info("Done with connectionLost callback");
				}

				@Override
				public void messageArrived(String topic, MqttMessage message) throws Exception {
					logger.info("Message arrived on topic {} {} ", topic, message);
				}

				@Override
				public void deliveryComplete(IMqttDeliveryToken token) {
				}

				@Override
				public void connectComplete(boolean reconnect, String serverURI) {
					// On a reconnect, recorded topics are replayed one by one with the
					// single-argument subscribe, which does not pass mqttQos; a failing topic is
					// logged and the rest are still tried.
					if (reconnect) {
						for (String topic : topicsSubscribed) {
							try {
								client.subscribe(topic);
								logger.debug("Subscription to topic was successful on reconnect: {}", topic);
							} catch (MqttException e) {
								logger.error("Subscription to topic was unsuccessful on reconnect: {}", topic);
								logger.error("errMessage={}, errStack=[{}]", e.getMessage(), e.getStackTrace());
							}
						}
					}
				}
			};

		} else {
			throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.PROPERTIES_FILE_IS_NULL_OR_EMPTY, props);
		}
	}

	/**
	 * Works like init(Properties) but with a caller-supplied callback, so re-subscription after an
	 * automatic reconnect is up to that callback.
	 */
	@Override
	public void init(Properties props, MqttCallbackExtended callBack) throws IoTEdgeDcClientException {
		if (props != null && !props.isEmpty()) {
			initAttributes(props);
			// Stored for reEstablishConnection.
			this.props = props;
			this.topicsSubscribed = new ArrayList<String>();
			// callback handler
			callback = callBack;
		} else {
			throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.PROPERTIES_FILE_IS_NULL_OR_EMPTY, props);
		}
	}

	/**
	 * Initialize MQTT attributes
	 * 
	 * @param props
	 * @throws IoTEdgeDcClientException
	 */
	private void initAttributes(Properties props) throws IoTEdgeDcClientException {
		this.mqtt = ConfigHelper.getMQTTDetailsFromConfig(props);
		this.gateway = ConfigHelper.getGatewayDetailsFromConfig(props);

		this.mqttQos = this.mqtt.getQos();

		// validate the Quality of Service value
		if (this.mqttQos != BaseConstants.ATLEAST_ONCE_QOS && this.mqttQos != BaseConstants.ATMOST_ONCE_QOS
				&& this.mqttQos != BaseConstants.EXACTLY_ONCE_QOS) {
			throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.INVALID_QOS, this.mqttQos);
		}

		// validate the persistenceMode
		String persistenceMode = this.mqtt.getPersistenceMode();
		// A null mode passes and falls through to memory persistence in initPersistence; any other
		// value must match the memory or file id.
		if (persistenceMode != null && !persistenceMode.equals(BaseConstants.MQTT_MEMORY_BASED_PERSISTENCE_ID)
				&& !persistenceMode.equals(BaseConstants.MQTT_FILE_BASED_PERSISTENCE_ID)) {
			throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.INVALID_PERSISTENCE_MODE, persistenceMode);
		}

		initPersistence(persistenceMode);
	}

	/**
	 * Initialize MQTT client persistence
	 * 
	 * @param persistenceMode
	 * @throws IoTEdgeDcClientException
	 */
	private void initPersistence(String persistenceMode) throws IoTEdgeDcClientException {
		// persistence mode and location
		if (persistenceMode != null && !persistenceMode.equals(BaseConstants.MQTT_MEMORY_BASED_PERSISTENCE_ID)) {
			// Reached only for the file-based id, since other non-null values were rejected
			// earlier, and that mode requires a non-empty directory.
			String directoryLocation = this.mqtt.getPersistenceLocation();
			if (directoryLocation != null && !directoryLocation.isEmpty()) {
				this.mqttClientPersistence = new MqttDefaultFilePersistence(directoryLocation);
			} else {
				throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.INVALID_PERSISTENCE_LOCATION,
						directoryLocation);
			}
		} else {
			this.mqttClientPersistence = new MemoryPersistence();
		}
	}

	/**
	 * connection based on connection mode
	 * 
	 * @throws IoTEdgeDcClientException
	 */
	@Override
	public void connect() throws IoTEdgeDcClientException {
		// Replaces client with a newly created one; reEstablishConnection then polls isConnected
		// instead of assuming the creator returned a connected client.
		this.client = createClient();
	}

	/**
	 * method to create client based on the mode
	 * 
	 * @return mqttClient
	 * @throws IoTEdgeDcClientException
	 */
	protected MqttClient createClient() throws IoTEdgeDcClientException {
		ICreateMQTTClient clientCreator = null;
		// Matching is exact and case-sensitive, so a mode of "TCP" gets the SSL creator through
		// the default branch.
		switch (this.mqtt.getConnectionMode()) {

		case "ssl":
			clientCreator = new MQTTClientEdgeSSL();
			break;

		case "tcp":
			clientCreator = new MQTTClientEdgeTCP();
			break;

		case "wss":
			clientCreator = new MQTTClientEdgeWebSocket();
			break;
		default:
			clientCreator = new MQTTClientEdgeSSL();
			break;
		}

		return clientCreator.getMQTTClient(this.gateway, this.mqtt, this.callback, this.mqttClientPersistence,
				this.clientId);
	}

	/**
	 * Publish message
	 * 
	 * @param topicPublish
	 * @param message
	 * @throws IoTEdgeDcClientException
	 */
	@Override
	public void publish(String topicPublish, String message) throws IoTEdgeDcClientException {
		logger.debug("msg='Publishing using topic V1 {}'", topicPublish);
		// Converts with the platform default charset via getBytes(); QoS comes from the
		// configuration, and messages are never retained.
		MqttMessage mqttMsg = new MqttMessage(message.getBytes());
		mqttMsg.setQos(this.mqttQos);
		mqttMsg.setRetained(false);
		// MqttPersistenceException is caught before MqttException because it is a subclass, so
		// persistence failures get their own error code.
		try {
			this.client.publish(topicPublish, mqttMsg);
		} catch (MqttPersistenceException e) {
			logger.error("errMessage={}, errStack=[{}]", e.getMessage(), e.getStackTrace());
			throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.MQTT_PERSISTENCE_EXCEPTION, e.getMessage(),
					e.getStackTrace());
		} catch (MqttException e) {
			logger.error("errMessage={}", e.getMessage());
			// Only this exact message text triggers the rebuild, and the exception is still thrown
			// afterwards, so the caller must publish again to send this message.
			if (e.getMessage().equals("Too many publishes in progress")) {
				reEstablishConnection();
			}
			throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.COMMUNICATION_TO_SERVER_FAILED,
					this.mqtt.toString(), e.getMessage(), e.getStackTrace());
		}
	}

	/**
	 * Publish binary message
	 * 
	 * @param topicPublish
	 * @param message
	 * @throws IoTEdgeDcClientException
	 */
	@Override
	public void publish(String topicPublish, byte[] message) throws IoTEdgeDcClientException {
		logger.debug("msg='Publishing using topic V1 {}'", topicPublish);
		// Same flow as the String publish, except that the bytes are sent as given and the thrown
		// error omits the MQTT settings.
		MqttMessage mqttMsg = new MqttMessage(message);
		mqttMsg.setQos(this.mqttQos);
		mqttMsg.setRetained(false);
		try {
			this.client.publish(topicPublish, mqttMsg);
		} catch (MqttPersistenceException e) {
			logger.error("errMessage={}, errStack=[{}]", e.getMessage(), e.getStackTrace());
			throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.MQTT_PERSISTENCE_EXCEPTION, e.getMessage(),
					e.getStackTrace());
		} catch (MqttException e) {
			logger.error("errMessage={}", e.getMessage());
			if (e.getMessage().equals("Too many publishes in progress")) {
				reEstablishConnection();
			}
			throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.COMMUNICATION_TO_SERVER_FAILED, e.getMessage(),
					e.getStackTrace());
		}
	}

	/**
	 * Subscribe to a topic
	 * 
	 * @param topicSubscribe
	 * @throws IoTEdgeDcClientException
	 */
	@Override
	public void subscribe(String topicSubscribe) throws IoTEdgeDcClientException {
		try {
			// A topic is recorded only after the broker subscribe succeeds, so failed topics are
			// not replayed on reconnect.
			this.client.subscribe(topicSubscribe, this.mqttQos);
			addTopicSubscribed(topicSubscribe);
		} catch (MqttException e) {
			logger.error("errMessage={}, errStack=[{}]", e.getMessage(), e.getStackTrace());
			throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.COMMUNICATION_TO_SERVER_FAILED,
					this.mqtt.toString(), e.getMessage(), e.getStackTrace());
		}
	}

	/**
	 * Disconnect the MQTT connection
	 * 
	 * @throws IoTEdgeDcClientException
	 */
	@Override
	public void disconnect() throws IoTEdgeDcClientException {
		// Unlike close, this leaves the client, settings and topics in place; a null client means
		// there is nothing to do.
		if (this.client != null) {
			try {
				this.client.disconnect();
			} catch (MqttException e) {
				logger.error("errMessage={}, errStack=[{}]", e.getMessage(), e.getStackTrace());
				throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.COMMUNICATION_TO_SERVER_FAILED,
						this.mqtt.toString(), e.getMessage(), e.getStackTrace());
			}
		}
	}

	/**
	 * Cleanup the MQTT attributes before closing the MQTT connection
	 * 
	 * @throws IoTEdgeDcClientException
	 */
	@Override
	public void close() throws IoTEdgeDcClientException {
		// Configuration is cleared first. If disconnect fails, client stays set while mqtt is
		// null, and only init can restore it. A client that is no longer connected is only closed.
		this.mqtt = null;
		this.gateway = null;
		if (this.client != null) {
			try {
				if (this.client.isConnected()) {
					this.client.disconnect();
				}
				this.client.close();
			} catch (MqttException e) {
				logger.error("errMessage={}, errStack=[{}]", e.getMessage(), e.getStackTrace());
				throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.COMMUNICATION_TO_SERVER_FAILED,
						e.getMessage(), e.getStackTrace());
			}
		}
		// Reached only if no exception was thrown, and from here isConnected returns false until
		// connect runs again.
		this.client = null;
		this.callback = null;
	}

	/**
	 * Check if MQTT client is connected to the broker
	 */
	@Override
	public boolean isConnected() {
		if (this.client == null) {
			return false;
		}
		return this.client.isConnected();
	}

	/**
	 * Unsubscribe to all the MQTT topics subscribed for this MQTT connection
	 * instance
	 */
	@Override
	public void unsubscribe() {
		// Topics stay in topicsSubscribed, and a failure on one topic is logged without stopping
		// the rest.
		this.topicsSubscribed.forEach(topic -> {
			try {
				logger.info("msg='Unsubscribing from topic {}'", topic);
				client.unsubscribe(topic);
			} catch (Exception e) {
				logger.error("errMessage={}, errStack=[{}]", e.getMessage(), e.getStackTrace());
			}
		});
	}

	/**
	 * Order matters. Save the callback and the topics, then unsubscribe and close. Re-init from
	 * this client's props, connect, wait, and re-subscribe. Synchronized, so that publishes from
	 * several threads rebuild one at a time.
	 */
	private synchronized void reEstablishConnection() throws IoTEdgeDcClientException {
		// close() clears the callback and init() resets the topic list, so keep both
		MqttCallbackExtended savedCallback = this.callback;
		List<String> savedTopics = new ArrayList<String>(this.topicsSubscribed);
		unsubscribe();
		logger.info("MQTT Connection Unsubscribed");
		close();
		logger.info("MQTT Connection Closed");
		// re-init
		logger.info("Initializing the Mqtt client with callback...");
		// Uses the props stored by the last init; if that init used the one-argument form, the
		// saved anonymous callback is reused rather than recreated.
		this.init(this.props, savedCallback);
		// re-connect
		this.connect();

		// Blocks the calling publish thread, polling every 2 s with no limit. An interrupt ends the
		// wait with an exception and stays set for the caller.
		while (!this.isConnected()) {
			logger.info("Waiting for the connection to established...");
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				logger.error("exception during mqtt client initializtion {}.", e.getMessage());
				Thread.currentThread().interrupt();
				throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.COMMUNICATION_TO_SERVER_FAILED, e.getMessage());
			}
		}

		logger.info("Done Initializing the Mqtt client...");

		// re-subscribe
		for (String topic : savedTopics) {
			// Each subscribe adds its topic back into the fresh list; an exception here ends the
			// loop and leaves later topics unsubscribed.
			this.subscribe(topic);
		}
	}

	/**
	 * Removes only the broker subscription, so the topic stays in topicsSubscribed and a reconnect
	 * or reEstablishConnection subscribes to it again. Errors are logged, not thrown.
	 */
	@Override
	public void unsubscribe(String topic) {
		try {
			logger.info("msg='Unsubscribing from topic {}'", topic);
			this.client.unsubscribe(topic);
		} catch (Exception e) {
			logger.error("errMessage={}, errStack=[{}]", e.getMessage(), e.getStackTrace());
		}
	}

}
