/*
 * Wraps a Paho MqttClient so that a gateway connects to a broker over TLS, publishes and
 * subscribes at QoS 0, and shuts down. init must run before connect: it fills the broker and
 * gateway settings from Properties and sets the callback, either the caller's or a default that
 * logs and resubscribes after automatic reconnects. connect parses the string settings, builds the
 * options and retries the connection; publish, subscribe and disconnect all use the client that
 * connect leaves in place. Subscribed topics are kept in a list that the default callback also
 * reads. close clears the settings, client and callback, so init must run again before reuse.
 */
package com.cisco.iot.swp.mqtt.client;

import com.cisco.iot.swp.edge.mqtt.exception.IoTEdgeDcClientErrorCode;
import com.cisco.iot.swp.edge.mqtt.exception.IoTEdgeDcClientException;
import com.cisco.iot.swp.model.GatewayAttributes;
import com.cisco.iot.swp.model.MQTTAttributes;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQTTClientEdge implements ICloudConnectClient {

	private static Logger logger = LoggerFactory
			.getLogger(MQTTClientEdge.class);

	private MQTTAttributes mqtt = null;
	private GatewayAttributes gateway = null;
	private MqttClient client = null;
	private MqttCallbackExtended callback = null;
	private MqttConnectOptions connOpt = null;

	/**
	 * QoS 0 means at-most-once delivery: nothing is acknowledged, so a message can be lost.
	 */
	private final int QOS = 0;
	/**
	 * connect overwrites these defaults with configured values. A bad attempts or timeout value
	 * makes connect throw, while a bad retry interval keeps the current value, 10 at first.
	 */
	private int MQTT_CONNECT_RETRIES = 1;
	private int MQTT_KEEP_ALIVE_TIMEOUT_SECS = 120;
	/**
	 * An attempts setting of -1 makes connect retry without limit.
	 */
	private int MQTT_CONNECT_RETRY_FOREVER = -1;
    private int MQTT_CONNECT_RETRY_INTERVAL_IN_SECS = 10;
	/**
	 * The same in-memory persistence instance is handed to every client that getMqttSSLClient
	 * builds.
	 */
	final MemoryPersistence memPersistence = new MemoryPersistence();

	/**
	 * Holds topics in subscription order without duplicates. connect uses clean sessions, so the
	 * broker forgets subscriptions, and the default callback walks this list to restore them on
	 * reconnect.
	 */
	private List<String> topicsSubscribed;
	private void addTopicSubscribed(String topicsSubscribed) {
		// Skips a topic already held, so subscribing to one topic twice keeps a single entry.
		if(!this.topicsSubscribed.contains(topicsSubscribed))
			this.topicsSubscribed.add(topicsSubscribed);
	}
	
	public List<String> getTopicsSubscribed() {
		// Returns the list itself, not a copy, so a caller's changes alter what the default
		// callback restores.
		return topicsSubscribed;
	}
	
	@Override
	public void init(final Properties props) {
		initAttributes(props);
		
		// Each init starts an empty list, so topics from an earlier session are not restored.
		topicsSubscribed = new ArrayList<String>();
		
		/*
		 * Default callback implementation in case none is provided
		 */
		this.callback = new MqttCallbackExtended(){

			@Override
			public void connectionLost(Throwable cause) {
				// Only logs; Paho itself reconnects because connect turns on automatic reconnect.
				logger.error("Lost MQTT connection... Retrying connection");
				logger.info("Done with connectionLost callback");
			}

			@Override
			public void messageArrived(String topic, MqttMessage message)
					throws Exception {
				logger.info("Message arrived on topic {} {} ",topic, message);				
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
									
			}

			@Override
			public void connectComplete(boolean reconnect, String serverURI) {
				
				// reconnect is false on the first connect, so topics are only restored after an
				// automatic reconnect.
				if(reconnect){					
					/*
					 * resubscribe to the topics that this client was subscribed to earlier
					 */
					for(String topic: topicsSubscribed){
						try {
							// Uses Paho's one-argument subscribe, not the QOS that subscribe below
							// passes.
							client.subscribe(topic);
							logger.debug("Subscription to topic was successful on reconnect: {}",topic);
						} catch (MqttException exc) {
							// A failed topic is logged and skipped, so the remaining topics are
							// still tried.
							logger.error("Subscription to topic was unsuccessful on reconnect: {}",topic);
							logger.error("errMessage={}, errStack={}",exc.getMessage(), exc.getStackTrace());
						}
					}
					
				}
			}
			
		};
	}

	@Override
	public void init(final Properties props, final MqttCallbackExtended callBack) {
		initAttributes(props);
		
		topicsSubscribed = new ArrayList<String>();
		// A supplied callback replaces the default, so restoring subscriptions on reconnect
		// becomes the caller's job.
		this.callback = callBack;
	}

	private void initAttributes(Properties props) {
		// New attribute objects are made on each call. A key missing from props leaves its
		// attribute null.
		mqtt = new MQTTAttributes();
		gateway = new GatewayAttributes();

		// Default reader
		IReadMQTTGWAttributes attributes = new ReadMQTTGWAttributesFromProperties();
		attributes.readConfiguration(props, mqtt, gateway);
	}

	@Override
	public void connect() throws IoTEdgeDcClientException {
        SSLContext sslContext = null;

        try {
			// TLS 1.2 is requested by name. If the JVM lacks it, connect fails with
			// SSL_CERTIFICATE_EXCEPTION.
			sslContext = SSLContext.getInstance("TLSv1.2");
			// default trust managers verify the broker certificate
			sslContext.init(null, null, new SecureRandom());
		} catch (KeyManagementException | NoSuchAlgorithmException e) {
			logger.error("errMessage={}, errStack={}",e.getMessage(), e.getStackTrace());
			throw new IoTEdgeDcClientException(
					IoTEdgeDcClientErrorCode.SSL_CERTIFICATE_EXCEPTION,
					e.getMessage(), e.getStackTrace());			
		}
            
		connOpt = new MqttConnectOptions();
		logger.info("Connecting in ssl mode");
		connOpt.setSocketFactory(sslContext.getSocketFactory());
		connOpt.setCleanSession(true);
		// The gateway id and password from the configuration serve as the MQTT credentials.
		connOpt.setUserName(gateway.getGatewayId());		
		connOpt.setPassword(gateway.getGatewayPassword().toCharArray());
		// After a lost connection Paho reconnects by itself and then calls connectComplete with
		// reconnect set to true.
		connOpt.setAutomaticReconnect(true);
		try {
			MQTT_CONNECT_RETRIES = Integer.parseInt(mqtt.getConnectionAttempts());
		} catch (NumberFormatException e) {
			logger.warn(" Failed to obtain MQTT connection retries from configuration due to errMessage={}",
					e.getMessage());
			throw new IoTEdgeDcClientException(
					IoTEdgeDcClientErrorCode.ERROR_READING_FROM_CONFIG_FILE,
					"MQTT_CONNECT_RETRIES", e.getMessage(), e.getStackTrace());
		}
		
		try {
			// The timeout setting becomes the keep-alive interval in seconds, not a connect
			// timeout. For example, 120 lets the link stay idle up to 120 seconds before a ping.
			MQTT_KEEP_ALIVE_TIMEOUT_SECS = Integer.parseInt(mqtt.getConnectionTimeout());
		} catch (NumberFormatException e) {
			logger.warn(" Failed to obtain MQTT connection retries from configuration due to errMessage={}",
					e.getMessage());
			throw new IoTEdgeDcClientException(
					IoTEdgeDcClientErrorCode.ERROR_READING_FROM_CONFIG_FILE,
					MQTT_KEEP_ALIVE_TIMEOUT_SECS, e.getMessage(), e.getStackTrace());
		}

        
		try {
			// Only this setting is optional: a missing or non-numeric value is logged and the
			// previous interval is kept.
			MQTT_CONNECT_RETRY_INTERVAL_IN_SECS = Integer.parseInt(mqtt.getConnectionRetryIntervalSecs());
		} catch (NumberFormatException e) {
			logger.warn(" Failed to obtain MQTT reconnect interval (defaulting to {}) from configuration due to errMessage={}",
					MQTT_CONNECT_RETRY_INTERVAL_IN_SECS, e.getMessage());
		}

		connOpt.setKeepAliveInterval(MQTT_KEEP_ALIVE_TIMEOUT_SECS);
		logger.info(
				"Initializing MQTT Client with retries: [{}] timeout: [{}]",
				MQTT_CONNECT_RETRIES, MQTT_KEEP_ALIVE_TIMEOUT_SECS);

		// With attempts 3 the loop tries retry 1, 2 and 3 and then throws. With -1 it loops until
		// a connect succeeds or the thread is interrupted. With 0 or another negative value no
		// attempt is made and it throws at once.
		for (int retry = 1; (MQTT_CONNECT_RETRIES == MQTT_CONNECT_RETRY_FOREVER)
				|| (retry <= MQTT_CONNECT_RETRIES); retry++) {
			try {
				// A new client is built on every attempt, with the gateway id as the MQTT client
				// id. Two connections using the same id displace each other at the broker. The
				// client of an earlier connect or of a failed attempt is released first.
				releaseClient();
				client = getMqttSSLClient(mqtt.getMqttBrokerIp(),
						gateway.getGatewayId());
				client.setCallback(this.callback);
				client.connect(connOpt);
				// Later blocking calls such as publish and subscribe wait at most 1000 ms for
				// completion.
				client.setTimeToWait(1000);
				logger.info("msg='Connection to mqtt broker successful'");
				logger.debug("msg='Connection to mqtt broker successful ', broker={}, gateway={}",
						mqtt.getMqttBrokerIp(), gateway.getGatewayId());
				return; // successfully connected, so return
			} catch (MqttException e) {
				// The wait follows every failed attempt, the last included. Three failures at 10 s
				// therefore take about 30 s plus the connect times.
				logger.warn(
						"err='Connection to mqtt broker failed', retryNumber={}, retryInterval={}, errMessage={}, errStack={}",
						retry, MQTT_CONNECT_RETRY_INTERVAL_IN_SECS, e.getMessage(), e.getStackTrace());

				try {
					// sleeping for this connection retry period.
					Thread.sleep(MQTT_CONNECT_RETRY_INTERVAL_IN_SECS * 1000);
				} catch (InterruptedException ie) {
					logger.warn("err='Reconnect wait interrupted due to, errMessage={}",ie.getMessage());
					// An interrupt stops the retries and stays set for the caller.
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		// Reached after the last attempt or an interrupt. The failed client is released here, so
		// client is null afterwards.
		releaseClient();
		logger.error("err='Connection to mqtt broker failed'");

		throw new IoTEdgeDcClientException(
				IoTEdgeDcClientErrorCode.COMMUNICATION_TO_SERVER_FAILED,
				mqtt.toString());
	}

	@Override
	public void publish(String topicPublish, String message)
			throws IoTEdgeDcClientException {
		logger.debug("msg='Publishing using topic V1 {}'", topicPublish);
		// getBytes uses the platform default charset.
		MqttMessage mqttMsg = new MqttMessage(message.getBytes());
		mqttMsg.setQos(QOS);
		// Not retained, so the broker keeps no copy for clients that subscribe later.
		mqttMsg.setRetained(false);

		// MqttPersistenceException extends MqttException, so it is caught first to get its own
		// error code. The same order applies in the byte[] variant.
		try {
			client.publish(topicPublish, mqttMsg);
		} catch (MqttPersistenceException e) {
			logger.error("errMessage={}, errStack={}",e.getMessage(), e.getStackTrace());
			throw new IoTEdgeDcClientException(
					IoTEdgeDcClientErrorCode.MQTT_PERSISTENCE_EXCEPTION,
					mqtt.toString(), e.getMessage(), e.getStackTrace());
		} catch (MqttException e) {
			logger.error("errMessage={}, errStack={}",e.getMessage(), e.getStackTrace());
			throw new IoTEdgeDcClientException(
					IoTEdgeDcClientErrorCode.COMMUNICATION_TO_SERVER_FAILED,
					mqtt.toString(), e.getMessage(), e.getStackTrace());
		}
	}

	@Override
	public void publish(String topicPublish, byte[] message)
			throws IoTEdgeDcClientException {
		logger.debug("msg='Publishing using topic V1 {}'", topicPublish);
		// The byte array is used as given, with no charset conversion.
		MqttMessage mqttMsg = new MqttMessage(message);
		mqttMsg.setQos(QOS);
		mqttMsg.setRetained(false);

		try {
			client.publish(topicPublish, mqttMsg);
		} catch (MqttPersistenceException e) {
			logger.error("errMessage={}, errStack={}",e.getMessage(), e.getStackTrace());
			throw new IoTEdgeDcClientException(
					IoTEdgeDcClientErrorCode.MQTT_PERSISTENCE_EXCEPTION,
					mqtt.toString(), e.getMessage(), e.getStackTrace());
		} catch (MqttException e) {
			logger.error("errMessage={}, errStack={}",e.getMessage(), e.getStackTrace());
			throw new IoTEdgeDcClientException(
					IoTEdgeDcClientErrorCode.COMMUNICATION_TO_SERVER_FAILED,
					mqtt.toString(), e.getMessage(), e.getStackTrace());
		}

	}

	@Override
	public void subscribe(String topicSubscribe) throws IoTEdgeDcClientException {
		try {
			client.subscribe(topicSubscribe, QOS);
			// The topic is recorded only after the broker call returns, so a failed subscribe is
			// not restored on reconnect.
			this.addTopicSubscribed(topicSubscribe);
		} catch (MqttException e) {
			logger.error("errMessage={}, errStack={}",e.getMessage(), e.getStackTrace());
			throw new IoTEdgeDcClientException(
					IoTEdgeDcClientErrorCode.COMMUNICATION_TO_SERVER_FAILED,
					mqtt.toString(), e.getMessage(), e.getStackTrace());
		}
	}

	@Override
	public void disconnect() throws IoTEdgeDcClientException {		
		// Without a client this does nothing. After a disconnect the client object stays, so
		// connect or close can still release it.
		if(client != null){
			try {
				client.disconnect();
			} catch (MqttException e) {
				logger.error("errMessage={}, errStack={}",e.getMessage(), e.getStackTrace());
				throw new IoTEdgeDcClientException(
						IoTEdgeDcClientErrorCode.COMMUNICATION_TO_SERVER_FAILED,
						mqtt.toString(), e.getMessage(), e.getStackTrace());
			}
		}
	}
	
	@Override
	public void close() throws IoTEdgeDcClientException {		
		if(client != null){
			try {
				client.close();
			} catch (MqttException e) {
				logger.error("errMessage={}, errStack={}",e.getMessage(), e.getStackTrace());
				throw new IoTEdgeDcClientException(
						IoTEdgeDcClientErrorCode.COMMUNICATION_TO_SERVER_FAILED,
						mqtt.toString(), e.getMessage(), e.getStackTrace());
			}			
		}
		// These fields are cleared even when there was no client. A failing client.close throws
		// before reaching them.
		mqtt = null;
		gateway = null;
		client = null;
		callback = null;
		connOpt = null;
	}

	/**
	 * Disconnects and closes the current client, if any, so that its threads and persistence are
	 * released.
	 */
	private void releaseClient() {
		if (client != null) {
			try {
				// Paho refuses to close a connected client, so the client is disconnected first.
				if (client.isConnected()) {
					client.disconnect();
				}
				client.close();
			} catch (MqttException e) {
				// Failures are only logged, so a client that will not close does not stop the
				// retries in connect.
				logger.warn("err='Could not release the MQTT client', errMessage={}", e.getMessage());
			}
			// Cleared even after a failure, so the next attempt builds a new client.
			client = null;
		}
	}

	/**
	 * Reads the broker and id from the fields, not from its parameters; connect passes those same
	 * values.
	 */
	MqttClient getMqttSSLClient(String brokerIp, String gatewayId)
			throws MqttException {

		logger.info("Using default persistence.");

		String brokerUrl = "ssl://" + mqtt.getMqttBrokerIp();
		return new MqttClient(brokerUrl, gateway.getGatewayId(), memPersistence);
	}

}
