/*
 * End-to-end test of the gateway process, set up once for the whole class. startApp works in this
 * order: write the INI and device file into a temp directory, link the pseudo-terminals, subscribe
 * a second MQTT client, then start the app and wait for its serial port. Each test then publishes
 * commands or writes serial frames, and polls the shared arrived list for the app's replies.
 * stopApp stops the processes and the client.
 */
package com.cisco.iot.swp.batch.app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cisco.iot.swp.device.sdk.common.logger.CreateCustomLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the gateway app as its own process, the way the README does, against Mosquitto on
 * 127.0.0.1:1883, with a socat pseudo-terminal pair standing in for the serial device.
 */
public class GatewayAppTest {

    /**
     * Unique per run, so this run's topics do not mix with those of other runs on the same broker.
     */
    private static final String GW = "gwtest" + System.nanoTime();
    private static Path dir;
    private static Process socat;
    private static Process app;
    private static MqttClient cloud;
    /**
     * The Paho callback thread appends while the test thread streams over the list, which a
     * copy-on-write list permits. Messages are never removed, so a match left by an earlier test
     * also counts.
     */
    private static final List<String> arrived = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startApp() throws Exception {
        dir = Files.createTempDirectory("gateway");
        // Each [section] key later appears to the code as section.key. File logging is turned off,
        // and only one connection attempt is made.
        Files.write(dir.resolve("gateway.ini"), String.join("\n",
                "[_cisco_mqtt_attributes]",
                "mqtt.broker = 127.0.0.1:1883",
                "gw.id = " + GW,
                "gw.password = secret",
                "gw.topic.observation = /v1/" + GW + "/json/dev2app/",
                "gw.topic.command = /v1/" + GW + "/json/app2dev/",
                "[application]",
                "mqtt_connection_mode = tcp",
                "connection_attempts = 1",
                "connection_timeout = 60",
                "[logging]",
                "log_level_console = INFO",
                "log_level_file = OFF",
                "log_file_name = gateway.log", "").getBytes());
        // The initial device list. It holds device d1 named siu of type temperature, which the
        // serial test expects in its observation.
        Files.write(dir.resolve("create_device.json"), ("{\"cmd\":\"create_devices\",\"confId\":\"1\",\"messageId\":\"m1\","
                + "\"uuid\":\"gw-uuid\",\"gatewayId\":\"" + GW + "\",\"devices\":[{\"name\":\"siu\",\"type\":\"temperature\","
                + "\"uuid\":\"siu-uuid\",\"deviceId\":\"d1\"}]}").getBytes());
        // the serial library locks by the port's file name, so it is unique too (and short: the
        // native code overflows on a long one)
        String port = dir.resolve("ttyGW" + System.nanoTime() % 10000).toString();
        // socat links the two pseudo-terminals, so bytes written to ttyDEV reach the port that the
        // app opens.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port,
                "pty,raw,echo=0,link=" + dir.resolve("ttyDEV")).start();
        // Both links must exist before the app starts, or it would find no port to open.
        waitFor(() -> new File(port).exists() && dir.resolve("ttyDEV").toFile().exists());

