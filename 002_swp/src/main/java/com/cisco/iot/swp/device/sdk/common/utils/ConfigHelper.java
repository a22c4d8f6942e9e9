/*
 * Turns an INI configuration file into typed settings for the SDK. parseFile flattens every
 * section into one Properties object with keys of the form section.key. The get... methods then
 * read fixed keys from that object to fill gateway, MQTT, logging and per-device attribute
 * objects, or to return single raw values. Those readers share nothing but the logger; each needs
 * only Properties with the layout parseFile produces. The remaining methods derive MQTT topic
 * strings from the observation topics of gateway and device objects built earlier.
 */
package com.cisco.iot.swp.device.sdk.common.utils;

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

public final class ConfigHelper {

    private static Logger logger = LoggerFactory
            .getLogger(ConfigHelper.class);

    public static final String TOPIC_DELIMITER = "/";
    /**
     * Suffixes appended with no separator to an observation topic by the topic helpers below.
     */
    public static final String TOPIC_KEEP_ALIVE = "keepalive";
    public static final String TOPIC_DIAGNOSTIC = "diagnostic";
    public static final String TOPIC_MESSAGE_STATUS = "command";

    // Prevent instantiation
    private ConfigHelper() throws IOException {
    }


    /**
     * Reads the file with ini4j and copies every entry of every section into a flat Properties
     * object. For example, entry mqtt.broker in section _cisco_mqtt_attributes becomes key
     * _cisco_mqtt_attributes.mqtt.broker. A repeated full key overwrites the earlier value, and
     * read or format errors surface as IOException from the Wini constructor.
     */
    public static Properties parseFile(File configIniFile) throws IOException {
        Wini ini = new Wini(configIniFile);
        Properties props = new Properties();
        // Parse all configuration items
        for (Map.Entry<String, Profile.Section> secEntry : ini.entrySet()) {
            Profile.Section section = secEntry.getValue();
            for (Map.Entry<String, String> configItems : section.entrySet()) {
                // A password is not written to the log.
                logger.debug("Config: " + section.getName() + "." + configItems.getKey() + "="
                        + (configItems.getKey().contains("password") ? "****" : configItems.getValue()));
                // The dot here must match SECTION_PARAMETER_DELIMITER, because every reader below
                // rebuilds keys with it; changing one without the other makes all lookups return
                // null.
                props.setProperty(
                        section.getName() + "." + configItems.getKey(),
                        configItems.getValue());
            }
        }
        return props;

    }

    /**
     * Fills a GatewayAttributes from the _cisco_mqtt_attributes section. Any key absent from
     * configProps is passed to its setter as null, because getProperty returns null for a missing
     * key.
     */
    public static GatewayAttributes getGatewayDetailsFromConfig(Properties configProps) {

        // Create new gateway object
        final GatewayAttributes gateway = new GatewayAttributes();

        gateway.setGatewayId(configProps.getProperty(BaseConstantsUserParams.IOTDC_ATTRIBUTES_SECTION +
                BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER +
                BaseConstantsUserParams.GATEWAY_ID));
        gateway.setGatewayPassword(configProps.getProperty(BaseConstantsUserParams.IOTDC_ATTRIBUTES_SECTION +
                BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER +
                BaseConstantsUserParams.GATEWAY_PASSWORD));
        gateway.setGatewayObservationTopic(configProps.getProperty(BaseConstantsUserParams.IOTDC_ATTRIBUTES_SECTION +
                BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER +
                BaseConstantsUserParams.GATEWAY_TOPIC_OBSERVATION));

        gateway.setGatewayCommandTopic(configProps.getProperty(BaseConstantsUserParams.IOTDC_ATTRIBUTES_SECTION +
                BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER +
                BaseConstantsUserParams.GATEWAY_TOPIC_COMMAND));

        // /v1/<gateway_id>/json-env/dev2app/
        String envelopedMsgTopic = BaseConstantsUserParams.TOPIC_DELIMITER +
                BaseConstantsUserParams.SUPPORTED_MQTT_TOPIC_VERSION +
                BaseConstantsUserParams.TOPIC_DELIMITER + gateway.getGatewayId() +
                BaseConstantsUserParams.TOPIC_DELIMITER;
        envelopedMsgTopic = envelopedMsgTopic + BaseConstantsUserParams.ENVELOPE_TOPIC_MESSAGE_FORMAT +
                BaseConstantsUserParams.TOPIC_DELIMITER + BaseConstantsUserParams.MESSAGE_DIRECTION +
                BaseConstantsUserParams.TOPIC_DELIMITER;
        // The topic is built from the gateway ID set above, so setGatewayId must run first. With
        // ID gw1 the value is /v1/gw1/json-env/dev2app/.
        gateway.setGatewayEnvelopeObsvTopic(envelopedMsgTopic);


        gateway.setGatewayName(configProps.getProperty(BaseConstantsUserParams.IOTDC_ATTRIBUTES_SECTION +
                BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER +
                BaseConstantsUserParams.GATEWAY_NAME));

        gateway.setGatewaySerial(configProps.getProperty(BaseConstantsUserParams.IOTDC_ATTRIBUTES_SECTION +
                BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER +
                BaseConstantsUserParams.GATEWAY_SERIAL));

        gateway.setGatewayUuid(configProps.getProperty(BaseConstantsUserParams.IOTDC_ATTRIBUTES_SECTION +
                BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER +
                BaseConstantsUserParams.GATEWAY_UUID));

        gateway.setSubnetRange(configProps.getProperty(BaseConstantsUserParams.IOTDC_ATTRIBUTES_SECTION +
                BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER +
                BaseConstantsUserParams.GATEWAY_SUBNET_RANGE));

        // True only when application.include_meta_data_with_msg is exactly true; see
        // useEnvelopeForMessages.
        gateway.setUseEnvelop(
                useEnvelopeForMessages(configProps));

        // Return populated gateway object
        return gateway;
    }

