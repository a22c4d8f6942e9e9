/*
 * Writes INI text to temp files and reads it back through ConfigHelper. It checks the gateway,
 * MQTT, device and batch settings, the rule for the device scan, and that the password is kept out
 * of the debug log.
 */
package com.cisco.iot.swp.device.sdk.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cisco.iot.swp.device.sdk.common.model.config.DeviceAttributes;
import com.cisco.iot.swp.device.sdk.common.model.config.GatewayAttributes;
import com.cisco.iot.swp.device.sdk.common.model.config.MQTTAttributes;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.slf4j.LoggerFactory;

public class ConfigHelperTest {

    /**
     * parseFile takes a file, so each INI snippet is written to a temp file first. The file is
     * deleted when the JVM exits.
     */
    private static Properties parse(String ini) throws Exception {
        File f = File.createTempFile("config", ".ini");
        f.deleteOnExit();
        Files.write(f.toPath(), ini.getBytes());
        return ConfigHelper.parseFile(f);
    }

    @Test
    public void readsGatewayMqttDeviceAndBatchSettings() throws Exception {
        Properties props = parse("[_cisco_mqtt_attributes]\n"
                + "mqtt.broker = 127.0.0.1:1883\n"
                + "gw.id = gw1\n"
                + "gw.password = secret\n"
                + "gw.topic.observation = /v1/gw1/json/dev2app/\n"
                + "gw.topic.command = /v1/gw1/json/app2dev/\n"
                + "device1.id = d1\n"
                + "device1.tag = pump\n"
                + "device1.topic.observation = /v1/gw1:d1/json/dev2app/\n"
                + "device2.id = d2\n"
                + "device3.id = d3\n"
                + "device3.tag = valve\n"
                + "[application]\n"
                + "mqtt_connection_mode = tcp\n"
                + "mqtt_qos = 1\n"
                + "include_meta_data_with_msg = true\n"
                + "batch_policy_num_msg = 5\n");

        GatewayAttributes gw = ConfigHelper.getGatewayDetailsFromConfig(props);
        assertEquals("gw1", gw.getGatewayId());
        assertEquals("/v1/gw1/json/app2dev/", gw.getGatewayCommandTopic());
        assertTrue(gw.isUseEnvelop());
        assertEquals("/v1/gw1/json/dev2app/keepalive", ConfigHelper.getKeepAliveTopicForGateway(gw));
        // The batch topic drops the trailing slash and replaces json with ZiJ.
        assertEquals("/v1/gw1/ZiJ/dev2app", ConfigHelper.getBatchZipTopicForGateway(gw));

        MQTTAttributes mqtt = ConfigHelper.getMQTTDetailsFromConfig(props);
        assertEquals("127.0.0.1:1883", mqtt.getMqttBrokerIp());
        assertEquals("tcp", mqtt.getConnectionMode());
        assertEquals(1, mqtt.getQos());

        // Policies come back as raw strings, and an absent policy gives null.
        assertEquals("5", ConfigHelper.getNumberOfMessagePolicy(props));
        assertNull(ConfigHelper.getSizePolicy(props));

        // device2 has an id but no tag: it is left out, and the scan still goes on to device3.
        Map<String, DeviceAttributes> devices = ConfigHelper.getDeviceDetailsFromConfig(props);
        assertEquals(2, devices.size());
        assertEquals("pump", devices.get("1").getTag());
        assertEquals("valve", devices.get("3").getTag());
    }

    @Test
    public void deviceScanStopsAtFirstMissingIndex() throws Exception {
        Properties props = parse("[_cisco_mqtt_attributes]\n"
                + "device2.id = d2\n"
                + "device2.tag = pump\n");
        assertTrue(ConfigHelper.getDeviceDetailsFromConfig(props).isEmpty());
    }

    @Test
    public void theDebugLogLeavesOutThePassword() throws Exception {
        // The logger is cast to logback's type so that a list appender can capture its events.
        Logger log = (Logger) LoggerFactory.getLogger(ConfigHelper.class);
        ListAppender<ILoggingEvent> lines = new ListAppender<>();
        lines.start();
        log.addAppender(lines);
        Level level = log.getLevel();
        log.setLevel(Level.DEBUG);
        try {
            parse("[_cisco_mqtt_attributes]\ngw.id = gw1\ngw.password = secret\n");
        } finally {
            // The old level and the appender are restored, even if parsing throws.
            log.setLevel(level);
            log.detachAppender(lines);
        }
        assertTrue(lines.list.stream().anyMatch(e -> e.getFormattedMessage().contains("gw.id=gw1")));
        // The id is logged but the password's value is not.
        assertFalse(lines.list.stream().anyMatch(e -> e.getFormattedMessage().contains("secret")));
    }
}
