package com.cisco.iot.swp.device.sdk.common.utils;

import static com.cisco.iot.swp.device.sdk.common.utils.BaseConstantsUserParams.APPLICATION_SECTION;
import static com.cisco.iot.swp.device.sdk.common.utils.BaseConstantsUserParams.IOTDC_ATTRIBUTES_SECTION;
import static com.cisco.iot.swp.device.sdk.common.utils.BaseConstantsUserParams.KEY_PATH_DELIM_IOTDC_SECTION;
import static com.cisco.iot.swp.device.sdk.common.utils.BaseConstantsUserParams.KEY_PATH_DELIM_USER_SECTION;
import static com.cisco.iot.swp.device.sdk.common.utils.BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER;

import com.cisco.iot.swp.device.sdk.common.exception.EIoTDeviceSDKCommonErrorCode;
import com.cisco.iot.swp.device.sdk.common.exception.IoTDeviceSDKCommonException;
import com.cisco.iot.swp.device.sdk.common.model.config.DeviceAttributes;
import com.cisco.iot.swp.device.sdk.common.model.config.GatewayAttributes;
import com.cisco.iot.swp.device.sdk.common.model.config.LoggingConfigParameters;
import com.cisco.iot.swp.device.sdk.common.model.config.MQTTAttributes;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.ini4j.Profile;
import org.ini4j.Wini;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to parse the INI file
 */
public final class ConfigHelper {

    /** The logger. */
    private static Logger logger = LoggerFactory.getLogger(ConfigHelper.class);

    /** defines the topic delimiter. */
    public static final String TOPIC_DELIMITER = "/";

    /** defines the keep alive message. */
    public static final String TOPIC_KEEP_ALIVE = "keepalive";

    /** defines the diagnostic message. */
    public static final String TOPIC_DIAGNOSTIC = "diagnostic";

    /** define the message status. */
    public static final String TOPIC_MESSAGE_STATUS = "command";

    /**
     * Instantiates a new config helper.
     *
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    private ConfigHelper() throws IOException {
    }

    /**
     * Parses the file.
     *
     * @param configIniFile
     *            the config ini file
     * @return the properties
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public static Properties parseFile(File configIniFile) throws IOException {

        // Each entry becomes a property keyed "section.key". For example, key gw.id in section
        // _cisco_mqtt_attributes is stored as "_cisco_mqtt_attributes.gw.id". Every getter below
        // builds its lookup key the same way.
        Wini ini = new Wini(configIniFile);
        Properties props = new Properties();

        for (Map.Entry<String, Profile.Section> secEntry : ini.entrySet()) {
            Profile.Section section = secEntry.getValue();

            for (Map.Entry<String, String> configItems : section.entrySet()) {

                // A password is not written to the log.
                logger.debug("Config: " + section.getName() + "." + configItems.getKey() + "="
                        + (configItems.getKey().contains("password") ? "****" : configItems.getValue()));

                // Properties keeps one value per key, so a repeated "section.key" pair keeps the
                // value that is set last.
                props.setProperty(section.getName() + "." + configItems.getKey(), configItems.getValue());
            }

        }
        return props;
    }

    /**
     * Gets the gateway attributes from config.
     *
     * @param configProps
     *            the config props
     * @return the gateway details from config
     */
    public static GatewayAttributes getGatewayDetailsFromConfig(Properties configProps) {
        // Keys that are absent leave the matching field null. Nothing is checked here.
        GatewayAttributes gateway = new GatewayAttributes();

        gateway.setGatewayId(configProps.getProperty((IOTDC_ATTRIBUTES_SECTION + SECTION_PARAMETER_DELIMITER)
                + BaseConstantsUserParams.GATEWAY_ID));
        gateway.setGatewayPassword(configProps.getProperty((IOTDC_ATTRIBUTES_SECTION + SECTION_PARAMETER_DELIMITER)
                + BaseConstantsUserParams.GATEWAY_PASSWORD));
        gateway.setGatewayObservationTopic(configProps.getProperty((IOTDC_ATTRIBUTES_SECTION
                + SECTION_PARAMETER_DELIMITER) + BaseConstantsUserParams.GATEWAY_TOPIC_OBSERVATION));
        gateway.setGatewayCommandTopic(configProps.getProperty((IOTDC_ATTRIBUTES_SECTION + SECTION_PARAMETER_DELIMITER)
                + BaseConstantsUserParams.GATEWAY_TOPIC_COMMAND));

        return gateway;

    }