    /**
     * Connection attempts, timeout, retry interval, mode, QoS and persistence come from the
     * application section, while both broker addresses come from _cisco_mqtt_attributes. String
     * settings are passed through unparsed and may be null.
     */
    public static MQTTAttributes getMQTTDetailsFromConfig(Properties configProps) {

        // Create new MQTT attributes object
        final MQTTAttributes mqtt = new MQTTAttributes();

        mqtt.setConnectionAttempts(configProps.getProperty(BaseConstantsUserParams.APPLICATION_SECTION +
                BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER +
                BaseConstantsUserParams.CONECTION_ATTEMPTS));

        mqtt.setConnectionTimeout(configProps.getProperty(BaseConstantsUserParams.APPLICATION_SECTION +
                BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER +
                BaseConstantsUserParams.CONECTION_TIMEOUT));

        mqtt.setMqttBrokerIp(configProps.getProperty(BaseConstantsUserParams.IOTDC_ATTRIBUTES_SECTION +
                BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER +
                BaseConstantsUserParams.MQTT_BROKER_IP));

        mqtt.setMqttBrokerIpWebSocket(configProps.getProperty(BaseConstantsUserParams.IOTDC_ATTRIBUTES_SECTION +
                BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER +
                BaseConstantsUserParams.MQTT_BROKER_IP_WEB_SOCKET));

        mqtt.setConnectionRetryIntervalSecs(configProps.getProperty(BaseConstantsUserParams.APPLICATION_SECTION +
                BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER +
                BaseConstantsUserParams.CONECTION_RETRY_INTERVAL));

        mqtt.setConnectionMode(configProps.getProperty(BaseConstantsUserParams.APPLICATION_SECTION +
                BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER +
                BaseConstantsUserParams.MQTT_CONNECTION_MODE));
        final String qosStr = configProps.getProperty(BaseConstantsUserParams.APPLICATION_SECTION +
                BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER +
                BaseConstantsUserParams.MQTT_QOS_MODE);
        // QoS is parsed only when the key exists. A value that is not a decimal integer throws
        // NumberFormatException out of this method.
        if (qosStr != null) {
            mqtt.setQos(Integer.parseInt(configProps.getProperty(BaseConstantsUserParams.APPLICATION_SECTION +
                    BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER +
                    BaseConstantsUserParams.MQTT_QOS_MODE)));
        }

        mqtt.setPersistenceMode(configProps.getProperty(BaseConstantsUserParams.APPLICATION_SECTION +
                BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER +
                BaseConstantsUserParams.MQTT_PERSISTENCE_MODE));
        mqtt.setPersistenceLocation(configProps.getProperty(BaseConstantsUserParams.APPLICATION_SECTION +
                BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER +
                BaseConstantsUserParams.MQTT_FILE_PERSISTENCE_DIRECTORY));

        final String requestTimeoutMs = configProps.getProperty(BaseConstantsUserParams.APPLICATION_SECTION +
                BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER +
                BaseConstantsUserParams.MQTT_REQUEST_TIMEOUT_MS);
        // A missing or empty value is skipped, leaving whatever default MQTTAttributes holds. A
        // non-numeric value still throws NumberFormatException.
        if (requestTimeoutMs != null && !requestTimeoutMs.isEmpty()) {
            mqtt.setRequestTimeoutMs(Integer.parseInt(configProps.getProperty(BaseConstantsUserParams.APPLICATION_SECTION +
                    BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER +
                    BaseConstantsUserParams.MQTT_REQUEST_TIMEOUT_MS)));
        }

        final String maxMsgInFlight = configProps.getProperty(BaseConstantsUserParams.APPLICATION_SECTION +
                BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER +
                BaseConstantsUserParams.MQTT_MAX_MESSAGES_IN_FLIGHT);
        // Same rule as the request timeout: missing or empty is skipped, and non-numeric throws.
        if (maxMsgInFlight != null && !maxMsgInFlight.isEmpty()) {
            mqtt.setMaxMessagesInFlight(Integer.parseInt(configProps.getProperty(BaseConstantsUserParams.APPLICATION_SECTION +
                    BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER +
                    BaseConstantsUserParams.MQTT_MAX_MESSAGES_IN_FLIGHT)));
        }

        // Return populated MQTT attributes object
        return mqtt;
    }

