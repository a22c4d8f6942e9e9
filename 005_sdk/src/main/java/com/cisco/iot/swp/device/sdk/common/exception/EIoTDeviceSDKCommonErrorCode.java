/*
 * Lists the error codes used by the SDK's common exception. Each constant pairs its identifier
 * with a fixed readable message, and IoTDeviceSDKCommonException carries one of these constants.
 */
package com.cisco.iot.swp.device.sdk.common.exception;

/**
 * Contains the list of errors for the SDK common exceptions
 */
public enum EIoTDeviceSDKCommonErrorCode {
    MISSING_DEVICE_KEEP_ALIVE_INFO("The device information in keep alive message is missing"),
    MISSING_TIMESTAMP_IN_SPECIAL_MESSAGES("The timestamp is missing"),
    MISSING_MESSAGE_IN_DIAGNOSTIC_MESSAGE("The message field is missing in diagnostic message"),
    MISSING_DEVICE_ID_IN_SPECIAL_MESSAGES("The deviceId field is missing in special message"),
    MISSING_GATEWAY_ID_IN_SPECIAL_MESSAGES("The gatewayId field is missing in special message"),
    STRING_NULL_OR_EMPTY("Input String is null or empty."),
    GW_TOPIC_OBSERVATION_MISSING("Gateway topic is null or empty"),
    INVALID_DEVICE_CONFIGURATION("Not a valid device configuration"),
    SEVERITY_OUT_OF_RANGE("The diagnostic message severity is out of range of 0-2"),
    NOT_VALID_COMMAND_FOR_CREATE_DEVICES("This command is not valid for create devices"),
    NOT_VALID_COMMAND_FOR_REMOVE_DEVICES("This command is not valid for remove devices"),
    COMMAND_NOT_IN_CACHE("This command is not in cache");

    /**
     * Set once by the constructor from the constant's argument and returned unchanged by
     * getMessage.
     */
    private String msgStr;

    private EIoTDeviceSDKCommonErrorCode(String msgStr) {
        this.msgStr = msgStr;
    }

    public String getMessage() {
        return this.msgStr;
    }
    
    /**
     * Returns the constant's identifier, so SEVERITY_OUT_OF_RANGE.getName() gives
     * "SEVERITY_OUT_OF_RANGE", while getMessage gives its readable text.
     */
    public String getName() {
        return this.name();
    }
}