    /**
     * Gets the MQTT broker details from INI config file.
     *
     * @param configProps
     *            the config props
     * @return the MQTT details from config
     */
    public static MQTTAttributes getMQTTDetailsFromConfig(Properties configProps) {
        MQTTAttributes mqtt = new MQTTAttributes();

        // Connection tuning is read from the application section, while broker addresses come from
        // _cisco_mqtt_attributes. All values are passed on as unparsed strings.
        mqtt.setConnectionAttempts(configProps.getProperty(BaseConstantsUserParams.APPLICATION_SECTION
                + SECTION_PARAMETER_DELIMITER + BaseConstantsUserParams.CONECTION_ATTEMPTS));

        mqtt.setConnectionTimeout(configProps.getProperty(BaseConstantsUserParams.APPLICATION_SECTION
                + SECTION_PARAMETER_DELIMITER + BaseConstantsUserParams.CONECTION_TIMEOUT));

        mqtt.setMqttBrokerIp(configProps.getProperty((IOTDC_ATTRIBUTES_SECTION + SECTION_PARAMETER_DELIMITER)
                + BaseConstantsUserParams.MQTT_BROKER_IP));

        mqtt.setMqttBrokerIpWebSocket(configProps.getProperty((IOTDC_ATTRIBUTES_SECTION
                + SECTION_PARAMETER_DELIMITER) + BaseConstantsUserParams.MQTT_BROKER_IP_WEB_SOCKET));

        mqtt.setConnectionRetryIntervalSecs(configProps.getProperty(BaseConstantsUserParams.APPLICATION_SECTION
                + SECTION_PARAMETER_DELIMITER + BaseConstantsUserParams.CONECTION_RETRY_INTERVAL));

        mqtt.setConnectionMode(configProps.getProperty(BaseConstantsUserParams.APPLICATION_SECTION
                + SECTION_PARAMETER_DELIMITER + BaseConstantsUserParams.MQTT_CONNECTION_MODE));

        return mqtt;
    }

    /**
     * Gets the rule as string.
     *
     * @param configProps
     *            the config props
     * @return String Rule
     */
    public static String getRule(Properties configProps) {
        return configProps.getProperty(BaseConstantsUserParams.RULE_PROCESSOR_SECTION
                + BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER + BaseConstantsUserParams.RULE_SET);

    }

    /**
     * Gets the logging parameters which is of type {@link LoggingConfigParameters} .
     * 
     * @param configProps
     *            the config props
     *
     * @return the logging params
     */
    public static LoggingConfigParameters getLoggingParameters(Properties configProps) {
        LoggingConfigParameters logParams = new LoggingConfigParameters();
        // The toString call makes a missing log_level_console key throw NullPointerException. A
        // missing file level or file name just stays null.
        logParams
                .setLogLevelConsole((configProps.getProperty(BaseConstantsUserParams.LOGGING_SECTION
                        + SECTION_PARAMETER_DELIMITER + BaseConstantsUserParams.LOG_LEVEL_CONSOLE).toString()));
        logParams.setLogLevelFile(configProps.getProperty((BaseConstantsUserParams.LOGGING_SECTION
                + SECTION_PARAMETER_DELIMITER + BaseConstantsUserParams.LOG_LEVEL_FILE)));
        logParams.setLogFileName(configProps.getProperty(BaseConstantsUserParams.LOGGING_SECTION
                + SECTION_PARAMETER_DELIMITER + BaseConstantsUserParams.LOG_NAME));
        return logParams;
    }