    /**
     * Returns the raw rule_processor.rule_set string, or null when absent.
     */
    public static String getRule(Properties configProps) {
        return configProps.getProperty(BaseConstantsUserParams.RULE_PROCESSOR_SECTION +
                BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER +
                BaseConstantsUserParams.RULE_SET);
    }

    /**
     * Copies the console level, the file level and the log file name from the logging section into
     * a new LoggingConfigParameters.
     */
    public static LoggingConfigParameters getLoggingParameters(Properties configProps) {
        LoggingConfigParameters logParams = new LoggingConfigParameters();
        logParams.setLogLevelConsole(configProps.getProperty(BaseConstantsUserParams.LOGGING_SECTION +
                BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER +
                BaseConstantsUserParams.LOG_LEVEL_CONSOLE).toString());
        logParams.setLogLevelFile(configProps.getProperty(BaseConstantsUserParams.LOGGING_SECTION +
                BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER +
                BaseConstantsUserParams.LOG_LEVEL_FILE));
        logParams.setLogFileName(configProps.getProperty(BaseConstantsUserParams.LOGGING_SECTION +
                BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER +
                BaseConstantsUserParams.LOG_NAME));
        return logParams;
    }

    /**
     * Scans the numbered device entries device1, device2 and so on. It returns a map from the
     * index as a string ("1", "2") to that device's attributes; the map is empty when device1 has
     * no id.
     */
    public static Map<String, DeviceAttributes> getDeviceDetailsFromConfig(Properties configProps) {
        logger.debug("Initializing the device attributes");

        final Map<String, DeviceAttributes> deviceAttributes = new HashMap<String, DeviceAttributes>();
        boolean found = true;
        int devIdx = 0;
        // Scanning ends at the first index with no id, so numbering must be contiguous: with
        // device1 and device3 defined, only device1 is read.
        while (found) {

            devIdx++;

            // For index 2 the key is _cisco_mqtt_attributes.device2.id; the tag and both topics
            // follow the same pattern with their own field names.
            final String devId = configProps.getProperty(BaseConstantsUserParams.IOTDC_ATTRIBUTES_SECTION +
                    BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER + BaseConstantsUserParams.DEVICE + devIdx +
                    BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER + BaseConstantsUserParams.DEVICE_ID);

            if (devId == null || devId.isEmpty()) {
                logger.info("Could not find device with index {}", devIdx);
                found = false;
                break;
            } else {
                logger.info("Found device with index [{}] and device ID [{}]", devIdx, devId);
                //we have a device
                // read device attributes .
                final String devTag = configProps.getProperty(BaseConstantsUserParams.IOTDC_ATTRIBUTES_SECTION +
                        BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER + BaseConstantsUserParams.DEVICE + devIdx +
                        BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER + BaseConstantsUserParams.DEVICE_TAG);

                final String obsvTopic = configProps.getProperty(BaseConstantsUserParams.IOTDC_ATTRIBUTES_SECTION +
                        BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER + BaseConstantsUserParams.DEVICE + devIdx +
                        BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER + BaseConstantsUserParams.DEVICE_TOPIC_OBSERVATION);

                final String cmdTopic = configProps.getProperty(BaseConstantsUserParams.IOTDC_ATTRIBUTES_SECTION +
                        BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER + BaseConstantsUserParams.DEVICE + devIdx +
                        BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER + BaseConstantsUserParams.DEVICE_TOPIC_COMMAND);

                // IP and port come from the application section with an underscore before the
                // field, e.g. application.device2_ip and application.device2_port. Either may be
                // null.
                final String devIp = configProps.getProperty(BaseConstantsUserParams.APPLICATION_SECTION +
                        BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER + BaseConstantsUserParams.DEVICE + devIdx +
                        BaseConstantsUserParams.KEY_PATH_DELIM_USER_SECTION + BaseConstantsUserParams.DEVICE_IP);

                final String devPort = configProps.getProperty(BaseConstantsUserParams.APPLICATION_SECTION +
                        BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER + BaseConstantsUserParams.DEVICE + devIdx +
                        BaseConstantsUserParams.KEY_PATH_DELIM_USER_SECTION + BaseConstantsUserParams.DEVICE_PORT);

                // A missing observation topic is only logged; the device is still built and can
                // still be stored.
                if (obsvTopic == null || obsvTopic.isEmpty()) {
                    logger.error("Missing destination topic for device {} in the configuration (message will be dropped)", devId);
                }

                final DeviceAttributes devAttrs = new DeviceAttributes(
                        devId,
                        devTag,
                        obsvTopic,
                        cmdTopic,
                        devIp,
                        devPort);
                logger.debug("Device attribute : {}", devAttrs.toString());
                // Devices without a tag are skipped; the map is keyed by device index
                if (devTag == null || devTag.isEmpty()) {
                    logger.error("Missing mandatory device tag in the configuration for device id {}", devId);
                } else {
                    // A tagless device is not stored, yet the scan continues with the next index,
                    // so the map keys can skip numbers, e.g. "1" and "3" only.
                    deviceAttributes.put(String.valueOf(devIdx), devAttrs);
                }
            }
        }

        return deviceAttributes;
    }

