package com.cisco.iot.swp.device.sdk.common.exception;

/**
 * Enumeration of possible error codes raised by the SDK.
 */
public enum EIoTDeviceSDKCommonErrorCode {
    /** The device information in keep alive message is missing. */
    MISSING_DEVICE_KEEP_ALIVE_INFO("The device information in keep alive message is missing"),

    /** The timestamp field in special messages is missing. */
    MISSING_TIMESTAMP_IN_SPECIAL_MESSAGES("The timestamp is missing"),

    /** The message field in diagnostic message is missing. */
    MISSING_MESSAGE_IN_DIAGNOSTIC_MESSAGE("The message field is missing in diagnostic message"),

    /** The deviceId field in special messages is missing. */
    MISSING_DEVICE_ID_IN_SPECIAL_MESSAGES("The deviceId field is missing in special message"),

    /** The gatewayId field in special messages is missing. */
    MISSING_GATEWAY_ID_IN_SPECIAL_MESSAGES("The gatewayId field is missing in special message"),

    /** The given string is null or empty. */
    STRING_NULL_OR_EMPTY("Input String is null or empty."),

    /** Gateway topic observation is missing. */
    GW_TOPIC_OBSERVATION_MISSING("Gateway topic is null or empty"),

    /** Invalid device configuration. */
    INVALID_DEVICE_CONFIGURATION("Not a valid device configuration"),
    /** Invalid Diagnostics Error Severity */
    SEVERITY_OUT_OF_RANGE ("The diagnostic message severity is out of range of 0-2"),
    NOT_VALID_COMMAND_FOR_CREATE_DEVICES("This command is not valid for create devices"),
    NOT_VALID_COMMAND_FOR_REMOVE_DEVICES("This command is not valid for remove devices"),
    COMMAND_NOT_IN_CACHE("This command is not in cache");

    /** The cause of the error. */
    private String msgStr;

    /**
     * Instantiate an error with the given cause.
     * 
     * @param msgStr the reason for the error
     */
    private EIoTDeviceSDKCommonErrorCode(String msgStr) {
        // Each constant carries exactly one message text, fixed when the constant is created.
        this.msgStr = msgStr;
    }

    /**
     * Get the error's cause.
     * 
     * @return the cause of the error
     */
    public String getMessage() {
        // This is text for people; match on getName when code needs to tell errors apart.
        return msgStr;
    }

    /**
     * Get the error's name.
     * 
     * @return the name of the error
     */
    public String getName() {
        // Returns the constant's identifier, e.g. STRING_NULL_OR_EMPTY, which stays the same even
        // if the message text changes.
        return name();
    }
}
