/*
 * Loads an INI configuration from the working directory, builds a table of devices keyed by device
 * tag, and turns each observation into outgoing messages. The constructor runs init, which parses
 * the file through ConfigHelper to fill configProps, deviceAttributes and ruleSet. It builds a
 * MessageProcessor only when a rule set is configured. ProcessData then looks up the asset and,
 * with a processor, makes one message per action, appending the action topic to the device's
 * observation topic. Without a processor it passes the raw data unchanged to that topic.
 */
package com.cisco.iot.swp.edge.re;

import com.cisco.iot.swp.dsl.utils.Action;
import com.cisco.iot.swp.dsl.utils.RuleProcessorException;
import com.cisco.iot.swp.edge.utils.ConfigHelper;
import com.cisco.iot.swp.edge.utils.ConfigKeys;
import com.cisco.iot.swp.edge.utils.DeviceAttributes;
import com.cisco.iot.swp.mqtt.client.ICloudConnectClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEngine {
	private static Logger logger = LoggerFactory.getLogger(RuleEngine.class);

	/**
	 * Read as a system property, so the config file name is resolved against the JVM's working
	 * directory.
	 */
	private static final String APPLICATION_DIRECTORY_ENV = "user.dir";
	private static final String META_DATA_ASSET_NAME = "\"asset_name\"";

	// defaults
	private String INI_CONFIG_FILE_NAME = "package_config.ini";

	/**
	 * Keyed by device tag, not device id, and replaced with a new empty map on every init call.
	 */
	private Map<String, DeviceAttributes> deviceAttributes = null;

	protected Properties configProps = null;
	private String ruleSet = null;
	protected MessageProcessor msgProcessor = null;
	
	private ICloudConnectClient dcClient = null;

	public RuleEngine(String configFile) throws RuleProcessorException {
		logger.info("Created rule processor with configFile...");
		init(configFile);
	}

	/**
	 * Calling init again re-reads the file and replaces the device map, the properties, the rule
	 * set and the processor.
	 */
	public void init(String iniFile) throws RuleProcessorException {
		if (iniFile == null || iniFile.isEmpty()) {
			throw new RuleProcessorException("Configuration file cannot be null or empty");
		}
		this.INI_CONFIG_FILE_NAME = iniFile;
		init(); 
	}

	private void init() throws RuleProcessorException {
		deviceAttributes = new HashMap<>();
		String appDirStr = System.getProperty(APPLICATION_DIRECTORY_ENV);
		File directory = new File(appDirStr);
		File configFile = new File(directory, INI_CONFIG_FILE_NAME);
		// Fails here so that a missing or unreadable file is reported by its full path before any
		// parsing starts.
		if (!configFile.exists() || !configFile.canRead()) {
			throw new RuleProcessorException("Could not find configuration file: " + configFile);
		}

		parseIniFile(configFile);

		// prepare message processor if ruleset is provided, else the message will be
		// processed as is (pass through)
		if (ruleSet != null && !ruleSet.isEmpty()) {
			logger.info("Creating message processor using ruleset {}", ruleSet);
			msgProcessor = new MessageProcessor(ruleSet);
		} else {
			logger.info("No message processor as the ruleset is empty (Data is pass through) ");
			msgProcessor = null;
		}
	}

	/**
	 * Returns null, not an empty list, when the asset is unknown or has no observation topic, so
	 * callers must check for null. For example, observation topic "obs/dev1" and action topic
	 * "/alarm" give "obs/dev1/alarm", since the two are joined with no separator.
	 */
	public List<REMessage> ProcessData(String assetName, String observationData) throws RuleProcessorException {
		// assetName is matched against device tags, the keys of the map.
		if (!deviceAttributes.containsKey(assetName)) {
			logger.info("Data from device {} not found in the configuration (skipping)", assetName);
			return null;
		}

		String topicName = deviceAttributes.get(assetName).getTopicObservation();
		if (topicName == null || topicName.isEmpty()) {
			logger.error("Could not publish the message for device [{}] (missing obsv. topic name in configuration)",
					assetName);
			return null;
		}
		List<REMessage> reMessages = new ArrayList<>();
		// now proces the message
		if (msgProcessor != null) {
			// The rules receive the asset name as JSON metadata next to the raw observation.
			String metaData = getMetaDataJsonString(assetName);
			logger.debug("Processing data: {} meta-data {}", observationData, metaData);
			List<Action> actions = msgProcessor.processMessage(observationData, metaData);
			for (Action actionItem : actions) {				
				reMessages.add(new REMessage(actionItem.getPayload(), topicName + actionItem.getTopic(), actionItem.getEndPoint(), actionItem.getActionType(), actionItem.getBatchMode()));
				logger.debug("RE message Payload {} -> {}", actionItem.getPayload(), topicName + actionItem.getTopic());
			}
		} else { // pass through
			logger.debug("Obsv. Payload  {} -> {}", observationData, topicName);
			reMessages.add(new REMessage(observationData, topicName));
		}
		logger.debug("RE action generated : {}", reMessages.size());
		return reMessages;
	}

	public String getConfiguredRuleSet() {
		return ruleSet;
	}

	public Map<String, DeviceAttributes> getDeviceAttributes() {
		return deviceAttributes;
	}
	
	public Properties getConfiguration() {
		return configProps;
	}

	/**
	 * Order matters: configProps must be set before the device details and the rule set are read
	 * from it.
	 */
	private void parseIniFile(File configFile) throws RuleProcessorException {
		logger.info("Parsing the configuration file : {}", configFile.getAbsolutePath());

		// get the properties from the configuration file
		try {
			configProps = ConfigHelper.parseFile(configFile);
		} catch (IOException e) {
			throw new RuleProcessorException("Could not parse the configuration file: " + configFile.getAbsolutePath());
		}

		// get the device details from the configuration
		ConfigHelper.deviceDetailsFromConfig(configProps, deviceAttributes);

		// get the ruleset
		ruleSet = configProps.getProperty(ConfigKeys.RULE_PROCESSOR_SECTION + "." + ConfigKeys.RULE_SET);
		logger.info("Configured Rule set : {}", ruleSet);
	}

	/**
	 * Builds a one-field JSON object; for example, asset "pump1" gives {"asset_name":"pump1"}.
	 */
	private String getMetaDataJsonString(String assetName) {
		return "{" + META_DATA_ASSET_NAME + ":\"" + assetName + "\"}";
	}
}