    /**
     * Method to return the keep alive topic for a device
     * The keep alive topic will have 'keepalive' appended to the existing topic for the device
     *
     * @param dev device attributes
     * @return String
     */
    public static String getKeepAliveTopicForDevice(final DeviceAttributes dev) {
        // No separator is inserted, so observation topic /v1/gw1/json/dev2app/ yields
        // /v1/gw1/json/dev2app/keepalive. A topic without a trailing slash would run the two words
        // together.
        String topic = dev.getTopicObservation();
        topic += TOPIC_KEEP_ALIVE;
        return topic;
    }

    /**
     * Method to return the diagnostic topic for a device
     * The diagnostic topic will have 'diagnostic' appended to the existing topic for the device
     *
     * @param dev device instance
     * @return String
     */
    public static String getDiagnosticTopicForDevice(final DeviceAttributes dev) {
        // Same construction as the device keep alive topic, with diagnostic as the suffix.
        String topic = dev.getTopicObservation();
        topic += TOPIC_DIAGNOSTIC;
        return topic;
    }

    /**
     * Method to return the command status topic for a device
     * The command status topic will have 'command' appended to the existing topic for the device
     *
     * @param dev device instance
     * @return String
     */
    public static String getMessageStatusTopicForDevice(final DeviceAttributes dev) {
        // Same construction with command as the suffix, e.g. /v1/gw1/json/dev2app/command.
        String topic = dev.getTopicObservation();
        topic += TOPIC_MESSAGE_STATUS;
        return topic;
    }

