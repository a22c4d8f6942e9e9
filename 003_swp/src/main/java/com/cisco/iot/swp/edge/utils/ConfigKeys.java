/*
 * Holds the section and key names used to look up settings in the flattened configuration, where a
 * full key is the section, KEY_PATH_DELIM, then the key, as in logging.log_level_file.
 */
package com.cisco.iot.swp.edge.utils;

public class ConfigKeys {

	// SECTIONS
	public static final String IOTDC_ATTRIBUTES = "_cisco_mqtt_attributes"; // mqtt specific
	public static final String RULE_PROCESSOR_SECTION = "rule_processor";
	public static final String LOGGING_SECTION = "logging";
	public static final String APPLICATION_SECTION = "application";

	// ATTRIBUTES
	public static final String NUMBER_OF_DEVICES = "device.number";
	/**
	 * Followed directly by the device index, as in device3, with no delimiter in between.
	 */
	public static final String DEVICE = "device";
	public static final String DEVICE_ID = "id";
	public static final String DEVICE_TAG = "tag"; 

	public static final String DEVICE_TOPIC_OBSERVATION = "topic.observation";
	public static final String DEVICE_TOPIC_COMMAND = "topic.command";

	public static final String DEVICE_IP = "ip";
	public static final String DEVICE_PORT = "port";

	public static final String RULE_SET = "rule_set";

	public static final String LOG_NAME = "log_file_name";
	public static final String LOG_PATTERN = "log_line_pattern";
	public static final String LOG_LEVEL_FILE = "log_level_file"; 
	public static final String LOG_LEVEL_CONSOLE = "log_level_console"; 
	public static final String LOG_FILE_PATTERN = "log_file_pattern";
	
	public static final String APP_POLLING_INTERVAL = "polling.interval";
	public static final String KEY_PATH_DELIM = ".";
}
