/*
 * Extends the rule engine with a cloud client that publishes each generated message. Both
 * constructors first let the parent parse the configuration, because the client is initialised
 * from configProps. They then create, configure and connect the client, and construction fails if
 * none can be made. ProcessAndSendDataUsingDcClient runs ProcessData and publishes each result on
 * its topic. When one publish fails, it logs the error and goes on with the rest.
 */
package com.cisco.iot.swp.edge.re;

import com.cisco.iot.swp.dsl.utils.RuleProcessorException;
import com.cisco.iot.swp.edge.mqtt.exception.IoTEdgeDcClientException;
import com.cisco.iot.swp.mqtt.client.ICloudConnectClient;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEngineWithDCClient extends RuleEngine {
	
	private static Logger logger = LoggerFactory.getLogger(RuleEngineWithDCClient.class); 
	//The default dc client will be ssl client for mqtt
	DataConnectClientType DEFAULT_DC_TYPE = DataConnectClientType.MQTT_SSL_CLIENT;
	/**
	 * Shadows the private field of the same name in RuleEngine; only this field is assigned.
	 */
	private ICloudConnectClient dcClient = null;
	
	public RuleEngineWithDCClient(String configFile) throws RuleProcessorException, IoTEdgeDcClientException {
		super(configFile);
		logger.info("Intializing Rule processor with default Data connect client {}", DEFAULT_DC_TYPE);
		dcClient = setupDataConnectClient(DEFAULT_DC_TYPE);
		if (dcClient == null) {
			throw new RuleProcessorException("Could not intialize data connect client: " + DEFAULT_DC_TYPE);
		}
	}
	
	public RuleEngineWithDCClient(String configFile, DataConnectClientType dcType) throws RuleProcessorException, IoTEdgeDcClientException {
		super(configFile);
		logger.info("Intializing Rule processor with default Data connect client {}", dcType);
		dcClient = setupDataConnectClient(dcType);
		if (dcClient == null) {
			throw new RuleProcessorException("Could not intialize data connect client: " + dcType);
		}
	}
	
	/**
	 * Returns null only when the factory has no client for the type, and the constructors turn
	 * that into an exception. init is given the parsed configuration before connect is called.
	 * NumberFormatException is a subclass of IllegalArgumentException, so its catch must come
	 * first. Both become RuleProcessorException, and any other unchecked exception passes through
	 * unchanged.
	 */
	protected ICloudConnectClient setupDataConnectClient(DataConnectClientType dcType) throws RuleProcessorException, IoTEdgeDcClientException {
		ICloudConnectClient cloudConnClient = DataConnectClientFactory.getDataConnectClient(dcType);
		if (cloudConnClient == null) {
			logger.warn("Could not create a DC client for {} (messages will not be sent outside of gateway)", dcType);
			return null;
		}
		try {
			// Set configuration
			cloudConnClient.init(configProps);
			// connect to cloud
			cloudConnClient.connect();
		} catch (NumberFormatException e) {
			logger.error("Could not initialize data connect client due to (invalid connection arguments) {}", e.getMessage());
			throw new RuleProcessorException("Data connect client initialization failed (invalid connection arguments): " + e.getMessage());
		} catch (IllegalArgumentException e) {
			logger.error("Could not initialize data connect client due to (invalid connection arguments) {}", e.getMessage());
			throw new RuleProcessorException("Data connect client initialization failed (invalid connection arguments): " + e.getMessage());
		} 
		
		return cloudConnClient;
	}
	
	
	public void ProcessAndSendDataUsingDcClient(String assetName, String observationData) throws RuleProcessorException {
		List<REMessage> reMessages = ProcessData(assetName, observationData);
		// A null result and an empty result both mean there is nothing to send.
		if (reMessages == null || reMessages.isEmpty()) {
			return;
		}
		// send messages using data connect client
		reMessages.forEach(reItem -> {
			if (dcClient != null) {
				logger.debug("Sending  {} -> {}/{}", reItem.getPayload(), reItem.getTopic());
				// Each message has its own try, so one failed publish does not stop the messages
				// after it.
				try {
					dcClient.publish(reItem.getTopic(), reItem.getPayload());
				} catch (Exception e) {
					logger.error("errMessage={}, errStack={}", e.getMessage(), e.getStackTrace());
				}
			} else {
				logger.warn("Dropping(no DC client configured) {} -> {}", reItem.getPayload(), reItem.getTopic());
			}
		});
		
	}
}