    /**
     * Method to return the keep alive topic for a gateway
     * The keep alive topic will have 'keepalive' appended to the existing topic for the gateway
     *
     * @param gateway gateway instance
     * @return String
     */
    public static String getKeepAliveTopicForGateway(final GatewayAttributes gateway) {
        // Gateway counterpart of the device helper: keepalive is appended directly to the gateway
        // observation topic.
        String topic = gateway.getGatewayObservationTopic();
        topic += TOPIC_KEEP_ALIVE;
        return topic;
    }

    /**
     * Method to return the diagnostic topic for a gateway
     * The diagnostic topic will have 'diagnostic' appended to the existing topic for the gateway
     *
     * @param gateway gateway instance
     * @return String
     */
    public static String getDiagnosticTopicForGateway(final GatewayAttributes gateway) {
        // Appends diagnostic directly to the gateway observation topic.
        String topic = gateway.getGatewayObservationTopic();
        topic += TOPIC_DIAGNOSTIC;
        return topic;
    }

    /**
     * Method to return the command status topic for a gateway
     * The command status topic will have 'command' appended to the existing topic for the gateway
     *
     * @param gateway gateway instance
     * @return String
     */
    public static String getMessageStatusTopicForGateway(final GatewayAttributes gateway) {
        // Appends command directly to the gateway observation topic.
        String topic = gateway.getGatewayObservationTopic();
        topic += TOPIC_MESSAGE_STATUS;
        return topic;
    }

    /**
     * Method to return the batch zip topic for a gateway
     * The batch topic is built from the gateway observation topic with its format element replaced by 'ZiJ'
     *
     * @param gateway gateway instance
     * @return String
     */
    public static String getBatchZipTopicForGateway(final GatewayAttributes gateway) throws IoTDeviceSDKCommonException {
        // Null and empty topics are rejected with GW_TOPIC_OBSERVATION_MISSING before any
        // splitting happens.
        String gwTopic = gateway.getGatewayObservationTopic();
        if (gwTopic == null || gwTopic.isEmpty()) {
            throw new IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode.GW_TOPIC_OBSERVATION_MISSING, gwTopic);
        }
        // The leading slash gives an empty first element, and split drops trailing empty ones:
        // /v1/gw1/json/dev2app/ gives ["", v1, gw1, json, dev2app].
        String[] split = gwTopic.split("/");


        // Keeps elements 1, 2 and 4 and puts ZiJ in place of element 3, so the example becomes
        // /v1/gw1/ZiJ/dev2app with no trailing slash. The topic needs at least five elements, or
        // indexing throws ArrayIndexOutOfBoundsException.
        String batchTopic = "/" + split[1] + "/" + split[2] + "/" + BaseConstantsUserParams.TOPIC_MESSAGE_FORMAT + "/" + split[4];

        logger.debug("msg='Batch topic publish={}'", batchTopic);

        return batchTopic;
    }

    /**
     * The three batch policy getters return raw strings from the application section, or null when
     * a key is absent; none of them parses a number.
     */
    public static String getSizePolicy(Properties configProps) {
        return configProps.getProperty(BaseConstantsUserParams.APPLICATION_SECTION +
                BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER + BaseConstantsUserParams.BATCH_POLICY_SIZE_BYTES);
    }

    public static String getNumberOfMessagePolicy(Properties configProps) {
        return configProps.getProperty(BaseConstantsUserParams.APPLICATION_SECTION +
                BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER + BaseConstantsUserParams.BATCH_POLICY_NUM_MSG);
    }

    public static String getTimeoutInSecsPolicy(Properties configProps) {
        return configProps.getProperty(BaseConstantsUserParams.APPLICATION_SECTION +
                BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER + BaseConstantsUserParams.BATCH_POLICY_TIMEOUT_SECS);
    }

    /**
     * The comparison is exact and case-sensitive. Only the value true enables the envelope; TRUE,
     * yes, an empty value or a missing key all give false.
     */
    public static boolean useEnvelopeForMessages(Properties configProps) {
        String useEnvelope = configProps.getProperty(BaseConstantsUserParams.APPLICATION_SECTION +
                BaseConstantsUserParams.SECTION_PARAMETER_DELIMITER + BaseConstantsUserParams.SEND_MESSAGE_IN_ENVELOPE);
        if ((useEnvelope != null) && (!useEnvelope.isEmpty()) &&
                (useEnvelope.equals(BaseConstantsUserParams.TRUE_STRING))) {
            return true;
        }
        return false;
    }

}
