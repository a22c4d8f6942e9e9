package com.cisco.iot.swp.dsl.utils;

/**
 * Unchecked counterpart of RuleProcessorException, also carrying a message only.
 */
public class RuleProcessorRuntimeException extends RuntimeException {

    /**
     * Public constructor for the exception
     * @param message - Exception message
     */
    public RuleProcessorRuntimeException(String message) {
        super(message);
    }
}
