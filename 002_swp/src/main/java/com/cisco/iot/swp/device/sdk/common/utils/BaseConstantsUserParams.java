/*
 * Holds the configuration section names, key names and MQTT topic elements that ConfigHelper joins
 * into Properties keys and topic strings. Lookups are built as section plus a dot plus key, e.g.
 * _cisco_mqtt_attributes.gw.id or application.mqtt_qos.
 */
package com.cisco.iot.swp.device.sdk.common.utils;

public class BaseConstantsUserParams {

    /*
     * Configuration section names
     */
    public static final String IOTDC_ATTRIBUTES_SECTION = "_cisco_mqtt_attributes";
    public static final String RULE_PROCESSOR_SECTION = "rule_processor";
    public static final String LOGGING_SECTION = "logging";
    public static final String APPLICATION_SECTION = "application";

    /**
     * The dot separates section from key in every lookup and also appears inside attribute keys
     * such as gw.id. The underscore joins a numbered device to its field in the application
     * section, e.g. application.device2_ip.
     */
    public static final String KEY_PATH_DELIM_IOTDC_SECTION = ".";
    public static final String KEY_PATH_DELIM_USER_SECTION = "_";

    /**
     * Alias of the dot delimiter. ConfigHelper builds every lookup with it, which matches how
     * parseFile joins section and entry names, so both must change together.
     */
    public static final String SECTION_PARAMETER_DELIMITER = KEY_PATH_DELIM_IOTDC_SECTION;

    public static final String MQTT_BROKER_IP = "mqtt.broker";
    public static final String MQTT_BROKER_IP_WEB_SOCKET = "mqtt.broker_ws";
    public static final String GATEWAY_ID = "gw.id";
    public static final String GATEWAY_PASSWORD = "gw.password";
    public static final String GATEWAY_TOPIC_OBSERVATION = "gw.topic.observation";
    public static final String GATEWAY_TOPIC_COMMAND = "gw.topic.command";
    public static final String GATEWAY_NAME = "gw.name";
    public static final String GATEWAY_SERIAL = "gw.serial";
    public static final String GATEWAY_UUID = "gw.uuid";
    public static final String GATEWAY_SUBNET_RANGE = "gw.device_subnet_range";
    public static final String NUMBER_OF_DEVICES = "device.number";
    /**
     * Combined with a 1-based index and a field name, e.g. device1 plus .id gives
     * _cisco_mqtt_attributes.device1.id.
     */
    public static final String DEVICE = "device";
    public static final String DEVICE_ID = "id";
    public static final String DEVICE_TAG = "tag";
    public static final String DEVICE_TOPIC_OBSERVATION = "topic.observation";
    public static final String DEVICE_TOPIC_COMMAND = "topic.command";
    public static final String POLLING_INTERVAL = "polling_interval";
    public static final String CONECTION_TIMEOUT = "connection_timeout";
    public static final String CONECTION_ATTEMPTS = "connection_attempts";
    public static final String CONECTION_RETRY_INTERVAL = "connection_retry_interval_secs";
    public static final String MQTT_CONNECTION_MODE = "mqtt_connection_mode";
    public static final String MQTT_QOS_MODE = "mqtt_qos";
    public static final String MQTT_PERSISTENCE_MODE = "mqtt_persistence_mode";
    public static final String MQTT_FILE_PERSISTENCE_DIRECTORY = "mqtt_file_persistence_directory";
    public static final String MQTT_REQUEST_TIMEOUT_MS = "mqtt_request_timeout_ms";
    public static final String MQTT_MAX_MESSAGES_IN_FLIGHT = "mqtt_max_msgs_in_flight";

    /**
     * Device fields read from the application section with the underscore delimiter, as deviceN_ip
     * and deviceN_port.
     */
    public static final String DEVICE_IP = "ip";
    public static final String DEVICE_PORT = "port";

    public static final String BATCH_POLICY_SIZE_BYTES = "batch_policy_size_bytes";
    public static final String BATCH_POLICY_NUM_MSG = "batch_policy_num_msg";
    public static final String BATCH_POLICY_TIMEOUT_SECS = "batch_policy_timeout_in_sec";

    public static final String LOG_NAME = "log_file_name";
    public static final String LOG_LEVEL_FILE = "log_level_file";
    public static final String LOG_LEVEL_CONSOLE = "log_level_console";

    public static final String RULE_SET = "rule_set";
    /**
     * Topic elements: the enveloped gateway topic is /v1/<gateway id>/json-env/dev2app/, and ZiJ
     * replaces the format element in batch topics.
     */
    public static final String MESSAGE_DIRECTION = "dev2app";
    public static final String TOPIC_MESSAGE_FORMAT = "ZiJ";
    public static final String TOPIC_DELIMITER = "/";


    public static final String GATEWAY_OBV_BATCH_TOPIC = "gateway.obv.batch.topic";
    public static final String SEND_MESSAGE_IN_ENVELOPE = "include_meta_data_with_msg";
    public static final String ENVELOPE_TOPIC_MESSAGE_FORMAT = "json-env";
    /**
     * Compared with equals, so only this exact lowercase literal enables the envelope.
     */
    public static final String TRUE_STRING = "true";
    public static final String SUPPORTED_MQTT_TOPIC_VERSION = "v1";
}
