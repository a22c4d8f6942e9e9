/*
 * Describes one device's state for a keep-alive report: its id plus its connection to the gateway,
 * reachability from the gateway and administrative state, each as an enum. The builder collects
 * these, rejects a null or empty id, and hands them to the constructor, which runs the id through
 * HelperMethods.checkNotNull. toString writes the result as JSON, and a KeepAliveMessage carries a
 * list of these objects.
 */
package com.cisco.iot.swp.device.sdk.common.model.message.type;

import com.cisco.iot.swp.device.sdk.common.exception.EIoTDeviceSDKCommonErrorCode;
import com.cisco.iot.swp.device.sdk.common.exception.IoTDeviceSDKCommonException;
import com.cisco.iot.swp.device.sdk.common.utils.EDeviceAdministrativeState;
import com.cisco.iot.swp.device.sdk.common.utils.EDeviceConnectedToGateway;
import com.cisco.iot.swp.device.sdk.common.utils.EDeviceReachableFromGateway;
import com.cisco.iot.swp.device.sdk.common.utils.HelperMethods;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeepAliveDeviceInformation {

    private static final Logger LOG = LoggerFactory.getLogger(KeepAliveDeviceInformation.class);

    private String deviceId;
    /**
     * May be null: neither the builder nor the constructor requires a value for this field or the
     * two enum fields below it.
     */
    private EDeviceConnectedToGateway connected;
    private EDeviceReachableFromGateway reachable;
    private EDeviceAdministrativeState enabled;

    public KeepAliveDeviceInformation(String deviceId, EDeviceConnectedToGateway connected, EDeviceReachableFromGateway reachable, EDeviceAdministrativeState enabled) throws IoTDeviceSDKCommonException {

        this.deviceId = HelperMethods.checkNotNull(deviceId);
        this.connected = connected;
        this.reachable = reachable;
        this.enabled = enabled;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public EDeviceConnectedToGateway getConnected() {
        return connected;
    }

    public EDeviceReachableFromGateway getReachable() {
        return reachable;
    }

    public EDeviceAdministrativeState getEnabled() {
        return enabled;
    }

    /**
     * Setters store their argument and return this builder, so they can be chained in any order
     * before build.
     */
    public static class KeepAliveDeviceInformationBuilder {

        private String deviceId;
        private EDeviceConnectedToGateway connected;
        private EDeviceReachableFromGateway reachable;
        private EDeviceAdministrativeState enabled;

        public KeepAliveDeviceInformationBuilder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public KeepAliveDeviceInformationBuilder connected(EDeviceConnectedToGateway connected) {
            this.connected = connected;
            return this;
        }

        public KeepAliveDeviceInformationBuilder reachable(EDeviceReachableFromGateway reachable) {
            this.reachable = reachable;
            return this;
        }

        public KeepAliveDeviceInformationBuilder enabled(EDeviceAdministrativeState enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * Only deviceId is validated here; an empty id fails the same way as null, with
         * MISSING_DEVICE_KEEP_ALIVE_INFO, the same code KeepAliveMessage's builder throws when its
         * device list is absent.
         */
        public KeepAliveDeviceInformation build() throws IoTDeviceSDKCommonException {
            if (deviceId == null || deviceId.isEmpty())
                throw new IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode.MISSING_DEVICE_KEEP_ALIVE_INFO);
            return new KeepAliveDeviceInformation(deviceId, connected, reachable, enabled);
        }
    }

    /**
     * Serializes deviceId and the three enum properties via Jackson; if writing fails it logs the
     * exception and returns null.
     */
    @Override
    public String toString() {
        String keepAliveDeviceInfo = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            keepAliveDeviceInfo = mapper.writeValueAsString(this);
        } catch (IOException e) {
            LOG.error("errMessage={}, errstack={}", e.getMessage(), e.getStackTrace());
        }
        return keepAliveDeviceInfo;
    }
}
