/*
 * Models an acknowledgement message whose fields are set only at construction and read through
 * getters. The nested builder collects values through chained calls. Its build method rejects a
 * null or empty deviceId or gatewayId before calling the constructor, which also passes those two
 * through HelperMethods.checkNotNull. toString serializes the object to JSON with Jackson, which
 * picks up the public getters, so the JSON keys follow the getter names.
 */
package com.cisco.iot.swp.device.sdk.common.model.message.type;

import com.cisco.iot.swp.device.sdk.common.exception.EIoTDeviceSDKCommonErrorCode;
import com.cisco.iot.swp.device.sdk.common.exception.IoTDeviceSDKCommonException;
import com.cisco.iot.swp.device.sdk.common.utils.HelperMethods;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Ack message consists of the timestamp, deviceId, gatewayId, messageStatus, messageType, messageId,
 * messageKind and extraInformation which contains a collection of optional information.
 * 
 */
public class AckMessage {
    /**
     * Used only by toString to report a failed JSON serialization.
     */
    private static final Logger LOG = LoggerFactory.getLogger(AckMessage.class);
    
    private String deviceId;
    private String gatewayId;
    private String timestamp;
    private EMessageStatus messageStatus;
    private EMessageType messageType;
    private String messageId;
    private String messageKind;
    /**
     * Stored as the same map reference the caller passed, with no copy, so later changes to that
     * map show through getExtraInformation and in the JSON.
     */
    private Map<String, String> extraInformation;
    
    /**
     * Only deviceId and gatewayId are checked here; the other six values, including nulls, are
     * kept as given.
     */
    public AckMessage(String deviceId, String gatewayId, String timestamp, EMessageStatus messageStatus,
            EMessageType messageType, String messageId, String messageKind, Map<String, String> extraInformation) throws Exception {
        this.deviceId = HelperMethods.checkNotNull(deviceId);
        this.gatewayId = HelperMethods.checkNotNull(gatewayId);
        this.timestamp = timestamp;
        this.messageStatus = messageStatus;
        this.messageType = messageType;
        this.messageId = messageId;
        this.messageKind = messageKind;
        this.extraInformation = extraInformation;
    }

    
    public String getDeviceId() {
        return deviceId;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public EMessageStatus getMessageStatus() {
        return messageStatus;
    }

    public EMessageType getMessageType() {
        return messageType;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageKind() {
        return messageKind;
    }

    public Map<String, String> getExtraInformation() {
        return extraInformation;
    }

    /** AckMessageBuilder class used in order to check that deviceId and gatewayId are present
     * before the message is created
     * 
     */
    public static class AckMessageBuilder {

        /**
         * Builder fields start null, and each setter overwrites one and returns the same builder,
         * so a value set twice keeps the last call's value.
         */
        private String deviceId;
        private String gatewayId;
        private String timestamp;
        private EMessageStatus messageStatus;
        private EMessageType messageType;
        private String messageId;
        private String messageKind;
        private Map<String, String> extraInformation;

        public AckMessageBuilder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public AckMessageBuilder gatewayId(String gatewayId) {
            this.gatewayId = gatewayId;
            return this;
        }

        public AckMessageBuilder timestamp(String timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public AckMessageBuilder messageStatus(EMessageStatus messageStatus) {
            this.messageStatus = messageStatus;
            return this;
        }

        public AckMessageBuilder messageType(EMessageType messageType) {
            this.messageType = messageType;
            return this;
        }

        public AckMessageBuilder messageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public AckMessageBuilder messageKind(String messageKind) {
            this.messageKind = messageKind;
            return this;
        }

        public AckMessageBuilder extraInformation(Map<String, String> extraInformation) {
            this.extraInformation = extraInformation;
            return this;
        }
        
        /**
         * deviceId is checked first, so if both ids are missing the exception carries
         * MISSING_DEVICE_ID_IN_SPECIAL_MESSAGES. The builder's class name is passed as the extra
         * parameter, giving "AckMessageBuilder\n". Empty strings are rejected here as well as
         * nulls.
         */
        public AckMessage build() throws Exception {
            if (deviceId == null || deviceId.isEmpty()) {
                throw new IoTDeviceSDKCommonException(
                        EIoTDeviceSDKCommonErrorCode.MISSING_DEVICE_ID_IN_SPECIAL_MESSAGES,
                        "AckMessageBuilder");
            }
            
            if (gatewayId == null || gatewayId.isEmpty()) {
                throw new IoTDeviceSDKCommonException(
                        EIoTDeviceSDKCommonErrorCode.MISSING_GATEWAY_ID_IN_SPECIAL_MESSAGES,
                        "AckMessageBuilder");
            }

            return new AckMessage(deviceId, gatewayId, timestamp, messageStatus, messageType, messageId,
                    messageKind, extraInformation);
        }
    }
    
    @Override
    public String toString() {
        // Starts as null and stays null if serialization throws, so a caller of toString can
        // receive null instead of text; the failure is only logged.
        String ackMessage = null;
        // A new ObjectMapper is created on every call.
        final ObjectMapper mapper = new ObjectMapper();
        
        try {
            ackMessage = mapper.writeValueAsString(this);
        } catch (IOException e) {
            LOG.error("errMessage={}, errstack={}", e.getMessage(), e.getStackTrace());
        }

        return ackMessage;
    }
}
