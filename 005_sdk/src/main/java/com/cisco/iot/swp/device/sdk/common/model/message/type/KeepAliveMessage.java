/*
 * Bundles a timestamp, a list of configuration entries, a list of per-device states and optional
 * extra key/value pairs into one keep-alive report, built through KeepAliveMessageBuilder and
 * rendered as JSON by toString. The builder requires a device list and a non-empty timestamp, and
 * the constructor stores all four values as given without checks. The lists and map are held by
 * reference, so later changes the caller makes to them show in the message and its JSON.
 */
package com.cisco.iot.swp.device.sdk.common.model.message.type;

import com.cisco.iot.swp.device.sdk.common.exception.EIoTDeviceSDKCommonErrorCode;
import com.cisco.iot.swp.device.sdk.common.exception.IoTDeviceSDKCommonException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeepAliveMessage {

    private static final Logger LOG = LoggerFactory.getLogger(KeepAliveMessage.class);

    private String timestamp;
    /**
     * May be null, since build does not check it; Jackson then writes the property as null.
     */
    private List<KeepAliveConfigurationInformation> configurations;

    private List<KeepAliveDeviceInformation> devices;
    private Map<String, String> extraInformation;

    public KeepAliveMessage(String timestamp, List<KeepAliveConfigurationInformation> configurations, List<KeepAliveDeviceInformation> devices, Map<String, String> extraInformation) throws IoTDeviceSDKCommonException {
        this.timestamp = timestamp;
        this.devices = devices;
        this.configurations = configurations;
        this.extraInformation = extraInformation;
    }

    public List<KeepAliveConfigurationInformation> getConfigurations() {
        return configurations;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public List<KeepAliveDeviceInformation> getDevices() {
        return devices;
    }

    public Map<String, String> getExtraInformation() {
        return extraInformation;
    }

    /**
     * Setter names differ from the fields they fill: configurationsInfo sets configurations,
     * keepAliveDeviceInfo sets devices, and keepAliveExtraInfo sets extraInformation.
     */
    public static class KeepAliveMessageBuilder {
        private String timestamp;
        private List<KeepAliveConfigurationInformation> configurations;
        private List<KeepAliveDeviceInformation> devices;
        private Map<String, String> extraInformation;

        public KeepAliveMessageBuilder timestamp(String timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public KeepAliveMessageBuilder configurationsInfo(List<KeepAliveConfigurationInformation> configurations) {
            this.configurations = configurations;
            return this;
        }

        public KeepAliveMessageBuilder keepAliveDeviceInfo(List<KeepAliveDeviceInformation> devices) {
            this.devices = devices;
            return this;
        }

        public KeepAliveMessageBuilder keepAliveExtraInfo(Map<String, String> extraInformation) {
            this.extraInformation = extraInformation;
            return this;
        }

        /**
         * The device list is checked first, so with neither list nor timestamp set, the device
         * error is the one thrown. An empty device list passes, since only null is rejected, while
         * the timestamp must be both non-null and non-empty.
         */
        public KeepAliveMessage build() throws IoTDeviceSDKCommonException {
            if (this.devices == null)
                throw new IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode.MISSING_DEVICE_KEEP_ALIVE_INFO);
            if (this.timestamp == null || this.timestamp.isEmpty())
                throw new IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode.MISSING_TIMESTAMP_IN_SPECIAL_MESSAGES);
            return new KeepAliveMessage(timestamp, configurations, devices, extraInformation);
        }
    }

    /**
     * The JSON nests each configuration and device entry through their own getters; a write
     * failure is logged and yields null instead of a string.
     */
    @Override
    public String toString() {
        String keepAliveMessage = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            keepAliveMessage = mapper.writeValueAsString(this);
        } catch (IOException e) {
            LOG.error("errMessage={}, errstack={}", e.getMessage(), e.getStackTrace());
        }
        return keepAliveMessage;
    }
}
