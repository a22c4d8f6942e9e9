/*
 * Builds a Paho MQTT client that connects to the broker over TLS 1.2, retrying until a connect
 * succeeds or the configured attempts run out. getMQTTClient prepares an SSLContext, fills
 * MqttConnectOptions from the gateway credentials and MQTT settings, then loops over
 * getMqttSSLClient and connect, closing and sleeping after each failure. Retry count, keep-alive
 * and retry interval are parsed into static BaseConstants fields, so they are shared with the
 * other client builders and the last call to write them wins.
 */
package com.cisco.iot.swp.edge.mqtt.client;

import com.cisco.iot.swp.device.sdk.common.model.config.GatewayAttributes;
import com.cisco.iot.swp.device.sdk.common.model.config.MQTTAttributes;
import com.cisco.iot.swp.edge.mqtt.exception.IoTEdgeDcClientErrorCode;
import com.cisco.iot.swp.edge.mqtt.exception.IoTEdgeDcClientException;
import com.cisco.iot.swp.edge.mqtt.utils.BaseConstants;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQTTClientEdgeSSL implements ICreateMQTTClient {

	private static Logger logger = LoggerFactory.getLogger(MQTTClientEdgeSSL.class);
	/**
	 * Protocol name handed to SSLContext.getInstance; a JVM without it raises
	 * NoSuchAlgorithmException, which surfaces as SSL_CERTIFICATE_EXCEPTION.
	 */
	private static String SUPPORTED_TLS_VERSION = "TLSv1.2";
	private static int CONNECT_TIMEOUT_IN_MS =5000;
	@Override
	public MqttClient getMQTTClient(GatewayAttributes gateway, MQTTAttributes mqtt, MqttCallbackExtended callback, MqttClientPersistence mqttPersistence, String clientId) throws IoTEdgeDcClientException {
		SSLContext sslContext = null;

		try {
			TrustManagerFactory trustMgrFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			KeyStore keyStoreInst = null;
			// A null KeyStore makes the factory load the JVM's default trust store, so the broker
			// certificate must chain to a CA found there.
			trustMgrFactory.init(keyStoreInst);
			sslContext = SSLContext.getInstance(SUPPORTED_TLS_VERSION);
			// No key managers are given, so no client certificate is sent; the gateway
			// authenticates with the username and password set below.
			sslContext.init(null, trustMgrFactory.getTrustManagers(), null);
		} catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e1) {
			logger.error("errMessage={}, errStack=[{}]", e1.getMessage(), e1.getStackTrace());
			throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.SSL_CERTIFICATE_EXCEPTION, e1.getMessage(),
					e1.getStackTrace());
		}

		MqttConnectOptions connOpt = new MqttConnectOptions();

		logger.info("msg='Connecting in ssl mode with version {}'", SUPPORTED_TLS_VERSION);

		connOpt.setSocketFactory(sslContext.getSocketFactory());
		connOpt.setCleanSession(true);
		connOpt.setUserName(gateway.getGatewayId());
		connOpt.setPassword(gateway.getGatewayPassword().toCharArray());
		// Automatic reconnect only covers drops after a successful connect; the first connection
		// is retried by the loop below.
		connOpt.setAutomaticReconnect(true);

		int maxMsgsInFlight = mqtt.getMaxMessagesInFlight();
		logger.info("Setting max messages in flight for MQTT to : {}", maxMsgsInFlight);
		connOpt.setMaxInflight(maxMsgsInFlight);
		try {
			// A non-numeric attempt count aborts the whole call, whereas a bad retry interval
			// below only falls back to its previous value.
			BaseConstants.MQTT_CONNECT_RETRIES = Integer.parseInt(mqtt.getConnectionAttempts());
		} catch (NumberFormatException e) {
			logger.warn(" Failed to obtain MQTT connection retries from configuration due to errMessage={}", e.getMessage());
			throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.ERROR_READING_FROM_CONFIG_FILE,
					"MQTT_CONNECT_RETRIES", e.getMessage(), e.getStackTrace());
		}
		try {
			BaseConstants.MQTT_KEEP_ALIVE_TIMEOUT_SECS = Integer.parseInt(mqtt.getConnectionTimeout());
		} catch (NumberFormatException e) {
			logger.warn(" Failed to obtain MQTT connection retries from configuration due to errMessage={}",
					e.getMessage());
			throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.ERROR_READING_FROM_CONFIG_FILE,
					BaseConstants.MQTT_KEEP_ALIVE_TIMEOUT_SECS, e.getMessage(), e.getStackTrace());
		}
		/** Get timeout for reconnection (keeps the current value if not parseable) */
		try {
			BaseConstants.MQTT_CONNECT_RETRY_INTERVAL_IN_SECS = Integer.parseInt(mqtt.getConnectionRetryIntervalSecs());
		} catch (NumberFormatException e) {
			logger.warn(
					" Failed to obtain MQTT reconnect interval (defaulting to {}) from configuration due to errMessage={}",
					BaseConstants.MQTT_CONNECT_RETRY_INTERVAL_IN_SECS, e.getMessage());
		}
		connOpt.setKeepAliveInterval(BaseConstants.MQTT_KEEP_ALIVE_TIMEOUT_SECS);
		logger.info("msg='Initializing MQTT Client with retries: [{}] timeout: [{}]'",
				BaseConstants.MQTT_CONNECT_RETRIES, BaseConstants.MQTT_KEEP_ALIVE_TIMEOUT_SECS);

		// Attempts are counted from 1: with MQTT_CONNECT_RETRIES at 3 the loop runs for retry 1, 2
		// and 3 and stops at 4, while a count below 1 that is not MQTT_CONNECT_RETRY_FOREVER makes
		// no attempt at all.
		int retry = 1;
		while (BaseConstants.MQTT_CONNECT_RETRIES == (BaseConstants.MQTT_CONNECT_RETRY_FOREVER)
				|| retry <= (BaseConstants.MQTT_CONNECT_RETRIES)) {
			MqttClient client = null;
			try {
				// A fresh client is built for every attempt because a failed one is closed below.
				client = getMqttSSLClient(gateway, mqtt, mqttPersistence, clientId);

				// Setting the callback before connect lets its connectComplete fire for this first
				// connection too.
				client.setCallback(callback);
				client.connect(connOpt);
				int requestTimeout = mqtt.getRequestTimeoutMs();
				logger.info("Request timeout: {}", requestTimeout);
				// The request timeout governs later blocking calls on the returned client, not the
				// connect just made.
				client.setTimeToWait(requestTimeout);
				
				logger.info("msg='Connection to mqtt broker successful'");
				logger.debug("msg='Connection to mqtt broker successful ', broker={}, gateway={}", mqtt.getMqttBrokerIp(),
						gateway.getGatewayId());
				return client;
			} catch (MqttException e) {
				logger.warn(
						"err='Connection to mqtt broker failed', retryNumber={}, retryInterval={}, errMessage={}, errStack=[{}], stackTrace={}",
						retry, BaseConstants.MQTT_CONNECT_RETRY_INTERVAL_IN_SECS, e.getMessage(), e.getStackTrace(), e);
				retry++;
				// The failed attempt's client is closed, so its threads and persistence are freed.
				if (client != null) {
					try {
						client.close();
					} catch (MqttException e2) {
						logger.warn("err='Could not close the failed client', errMessage={}", e2.getMessage());
					}
				}
				try {
					// The wait also follows the last failed attempt before the loop exits; an
					// interval of 5 gives 5000 ms.
					Thread.sleep(BaseConstants.MQTT_CONNECT_RETRY_INTERVAL_IN_SECS * 1000);
				} catch (InterruptedException e1) {
					logger.warn("err='Reconnect wait interrupted due to, errMessage={}", e1.getMessage());
					// An interrupt stops the retries and stays set for the caller.
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		logger.error("err='Connection to mqtt broker failed'");
		// Reached when attempts run out or the wait is interrupted; the message carries
		// mqtt.toString().
		throw new IoTEdgeDcClientException(IoTEdgeDcClientErrorCode.COMMUNICATION_TO_SERVER_FAILED, mqtt.toString());
	}

	private MqttClient getMqttSSLClient(GatewayAttributes gateway, MQTTAttributes mqtt,
			MqttClientPersistence mqttPersistence, String clientId) throws MqttException {
		logger.info(
				"msg='Using default memory persistence. Trying to connect to {} for gateway {} using client Id [{}] '",
				mqtt.getMqttBrokerIp(), gateway.getGatewayId(), clientId);

		return new MqttClient("ssl://" + mqtt.getMqttBrokerIp(), clientId, mqttPersistence);
	}

}
