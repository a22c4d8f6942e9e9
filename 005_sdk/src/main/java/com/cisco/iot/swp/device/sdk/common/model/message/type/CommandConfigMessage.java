/*
 * Models a command configuration message whose fields are fixed at construction and exposed
 * through getters. Values reach the constructor either directly or through the nested builder. The
 * builder's build method rejects a null or empty deviceId or gatewayId and then passes all nine
 * values on. The constructor passes every field except extraInformation through
 * HelperMethods.checkNotNull. toString serializes the object to JSON with Jackson through its
 * public getters.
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

/** Command config message consists of deviceId, gatewayId, label, route, messageId, 
 * messageKind, expiration, confId and extraInformation
 * 
 */
public class CommandConfigMessage {
    /**
     * Used only by toString to log a serialization failure.
     */
    private static final Logger LOG = LoggerFactory.getLogger(CommandConfigMessage.class);
    
    private String deviceId;
    private String gatewayId;
    private String label;
    private String route;
    private String messageId;
    private String messageKind;
    private String expiration;
    private String confId;
    /**
     * The only field not passed to checkNotNull. It is kept as the caller's own map reference, not
     * a copy, so later edits to that map show up here and in the JSON.
     */
    private Map<String, String> extraInformation;
    
    /**
     * Unlike in AckMessage, label, route, messageId, messageKind, expiration and confId also go
     * through checkNotNull here, while the builder itself tests only the two ids.
     */
    public CommandConfigMessage(String deviceId, String gatewayId, String label, 
            String route, String messageId, String messageKind, String expiration,
            String confId, Map<String, String> extraInformation) throws Exception {
        this.deviceId = HelperMethods.checkNotNull(deviceId);
        this.gatewayId = HelperMethods.checkNotNull(gatewayId);
        this.label = HelperMethods.checkNotNull(label);
        this.route = HelperMethods.checkNotNull(route);
        this.messageId = HelperMethods.checkNotNull(messageId);
        this.messageKind = HelperMethods.checkNotNull(messageKind);
        this.expiration = HelperMethods.checkNotNull(expiration);
        this.confId = HelperMethods.checkNotNull(confId);
        this.extraInformation = extraInformation;
    }

    public String getLabel() {
        return label;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public String getRoute() {
        return route;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageKind() {
        return messageKind;
    }

    public String getExpiration() {
        return expiration;
    }

    public String getConfId() {
        return confId;
    }
    
    public Map<String, String> getExtraInformation() {
        return extraInformation;
    }
    
    /** CommandConfigMessageBuilder class used in order to check that deviceId and gatewayId are present
     * before the message is created
     * 
     */
    public static class CommandConfigMessageBuilder {

        /**
         * All builder fields start null. Each setter replaces one and returns this builder, so
         * calls can be chained in any order, and the last call for a field wins.
         */
        private String deviceId;
        private String gatewayId;
        private String label;
        private String route;
        private String messageId;
        private String messageKind;
        private String expiration;
        private String confId;
        private Map<String, String> extraInformation;

        public CommandConfigMessageBuilder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public CommandConfigMessageBuilder gatewayId(String gatewayId) {
            this.gatewayId = gatewayId;
            return this;
        }
        
        public CommandConfigMessageBuilder label(String label) {
            this.label = label;
            return this;
        }

        public CommandConfigMessageBuilder route(String route) {
            this.route = route;
            return this;
        }

        public CommandConfigMessageBuilder messageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public CommandConfigMessageBuilder messageKind(String messageKind) {
            this.messageKind = messageKind;
            return this;
        }

        public CommandConfigMessageBuilder expiration(String expiration) {
            this.expiration = expiration;
            return this;
        }
        
        public CommandConfigMessageBuilder confId(String confId) {
            this.confId = confId;
            return this;
        }

        public CommandConfigMessageBuilder extraInformation(Map<String, String> extraInformation) {
            this.extraInformation = extraInformation;
            return this;
        }

        /**
         * deviceId is tested before gatewayId, so a builder missing both throws
         * MISSING_DEVICE_ID_IN_SPECIAL_MESSAGES with additionalParameters
         * "CommandConfigMessageBuilder\n". A blank but non-empty id such as " " passes both tests.
         * The other seven values are not checked here and reach the constructor as set, including
         * null.
         */
        public CommandConfigMessage build() throws Exception {
            if (deviceId == null || deviceId.isEmpty()) {
                throw new IoTDeviceSDKCommonException(
                        EIoTDeviceSDKCommonErrorCode.MISSING_DEVICE_ID_IN_SPECIAL_MESSAGES,
                        "CommandConfigMessageBuilder");
            }
            
            if (gatewayId == null || gatewayId.isEmpty()) {
                throw new IoTDeviceSDKCommonException(
                        EIoTDeviceSDKCommonErrorCode.MISSING_GATEWAY_ID_IN_SPECIAL_MESSAGES,
                        "CommandConfigMessageBuilder");
            }

            return new CommandConfigMessage(deviceId, gatewayId, label, route, messageId, messageKind,
                    expiration, confId, extraInformation);
        }
    }
    
    @Override
    public String toString() {
        // Stays null if writeValueAsString throws, so toString may return null; the failure is
        // logged with its message and stack trace and not rethrown.
        String commandConfigMessage = null;
        // A new ObjectMapper is built on every call.
        final ObjectMapper mapper = new ObjectMapper();
        
        try {
            commandConfigMessage = mapper.writeValueAsString(this);
        } catch (IOException e) {
            LOG.error("errMessage={}, errstack={}", e.getMessage(), e.getStackTrace());
        }

        return commandConfigMessage;
    }
    
}
