/*
 * Tests that the gateway device configuration cache applies JSON device commands. A set_devices
 * replaces the devices an earlier create_devices added and records its confId under its command
 * name. A remove_devices that gives only name and type still finds and drops the device. A
 * set_devices that setDevices refuses leaves the earlier devices in place.
 */
package com.cisco.iot.swp.device.sdk.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.cisco.iot.swp.device.sdk.common.exception.IoTDeviceSDKCommonException;
import com.cisco.iot.swp.device.sdk.common.utils.HelperMethods;

import org.junit.Test;

public class GwDeviceConfigCacheTest {

    /**
     * Builds the set-command JSON by concatenation, so devices must already be a comma-separated
     * list of JSON objects. uuid u and gatewayId gw are fixed, which is where the "gw:u," prefix
     * in the returned summary comes from.
     */
    private static String command(GwDeviceConfigCache cache, String cmd, String confId, String devices) throws Exception {
        return cache.updateConfiguration(HelperMethods.getDeviceConfigurationFromSetCommandJson("{\"cmd\":\"" + cmd
                + "\",\"confId\":\"" + confId + "\",\"uuid\":\"u\",\"gatewayId\":\"gw\",\"devices\":[" + devices + "]}"));
    }

    @Test
    public void setDevicesReplacesTheDevicesAndRemoveFindsTheIdByNameAndType() throws Exception {
        GwDeviceConfigCache cache = new GwDeviceConfigCache();
        command(cache, "create_devices", "1", "{\"name\":\"a\",\"type\":\"t\",\"uuid\":\"ua\",\"deviceId\":\"d1\"}");
        // The summary names only b of type t, not the earlier device a, so it covers the devices
        // this set created.
        assertEquals("gw:u,created:b->t,", command(cache, "set_devices", "2",
                "{\"name\":\"b\",\"type\":\"t\",\"uuid\":\"ub\",\"deviceId\":\"d2\"}"));
        assertEquals(1, cache.getActiveDevices().size());
        assertEquals("d2", cache.getActiveDeviceIdUsingNameType("b", "t"));
        // getConfigVersion maps each command name to its last confId, so "2" here belongs to
        // set_devices and not to the create.
        assertEquals("2", cache.getConfigVersion().get("set_devices"));

        // named by name and type alone
        command(cache, "remove_devices", "3", "{\"name\":\"b\",\"type\":\"t\"}");
        assertEquals(0, cache.getActiveDevices().size());
        assertNull(cache.getActiveDeviceUsingId("d2"));
    }

    @Test
    public void aRefusedSetDevicesKeepsTheDevices() throws Exception {
        GwDeviceConfigCache cache = new GwDeviceConfigCache();
        command(cache, "create_devices", "1", "{\"name\":\"a\",\"type\":\"t\",\"uuid\":\"ua\",\"deviceId\":\"d1\"}");
        try {
            // The JSON lacks uuid and gatewayId. The checks run inside the catch, so they pass
            // only if the exception is thrown and device d1 is left as it was.
            cache.setDevices(HelperMethods.getDeviceConfigurationFromSetCommandJson(
                    "{\"cmd\":\"set_devices\",\"confId\":\"2\",\"devices\":[]}"));
            fail("a set_devices without a gateway id must be refused");
        } catch (IoTDeviceSDKCommonException e) {
            assertEquals("d1", cache.getActiveDeviceIdUsingNameType("a", "t"));
            assertEquals(1, cache.getActiveDevices().size());
        }
    }
}