        cloud = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), null);
        cloud.connect();
        // Subscribed before the app starts, so its first messages are not missed. This covers all
        // gateway topics.
        cloud.subscribe("/v1/" + GW + "/#", (t, m) -> arrived.add(t + " " + new String(m.getPayload())));
        // Device topics take the form gateway:deviceId, so d1's observations need a separate
        // filter.
        cloud.subscribe("/v1/" + GW + ":d1/#", (t, m) -> arrived.add(t + " " + new String(m.getPayload())));

        // Runs the same Java and classpath as the test. The serial-port property makes the serial
        // library list the pty path. The slf4j property routes the app's logging through
        // java.util.logging. The relative gateway.ini is resolved against the working directory
        // set below, and -s turns on publishing.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dslf4j.provider=org.slf4j.jul.JULServiceProvider", "-Dgnu.io.rxtx.SerialPorts=" + port,
                "-cp", System.getProperty("java.class.path"), BatchManagerSampleAppHBRRS232.class.getName(),
                "-c", "gateway.ini", "-s");
        // stderr is merged into app.log, and the startup wait reads that file.
        pb.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("app.log").toFile());
        pb.environment().put("HOST_DEV1", port);
        app = pb.start();
        // Setup finishes only once the app logs that the serial port is active, within about 15 s.
        waitFor(() -> new String(Files.readAllBytes(dir.resolve("app.log"))).contains("Serial port activated"));
    }

    @AfterClass
    public static void stopApp() throws Exception {
        // startApp may fail partway, so each resource is checked before it is stopped.
        if (app != null) {
            app.destroy();
            app.waitFor(10, TimeUnit.SECONDS);
        }
        if (socat != null) {
            socat.destroy();
        }
        if (cloud != null) {
            cloud.disconnect();
        }
    }

    private interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Polls up to 150 times, 100 ms apart (about 15 s), then asserts once more, so the latest
     * state decides the result.
     */
    private static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 150 && !check.ok(); i++) {
            Thread.sleep(100);
        }
        assertTrue("timed out; app log in " + dir, check.ok());
    }

    /** Waits for a message on the topic whose payload contains all the texts. */
    private static void await(String topic, long seconds, String... texts) throws Exception {
        // Retries every 100 ms until the deadline. A message matches only if its topic is exactly
        // the given one, followed by a space, and its payload holds every text.
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (arrived.stream().anyMatch(m -> m.startsWith(topic + " ") && Arrays.stream(texts).allMatch(m::contains))) {
                return;
            }
        }
        fail("nothing on " + topic + " with " + Arrays.toString(texts) + " in " + arrived);
    }

    /**
     * Builds a command with messageId "m" plus confId and publishes it at QoS 1, not retained, on
     * the gateway's command topic.
     */
    private static void command(String cmd, String confId, String devices) throws Exception {
        cloud.publish("/v1/" + GW + "/json/app2dev/command", ("{\"cmd\":\"" + cmd + "\",\"confId\":\"" + confId
                + "\",\"messageId\":\"m" + confId + "\",\"uuid\":\"gw-uuid\",\"gatewayId\":\"" + GW + "\",\"devices\":["
                + devices + "]}").getBytes(), 1, false);
    }

    @Test
    public void deviceCommandsUpdateTheCacheAndAreAcknowledged() throws Exception {
        String gwTopic = "/v1/" + GW + "/json/dev2app/";
        command("create_devices", "7", "{\"name\":\"valve\",\"type\":\"pressure\",\"uuid\":\"valve-uuid\",\"deviceId\":\"d2\"}");
        // Each handled command is reported on the diagnostic topic as cmd:confId:gw:uuid followed
        // by the changes, then acknowledged on the command topic.
        await(gwTopic + "diagnostic", 10, "\"message\":\"create_devices:7:gw:gw-uuid,created:valve->pressure,\"");
        await(gwTopic + "command", 10, "\"messageStatus\":\"ACK\",\"messageType\":\"COMMAND\",\"messageId\":\"m7\"");
        // The keepalive topic gets a longer wait, 40 s.
        await(gwTopic + "keepalive", 40, "{\"messageKind\":\"create_devices\",\"confId\":\"7\"}", "\"deviceId\":\"d2\"");

        // a command that cannot be read is reported, and the next ones still arrive
        cloud.publish("/v1/" + GW + "/json/app2dev/command", "not a command".getBytes(), 1, false);
        // A payload that is not JSON is reported but does not stop the app. The commands that
        // follow are still handled.
        await(gwTopic + "diagnostic", 10, "\"message\":\"Devices creation failed\"");

        command("reboot", "8", "");
        // An unknown cmd is reported with its name and confId appended.
        await(gwTopic + "diagnostic", 10, "\"message\":\"Devices creation failed:reboot:8\"");

        command("remove_devices", "9", "{\"name\":\"valve\",\"type\":\"pressure\",\"uuid\":\"valve-uuid\"}");
        await(gwTopic + "diagnostic", 10, "removed:valve->pressure,");
    }

    @Test
    public void aSerialFrameIsPublishedOnTheDeviceObservationTopic() throws Exception {
        try (FileOutputStream device = new FileOutputStream(dir.resolve("ttyDEV").toFile())) {
            device.write("T=42C\r\n".getBytes());
        }
        // The frame "T=42C" should become value 42, tagged with d1's name and type from
        // create_device.json.
        await("/v1/" + GW + ":d1/json/dev2app/observation", 10, "{\"value\":42, \"name\":\"siu\", \"label\":\"temperature\"}");
    }

    /**
     * Runs in the test JVM, not the app process. It checks that changeLogger leaves the root
     * handler in place when the new log file's directory does not exist.
     */
    @Test
    public void aLogFileThatCannotBeOpenedKeepsTheCurrentFileLog() throws Exception {
        Logger root = LogManager.getLogManager().getLogger("");
        // A file handler on the root logger stands in for the file log that should survive.
        FileHandler current = new FileHandler(dir.resolve("current.log").toString());
        root.addHandler(current);
        try {
            Properties props = new Properties();
            props.setProperty("logging.log_level_console", "INFO");
            props.setProperty("logging.log_level_file", "INFO");
            props.setProperty("logging.log_file_name", "missing" + System.nanoTime() + "/gateway.log");
            CreateCustomLogger.changeLogger(props);
            assertTrue("the file log stopped", Arrays.asList(root.getHandlers()).contains(current));
        } finally {
            // Removed in finally, so later tests do not inherit the handler.
            root.removeHandler(current);
            current.close();
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void theOptionParserRefusesAMissingConfigFile() {
        // -s without the required -c makes commons-cli fail, and the parser rethrows that as
        // IllegalArgumentException.
        CommandLineOptionParser.readOptionsFromCommandLine(new String[] {"-s"});
    }
}
