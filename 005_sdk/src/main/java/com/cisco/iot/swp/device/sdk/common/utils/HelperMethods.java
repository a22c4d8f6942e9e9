package com.cisco.iot.swp.device.sdk.common.utils;

import com.cisco.iot.swp.device.sdk.common.exception.EIoTDeviceSDKCommonErrorCode;
import com.cisco.iot.swp.device.sdk.common.exception.IoTDeviceSDKCommonException;
import com.cisco.iot.swp.device.sdk.custom.DeviceConfiguration;
import com.cisco.iot.swp.device.sdk.custom.GwConnectedDevice;
import com.cisco.iot.swp.device.sdk.custom.GwConnectedDeviceSensor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

public class HelperMethods {

    /**
     * Instantiates a new helper methods.
     */
    public HelperMethods() {
        
    }

    /**
     * Check not null.
     *
     * @param obj
     *            the object
     * @return the string
     * @throws IoTDeviceSDKCommonException
     *             the iot device sdk common exception
     */
    public static String checkNotNull(String obj) throws IoTDeviceSDKCommonException {

        // An empty string is rejected the same way as null.
        if ((obj != null) && (!obj.isEmpty())) {
            return obj;
        } else {
            throw new IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode.STRING_NULL_OR_EMPTY);
        }
    }

    /**
     * Gets the device details.
     *
     * @param data
     *            the message in json format
     * @return the device details
     */
    public static GwConnectedDeviceSensor getDeviceDetails(String data) {
        // serializeNulls only affects output, so it has no effect on this parse. Null input gives
        // null, and malformed JSON throws JsonSyntaxException.
        Gson gson = new GsonBuilder().serializeNulls().create();
        return gson.fromJson(data, GwConnectedDeviceSensor.class);
    }
    
    /**
     * Gets the DeviceConfiguration from SetCommand JSON.
     *
     * @param data the data
     * @return the DeviceConfiguration model corresponding to SET command
     */
    public static DeviceConfiguration<GwConnectedDevice> getDeviceConfigurationFromSetCommandJson(String data)
    {
        Gson gson = new GsonBuilder().serializeNulls().create();
        // The TypeToken keeps the generic type at runtime, so Gson builds the nested device
        // entries as GwConnectedDeviceSensor. The declared return type is checked only by the
        // compiler.
        return gson.fromJson(data, new TypeToken<DeviceConfiguration<GwConnectedDeviceSensor>>(){}.getType());
    }

}
