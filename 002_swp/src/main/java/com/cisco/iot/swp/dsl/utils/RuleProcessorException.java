package com.cisco.iot.swp.dsl.utils;

/**
 * Checked failure from rule processing. It carries a message only, no cause.
 */
public class RuleProcessorException extends Exception {

    /**
     * Public constructor for the exception
     * @param message - Exception message
     */
    public RuleProcessorException(String message) {
        super(message);
    }
}
