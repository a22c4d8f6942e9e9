/*
 * Holds one batch entry in public final fields that are set only by the constructor. The nested
 * builder gathers values through chained calls, and its build method refuses a null or empty data
 * string. No other field is checked, so unset strings stay null and unset numbers stay 0. toString
 * turns the object into JSON with Jackson, which reads the public fields.
 */
package com.cisco.iot.swp.device.sdk.common.model.message.type;

import com.cisco.iot.swp.device.sdk.common.exception.EIoTDeviceSDKCommonErrorCode;
import com.cisco.iot.swp.device.sdk.common.exception.IoTDeviceSDKCommonException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Batch Message consisting of the following fields: format, qos, 
 * timestamp, messageId, deviceId, label, data.
 *
 */
public class BatchMessage {
    private static final Logger LOG = LoggerFactory.getLogger(BatchMessage.class);
    public final String format; 
    public final int qos; 
    public final long timestamp; 
    public final long messageId; 
    public final String deviceId; 
    public final String label;
    public final String data;
    
    /**
     * Stores the values as given with no checks; only the builder enforces the data rule.
     */
    public BatchMessage(String format, int qos, long timestamp, long messageId, String deviceId, String label, String data) {
        this.format = format;
        this.qos = qos;
        this.timestamp = timestamp;
        this.messageId = messageId;
        this.deviceId = deviceId;
        this.label = label;
        this.data = data;
    }
    
    /** BatchMessageBuilder class used in order to check that data is present
     * before the message is created
     * 
     */
    public static class BatchMessageBuilder {
        /**
         * Primitive fields default to 0, so a message built without qos, timestamp or messageId
         * carries 0 for each.
         */
        private String format; 
        private int qos; 
        private long timestamp; 
        private long messageId;
        private String deviceId; 
        private String label;
        private String data;
        
        public BatchMessageBuilder format(String format) {
            this.format = format;
            return this;
        }

        public BatchMessageBuilder qos(int qos) {
            this.qos = qos;
            return this;
        }

        public BatchMessageBuilder timestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public BatchMessageBuilder messageId(long messageId) {
            this.messageId = messageId;
            return this;
        }

        public BatchMessageBuilder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public BatchMessageBuilder label(String label) {
            this.label = label;
            return this;
        }
        
        public BatchMessageBuilder data(String data) {
            this.data = data;
            return this;
        }

        /**
         * Throws STRING_NULL_OR_EMPTY with no extra parameters, so the exception's
         * additionalParameters is an empty string. For example, data("") fails, while data(" ")
         * passes because only emptiness is tested.
         */
        public BatchMessage build() throws IoTDeviceSDKCommonException {
            
            if (data == null || data.isEmpty()) {
                throw new IoTDeviceSDKCommonException(
                        EIoTDeviceSDKCommonErrorCode.STRING_NULL_OR_EMPTY);
            }
            
            return new BatchMessage(format, qos, timestamp, messageId, deviceId, label, data);
        } 
    } 
    
    @Override
    public String toString() {
        // Returned as null when writeValueAsString throws; the error is logged and not rethrown.
        String batchMessage = null;
        final ObjectMapper mapper = new ObjectMapper();
        
        try {
            batchMessage = mapper.writeValueAsString(this);
            
        } catch (IOException e) {
            LOG.error("errMessage={}, errstack={}", e.getMessage(), e.getStackTrace());
        }
        
        return batchMessage;
    }
}
