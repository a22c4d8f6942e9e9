/*
 * Extends the rule engine so that each processed observation is published to the cloud through a
 * data connect client. Both constructors first build the rule engine from the rule in the
 * properties. They then create, initialize and connect the client through the factory, failing
 * with RuleProcessorException if no client results, and finally load device attributes from the
 * same properties. ProcessAndSendDataUsingDcClient runs ProcessData and publishes every resulting
 * message under the gateway topic plus that message's own topic suffix.
 */
package com.cisco.iot.swp.edge.re;

import com.cisco.iot.swp.device.sdk.common.model.config.DeviceAttributes;
import com.cisco.iot.swp.device.sdk.common.utils.ConfigHelper;
import com.cisco.iot.swp.dsl.utils.RuleProcessorException;
import com.cisco.iot.swp.edge.mqtt.client.ICloudConnectClient;
import com.cisco.iot.swp.edge.mqtt.exception.IoTEdgeDcClientException;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * - Processes observation data (metadata: asset-name) through the rule engine
 * and publishes the results using a data connect client
 * 
 *
 */
public class RuleEngineWithDCClient extends RuleEngine {

	private static Logger logger = LoggerFactory.getLogger(RuleEngineWithDCClient.class);
	DataConnectClientType DEFAULT_DC_TYPE = DataConnectClientType.MQTT_SSL_CLIENT;

	private ICloudConnectClient dcClient = null;
	private Properties props;
	private Map<String, DeviceAttributes> deviceAttributes = null;

	/**
	 * Constructor - Using default data connector mqtt ssl client
	 * 
	 * @param props
	 * @throws RuleProcessorException
	 * @throws IoTEdgeDcClientException 
	 */
	public RuleEngineWithDCClient(Properties props) throws RuleProcessorException, IoTEdgeDcClientException {
		// super must run first, so the rule is parsed before props is stored;
		// setupDataConnectClient reads this.props and therefore comes after the assignment.
		super(ConfigHelper.getRule(props));
		this.props = props;
		logger.info("Intializing Rule processor with default Data connect client {}", this.DEFAULT_DC_TYPE);
		this.dcClient = setupDataConnectClient(this.DEFAULT_DC_TYPE);
		// setupDataConnectClient returns null only when the factory has no client for the type.
		// Turning that into an exception means a constructed instance always holds a client.
		if (this.dcClient == null)
			throw new RuleProcessorException("Could not intialize data connect client: " + this.DEFAULT_DC_TYPE);
		this.deviceAttributes = ConfigHelper.getDeviceDetailsFromConfig(props);
	}

	/**
	 * Constructor using Input data connector client parameter
	 * 
	 * @param props
	 * @param dcType
	 * @throws RuleProcessorException
	 * @throws IoTEdgeDcClientException 
	 */
	public RuleEngineWithDCClient(Properties props, DataConnectClientType dcType)
			throws RuleProcessorException, IoTEdgeDcClientException {
		super(ConfigHelper.getRule(props));
		this.props = props;
		// This check runs after super, so the rule is already parsed when a null type is rejected.
		if (dcType == null)
			throw new RuleProcessorException("Input dcType is null: " + dcType);
		logger.info("Intializing Rule processor with default Data connect client {}", dcType);
		this.dcClient = setupDataConnectClient(dcType);
		if (this.dcClient == null)
			throw new RuleProcessorException("Could not intialize data connect client: " + dcType);
		this.deviceAttributes = ConfigHelper.getDeviceDetailsFromConfig(props);		
	}

	/**
	 * Inits and Connect the DC client
	 * 
	 * @param dcType
	 * @throws IoTEdgeDcClientException 
	 * @throws RuleProcessorException 
	 */
	protected ICloudConnectClient setupDataConnectClient(DataConnectClientType dcType) throws RuleProcessorException, IoTEdgeDcClientException {
		ICloudConnectClient cloudConnClient = DataConnectClientFactory.getDataConnectClient(dcType);
		// A null here means the type is unsupported by the factory; the constructors turn it into
		// an exception.
		if (cloudConnClient == null) {
			logger.warn("Could not create a DC client for {} (messages will not be sent outside of gateway)",
					dcType);
			return null;
		}
		
		// init receives the properties before connect is attempted; exceptions other than the two
		// caught below propagate unchanged.
		try {
			cloudConnClient.init(this.props);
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

	/**
	 * Processes/send data, generates MQTT message
	 * 
	 * @param assetName
	 * @param observationData
	 * @param gwTopicObs
	 * @throws RuleProcessorException
	 */
	public void ProcessAndSendDataUsingDcClient(String assetName, String observationData, String gwTopicObs)
			throws RuleProcessorException {
		List<REMessage> reMessages;
		// Processing happens before the topic check, so rule state is updated even when the call
		// then throws for an empty topic.
		reMessages = ProcessData(assetName, observationData);
		if (gwTopicObs == null || gwTopicObs.isEmpty())
			throw new RuleProcessorException("Cannot publish to empty MQTT topic");
		if (reMessages != null && !reMessages.isEmpty()) {
			reMessages.forEach(reItem -> {
				// The suffix is appended with no separator: base gw/obs with the pass-through
				// suffix "" publishes to gw/obs, and with suffix /alarm to gw/obs/alarm.
				String topicPublish = gwTopicObs + reItem.getTopic();
				if (this.dcClient != null) { // forward to data connect client
					logger.debug("Sending  {} -> {}/{}", reItem.getPayload(), topicPublish);
					try {
						this.dcClient.publish(topicPublish, reItem.getPayload());
					} catch (Exception e) {
						logger.error("errMessage={}, errStack={}", e.getMessage(), e.getStackTrace());
					}
				} else { // -- (no data connect client available (drop message)
					logger.warn("Dropping(no DC client configured) {} -> {}", reItem.getPayload(), topicPublish);
				}
			});
		}
	}
}