    /**
     * Gets the device details from INI config.
     *
     * @param configProps
     *            the config props
     * @return the device details from config
     */
    public static Map<String, DeviceAttributes> getDeviceDetailsFromConfig(Properties configProps) {
        logger.debug("Initializing the device attributes");
        Map<String, DeviceAttributes> deviceAttributes = new HashMap<String, DeviceAttributes>();
        String	noDeviceStr = configProps.getProperty(IOTDC_ATTRIBUTES_SECTION + SECTION_PARAMETER_DELIMITER
                + BaseConstantsUserParams.NUMBER_OF_DEVICES);
        // A missing or empty device count returns null rather than an empty map. A count of "0"
        // gives an empty map instead, so callers must handle both.
        if ((noDeviceStr == null) || (noDeviceStr.isEmpty())) {
            logger.info("Number of configured device is 0");
            return null;

        }

        // A non-numeric count throws NumberFormatException. A zero or negative count skips the
        // loop.
        int noDevices = Integer.parseInt(noDeviceStr);
        

        // Devices are numbered from 1. Attributes-section keys use "." after the index, but
        // application-section keys use "_". For example, "_cisco_mqtt_attributes.device2.id" and
        // "application.device2_ip".
        for (int devIdx = 1; devIdx <= noDevices; devIdx++) {

            // get device id in ini
            String devId = configProps.getProperty(IOTDC_ATTRIBUTES_SECTION + SECTION_PARAMETER_DELIMITER
                    + BaseConstantsUserParams.DEVICE + devIdx + KEY_PATH_DELIM_IOTDC_SECTION
                    + BaseConstantsUserParams.DEVICE_ID);
            String devTag = configProps.getProperty(IOTDC_ATTRIBUTES_SECTION + SECTION_PARAMETER_DELIMITER
                    + BaseConstantsUserParams.DEVICE + devIdx + KEY_PATH_DELIM_IOTDC_SECTION
                    + BaseConstantsUserParams.DEVICE_TAG);
            // get observation topic for curent device
            String obsvTopic = configProps.getProperty(IOTDC_ATTRIBUTES_SECTION + SECTION_PARAMETER_DELIMITER
                    + BaseConstantsUserParams.DEVICE + devIdx + KEY_PATH_DELIM_IOTDC_SECTION
                    + BaseConstantsUserParams.DEVICE_TOPIC_OBSERVATION);
            // get command topic for current device
            String cmdTopic = configProps.getProperty(IOTDC_ATTRIBUTES_SECTION + SECTION_PARAMETER_DELIMITER
                    + BaseConstantsUserParams.DEVICE + devIdx + KEY_PATH_DELIM_IOTDC_SECTION
                    + BaseConstantsUserParams.DEVICE_TOPIC_COMMAND);
            // get ip for current device
            String devIp = configProps.getProperty(APPLICATION_SECTION + SECTION_PARAMETER_DELIMITER
                    + BaseConstantsUserParams.DEVICE + devIdx + KEY_PATH_DELIM_USER_SECTION
                    + BaseConstantsUserParams.DEVICE_IP);
            // get port for current device
            String devPort = configProps.getProperty(APPLICATION_SECTION + SECTION_PARAMETER_DELIMITER
                    + BaseConstantsUserParams.DEVICE + devIdx + KEY_PATH_DELIM_USER_SECTION
                    + BaseConstantsUserParams.DEVICE_PORT);
            // A device without an id is skipped, so its index has no entry in the map.
            if ((devId == null) || (devId.isEmpty())) {
                logger.error("Missing device Id in the configuration [{}].",devIdx);
                continue;

            }

            // A missing observation topic is only logged, and the device is still stored.
            if ((obsvTopic == null) || (obsvTopic.isEmpty())) {

                logger.error("Missing destination topic for device {} in the configuration (message will be dropped)",
                        devId);

            }

            // The object is built and logged before the tag check, so devices that get rejected
            // still show up in the debug log.
            DeviceAttributes devAttrs = new DeviceAttributes(devId, devTag, obsvTopic, cmdTopic, devIp, devPort);
            logger.debug("Device attribute : {}", devAttrs.toString());
            // A missing tag drops the device even though all its other fields are present.
            if ((devTag == null) || (devTag.isEmpty())) {

                logger.error("Missing mandatory device tag in the configuration for device id {}", devId);
                continue;
            }

            // The map key is the index as a string ("1", "2", ...), not the device id. Two devices
            // with the same id are therefore both kept.
            deviceAttributes.put(String.valueOf(devIdx), devAttrs);
        }

        return deviceAttributes;
    }

    /**
     * Retrieves the keepalive topic for device.
     *
     * @param dev
     *            the device attributes
     * @return the keep alive topic for device
     */
    public static String getKeepAliveTopicForDevice(DeviceAttributes dev) {
        String topic = dev.getTopicObservation();
        // No delimiter is inserted, so the observation topic must carry its own trailing
        // separator. For example, "/a/b/" gives "/a/b/keepalive".
        return topic + TOPIC_KEEP_ALIVE;
    }

