/*
 * Lists the batching error codes, each with a fixed human-readable message. getMessage returns
 * that text and getName returns the constant's name, so both can be logged with an exception.
 */
package com.cisco.iot.swp.batch.exception;

/**
 * Error code for IoT Batching Exception.
 */
public enum IoTBatchingErrorCode {

    MISSING_PROPERTIES("Properties info is missing"),
    ADDITION_TO_BATCH_FAILED("Message cannot be added to the batch"),
    BATCHING_POLICY_MISSING("Batching policy was not provided"),
    COMPRESSION_OBJECT_MISSING("Compression object was not provided"),
    NOT_VALID_INPUT_FOR_POLICY("The number added for policy is not valid"),
    EMPTY_PAYLOAD("The message payload is empty"),
    /**
     * Raised when a single message is larger than the MAX_SIZE policy capacity, since it could
     * never fit in a batch.
     */
    MSG_EXCEEDING_POLICY_PARAMS("The message received exceeds the max parameters set in policy."),
    GW_TOPIC_OBSERVATION_MISSING("The gw topic observation was not populated by portal correctly");

    private String msgStr;

    IoTBatchingErrorCode(String msgStr) {
        this.msgStr = msgStr;
    }

    public String getMessage() {
        return this.msgStr;
    }

    public String getName() {
        return name();
    }

}
