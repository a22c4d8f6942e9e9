package com.cisco.iot.swp.device.sdk.common.utils;

/**
 * The class contains the tags of the INI core which are exported to user SDK. No other tag must be present in the INI
 * file.
 */
public class BaseConstantsUserParams {

    // Device sections
    /** IOTDC field. */
    public static final String IOTDC_ATTRIBUTES_SECTION = "_cisco_mqtt_attributes";

    /** Rule processor section. */
    public static final String RULE_PROCESSOR_SECTION = "rule_processor";

    /** Logging section. */
    public static final String LOGGING_SECTION = "logging";
    /** Application section. */
    public static final String APPLICATION_SECTION = "application";

    // Path delimiters for different sections
    /** . field. */
    public static final String KEY_PATH_DELIM_IOTDC_SECTION = ".";
    /** _ field. */
    public static final String KEY_PATH_DELIM_USER_SECTION = "_";

    // Section parameter delimiter
    /** . field. */
    public static final String SECTION_PARAMETER_DELIMITER = ".";

    // MQTT application
    /** mqtt.broker field. */
    public static final String MQTT_BROKER_IP = "mqtt.broker";

    /** mqtt.broker_ws field. */
    public static final String MQTT_BROKER_IP_WEB_SOCKET = "mqtt.broker_ws";

    /** gw.id field. */
    public static final String GATEWAY_ID = "gw.id";

    /** gw.password field. */
    public static final String GATEWAY_PASSWORD = "gw.password";

    /** gw.topic.observation field. */
    public static final String GATEWAY_TOPIC_OBSERVATION = "gw.topic.observation";

    /** gw.topic.command field. */
    public static final String GATEWAY_TOPIC_COMMAND = "gw.topic.command";

    /** device.number field. */
    public static final String NUMBER_OF_DEVICES = "device.number";

    /** device field. */
    public static final String DEVICE = "device";

    /** id field. */
    public static final String DEVICE_ID = "id";

    /** tag field. */
    public static final String DEVICE_TAG = "tag";

    /** topic.observation field. */
    public static final String DEVICE_TOPIC_OBSERVATION = "topic.observation";

    /** topic.command field. */
    public static final String DEVICE_TOPIC_COMMAND = "topic.command";

    /** polling_interval field. */
    public static final String POLLING_INTERVAL = "polling_interval";

    /** connection_timeout field. */
    public static final String CONECTION_TIMEOUT = "connection_timeout";

    /** connection_attempts field. */
    public static final String CONECTION_ATTEMPTS = "connection_attempts";

    /** connection_retry_interval_secs field. */
    public static final String CONECTION_RETRY_INTERVAL = "connection_retry_interval_secs";

    /** mqtt_connection_mode field. */
    public static final String MQTT_CONNECTION_MODE = "mqtt_connection_mode";

    /** ip field. */
    public static final String DEVICE_IP = "ip";

    /** port field. */
    public static final String DEVICE_PORT = "port";

    /** batch_policy_size_bytes field. */
    public static final String BATCH_POLICY_SIZE_BYTES = "batch_policy_size_bytes";

    /** batch_policy_num_msg field. */
    public static final String BATCH_POLICY_NUM_MSG = "batch_policy_num_msg";

    /** batch_policy_timeout_in_sec field. */
    public static final String BATCH_POLICY_TIMEOUT_SECS = "batch_policy_timeout_in_sec";

    // Logging section.
    /** log_file_name field. */
    public static final String LOG_NAME = "log_file_name";

    /** log_level_file field. */
    public static final String LOG_LEVEL_FILE = "log_level_file";

    /** log_level_console field. */
    public static final String LOG_LEVEL_CONSOLE = "log_level_console";

    // Rule processor
    /** rule_set field. */
    public static final String RULE_SET = "rule_set";

    /** defines the messages direction. **/
    public static final String MESSAGE_DIRECTION = "dev2app";

    /** defines the topic message format. */
    public static final String TOPIC_MESSAGE_FORMAT = "ZiJ";

    /** defines the topic delimiter. */
    public static final String TOPIC_DELIMITER = "/";

    /** The Constant GATEWAY_OBV_BATCH_TOPIC. */
    public static final String GATEWAY_OBV_BATCH_TOPIC = "gateway.obv.batch.topic";

}
