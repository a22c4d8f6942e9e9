/*
 * Reads the INI configuration into flat properties and extracts device entries from them.
 * parseFile turns every key of every section into a "section.key" property.
 * deviceDetailsFromConfig then walks the numbered device keys in that flat form and stores one
 * DeviceAttributes per device tag into the map the caller passes in.
 */
package com.cisco.iot.swp.edge.utils;

import com.cisco.iot.swp.edge.re.RuleEngine;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.ini4j.Profile;
import org.ini4j.Wini;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConfigHelper {
	/**
	 * Created with the RuleEngine class, so these messages appear under that logger's name.
	 */
	private static Logger logger = LoggerFactory.getLogger(RuleEngine.class);
	
	private ConfigHelper() {
		// private constructor (unused)
	}
	
	public static Properties parseFile(File configIniFile) throws IOException {

		Wini ini = new Wini(configIniFile);
		Properties props = new Properties();

		// For example, key rule_set in section [rule_processor] becomes the property
		// rule_processor.rule_set.
		for (Map.Entry<String, Profile.Section> secEntry : ini.entrySet()) {
			Profile.Section section = secEntry.getValue();
			for (Map.Entry<String, String> configItems : section.entrySet()) {
				logger.debug("Config: " + section.getName() + "." + configItems.getKey() + "=" + configItems.getValue());
				props.setProperty(section.getName() + "." + configItems.getKey(), configItems.getValue());
			}

		}
		return props;
	}
	
	/**
	 * Devices are numbered from 1 up to the value of _cisco_mqtt_attributes.device.number. With 2,
	 * keys such as _cisco_mqtt_attributes.device1.id and application.device2.ip are read. A
	 * missing or empty count adds nothing. A count that is not a number throws
	 * NumberFormatException out of this method, and zero or a negative count runs no iterations.
	 */
	public static void deviceDetailsFromConfig(Properties configProps, Map<String, DeviceAttributes> deviceAttributes) {
		logger.debug("Initializing the device attributes");

		String noDeviceStr = configProps.getProperty(ConfigKeys.IOTDC_ATTRIBUTES + ConfigKeys.KEY_PATH_DELIM + ConfigKeys.NUMBER_OF_DEVICES);
		if (noDeviceStr == null || noDeviceStr.isEmpty()) {
			logger.info("Number of configured device is 0");
			return;
		}
		int noDevices = Integer.parseInt(noDeviceStr);
		String devId, devTag, obsvTopic, cmdTopic, devIp, devPort;
		DeviceAttributes devAttrs;

		for (int devIdx = 1; devIdx <= noDevices; devIdx++) {
			devId = configProps.getProperty(
					ConfigKeys.IOTDC_ATTRIBUTES + ConfigKeys.KEY_PATH_DELIM + ConfigKeys.DEVICE + devIdx + 
					ConfigKeys.KEY_PATH_DELIM + ConfigKeys.DEVICE_ID);
			
			devTag = configProps.getProperty(
					ConfigKeys.IOTDC_ATTRIBUTES + ConfigKeys.KEY_PATH_DELIM + ConfigKeys.DEVICE + devIdx + 
					ConfigKeys.KEY_PATH_DELIM + ConfigKeys.DEVICE_TAG);
			
			obsvTopic = configProps.getProperty(
					ConfigKeys.IOTDC_ATTRIBUTES + ConfigKeys.KEY_PATH_DELIM + ConfigKeys.DEVICE + devIdx + 
					ConfigKeys.KEY_PATH_DELIM + ConfigKeys.DEVICE_TOPIC_OBSERVATION);
			
			cmdTopic = configProps.getProperty(
					ConfigKeys.IOTDC_ATTRIBUTES + ConfigKeys.KEY_PATH_DELIM + ConfigKeys.DEVICE + devIdx + 
					ConfigKeys.KEY_PATH_DELIM + ConfigKeys.DEVICE_TOPIC_COMMAND);
			
			devIp = configProps.getProperty(
					ConfigKeys.APPLICATION_SECTION + ConfigKeys.KEY_PATH_DELIM + ConfigKeys.DEVICE + devIdx + 
					ConfigKeys.KEY_PATH_DELIM + ConfigKeys.DEVICE_IP);
			
			devPort = configProps.getProperty(
					ConfigKeys.APPLICATION_SECTION + ConfigKeys.KEY_PATH_DELIM + ConfigKeys.DEVICE + devIdx + 
					ConfigKeys.KEY_PATH_DELIM + ConfigKeys.DEVICE_PORT);

			// An entry without an id is skipped entirely and is never stored.
			if (devId == null || devId.isEmpty()) {
				logger.error("Missing device Id in the configuration [{}].", devIdx);
				continue;
			}
			// A missing observation topic is only logged: the device is still stored, and
			// ProcessData later refuses to publish for it.
			if (obsvTopic == null || obsvTopic.isEmpty()) {
				logger.error("Missing destination topic for device {} in the configuration (message will be dropped)",
						devId);
			}

			devAttrs = new DeviceAttributes(devId, devTag, obsvTopic, cmdTopic, devIp, devPort);
			logger.debug("Device attribute : {}", devAttrs.toString());
			// The tag is the map key, so an entry without one is skipped, and a repeated tag
			// overwrites the earlier device.
			if (devTag == null || devTag.isEmpty()) {
				logger.error("Missing mandatory device tag in the configuration for device id {}", devId);
				continue;
			}
			deviceAttributes.put(devTag, devAttrs);

		}
	}
}