    /**
     * Retrieves the diagnostic topic for device.
     *
     * @param dev
     *            the device attributes
     * @return the diagnostic topic for device
     */
    public static String getDiagnosticTopicForDevice(DeviceAttributes dev) {
        String topic = dev.getTopicObservation();
        return topic + TOPIC_DIAGNOSTIC;
    }

    /**
     * Retrieves the message status topic for device.
     *
     * @param dev
     *            the device attributes
     * @return the message status topic for device
     */
    public static String getMessageStatusTopicForDevice(DeviceAttributes dev) {
        String topic = dev.getTopicObservation();
        // The status suffix is "command", appended directly to the observation topic.
        return topic + TOPIC_MESSAGE_STATUS;
    }

    /**
     * Retrieves the keepalive topic for gateway.
     *
     * @param gateway
     *            the gateway attributes
     * @return the keep alive topic for gateway
     */
    public static String getKeepAliveTopicForGateway(GatewayAttributes gateway) {
        String topic = gateway.getGatewayObservationTopic();
        return topic + TOPIC_KEEP_ALIVE;
    }

    /**
     * Retrieves the diagnostic topic for gateway.
     *
     * @param gateway
     *            the gateway attributes
     * @return the diagnostic topic for gateway
     */
    public static String getDiagnosticTopicForGateway(GatewayAttributes gateway) {
        String topic = gateway.getGatewayObservationTopic();
        return topic + TOPIC_DIAGNOSTIC;
    }

    /**
     * Retrieves the message status topic for gateway.
     *
     * @param gateway
     *            the gateway attributes
     * @return the message status topic for gateway
     */
    public static String getMessageStatusTopicForGateway(GatewayAttributes gateway) {
        String topic = gateway.getGatewayObservationTopic();
        return topic + TOPIC_MESSAGE_STATUS;
    }

    /**
     * Returns the batch topic to be used to publish data over MQTT.
     *
     * @param gateway
     *            the gateway attributes
     * @return the batch zip topic for gateway
     */
    public static String getBatchZipTopicForGateway(GatewayAttributes gateway) throws IoTDeviceSDKCommonException {

        String gwTopic = gateway.getGatewayObservationTopic();
        if ((gwTopic != null) && (!gwTopic.isEmpty())) {

            // Because the topic starts with "/", split[0] is empty and the segments start at index
            // 1. The split needs at least five elements, otherwise indexing throws
            // ArrayIndexOutOfBoundsException.
            String[] split = gwTopic.split(BaseConstantsUserParams.TOPIC_DELIMITER);

            // Segment 3 is replaced by the message format and anything after segment 4 is dropped.
            // For example, "/a/b/c/d/e" splits to ["", "a", "b", "c", "d", "e"] and gives
            // "/a/b/ZiJ/d".
            String batchTopic = TOPIC_DELIMITER + split[1] + TOPIC_DELIMITER + split[2] + TOPIC_DELIMITER
                    +BaseConstantsUserParams.TOPIC_MESSAGE_FORMAT + TOPIC_DELIMITER
                    + split[4];

            logger.debug("msg='Batch topic publish={}'", batchTopic);
            return batchTopic;

        } else {
            // A null or empty gateway observation topic cannot produce a batch topic, so it fails
            // with a dedicated error code.
            throw new IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode.GW_TOPIC_OBSERVATION_MISSING, gwTopic);

        }

    }
    
	/**
	 * The batch policy getters return the raw string, or null when the key is absent. Parsing is
	 * left to the caller.
	 */
	public static String getSizePolicy(Properties props) {

		return props.getProperty(BaseConstantsUserParams.APPLICATION_SECTION
				+ SECTION_PARAMETER_DELIMITER
				+ BaseConstantsUserParams.BATCH_POLICY_SIZE_BYTES);
	}

	public static String getNumberOfMessagePolicy(Properties props) {

		return props.getProperty(BaseConstantsUserParams.APPLICATION_SECTION
				+ SECTION_PARAMETER_DELIMITER
				+ BaseConstantsUserParams.BATCH_POLICY_NUM_MSG);
	}

	public static String getTimeoutInSecsPolicy(Properties props) {

		return props.getProperty(BaseConstantsUserParams.APPLICATION_SECTION
				+ SECTION_PARAMETER_DELIMITER
				+ BaseConstantsUserParams.BATCH_POLICY_TIMEOUT_SECS);
	}

}
