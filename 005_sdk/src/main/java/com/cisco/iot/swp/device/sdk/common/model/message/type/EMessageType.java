/*
 * Two constants, COMMAND and CONFIG, for classifying a message's kind.
 */
package com.cisco.iot.swp.device.sdk.common.model.message.type;

public enum EMessageType {
    COMMAND, CONFIG
}
