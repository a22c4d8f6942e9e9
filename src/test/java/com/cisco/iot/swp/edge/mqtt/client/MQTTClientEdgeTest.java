/*
 * Tests the MQTT edge client against real brokers. The same publish-and-receive round trip runs
 * over tcp, ssl and wss, chosen by the connection-mode property. Other tests interrupt a connect
 * that retries without limit, force a connection rebuild by overrunning the in-flight limit from
 * two threads, and check that init refuses bad QoS and persistence settings and the constructor
 * refuses an empty client id. config supplies the shared properties, including for RuleEngineTest.
 * For wss an embedded Moquette server is started on a free port and stopped in finally.
 */
package com.cisco.iot.swp.edge.mqtt.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cisco.iot.swp.edge.mqtt.exception.IoTEdgeDcClientErrorCode;
import com.cisco.iot.swp.edge.mqtt.exception.IoTEdgeDcClientException;

import io.moquette.broker.Server;

import java.io.File;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;

/**
 * tcp runs against Mosquitto on 127.0.0.1:1883 and ssl against the TLS listener that
 * 002_swp/samples/broker/tls-broker.sh starts on 8883 (.ci/run does both); wss against an
 * in-process Moquette broker with the same test certificate.
 */
public class MQTTClientEdgeTest {

    /**
     * The same address goes into both the plain and the websocket broker keys, so one config
     * serves every mode. A single connection attempt makes an unreachable broker fail fast unless
     * a test overrides it.
     */
    public static Properties config(String mode, String broker) {
        Properties props = new Properties();
        props.setProperty("application.mqtt_connection_mode", mode);
        props.setProperty("application.connection_attempts", "1");
        props.setProperty("application.connection_timeout", "30");
        props.setProperty("application.connection_retry_interval_secs", "1");
        props.setProperty("_cisco_mqtt_attributes.mqtt.broker", broker);
        props.setProperty("_cisco_mqtt_attributes.mqtt.broker_ws", broker);
        props.setProperty("_cisco_mqtt_attributes.gw.id", "gw-test");
        props.setProperty("_cisco_mqtt_attributes.gw.password", "secret");
        return props;
    }

    private static void roundTrip(Properties props) throws Exception {
        BlockingQueue<String> arrived = new LinkedBlockingQueue<>();
        // The nanoTime suffix keeps client ids distinct across runs and tests at the broker.
        MQTTClientEdge client = new MQTTClientEdge("edge-test-" + System.nanoTime());
        client.init(props, new MqttCallbackExtended() {
            public void connectionLost(Throwable cause) { }
            public void messageArrived(String topic, MqttMessage message) {
                arrived.add(topic + " " + new String(message.getPayload()));
            }
            public void deliveryComplete(IMqttDeliveryToken token) { }
            public void connectComplete(boolean reconnect, String serverURI) { }
        });
        client.connect();
        // A fresh topic per run keeps messages from other runs off this subscription.
        String topic = "/v1/gw-test/json/" + System.nanoTime();
        client.subscribe(topic);
        client.publish(topic, "{\"t\":1}");
        // poll returns null after 10 s, which fails the comparison instead of hanging.
        assertEquals(topic + " {\"t\":1}", arrived.poll(10, TimeUnit.SECONDS));
        client.unsubscribe();
        client.close();
    }

    @Test
    public void publishesAndReceivesOverTcp() throws Exception {
        roundTrip(config("tcp", "127.0.0.1:1883"));
    }

    @Test
    public void publishesAndReceivesOverTls() throws Exception {
        roundTrip(config("ssl", "127.0.0.1:8883"));
    }

    @Test
    public void publishesAndReceivesOverSecureWebSocket() throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a port that was free a moment ago. Another
        // process could still take it before it is used.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Properties broker = new Properties();
        // The plain listener is disabled so that only the secure websocket listener serves the
        // test.
        broker.setProperty("port", "disabled");
        broker.setProperty("host", "127.0.0.1");
        broker.setProperty("secure_websocket_port", String.valueOf(port));
        // The path resolves against the working directory, so the test must run where
        // tls/server.jks exists.
        broker.setProperty("jks_path", new File("tls/server.jks").getAbsolutePath());
        broker.setProperty("key_store_password", "changeit");
        broker.setProperty("key_manager_password", "changeit");
        broker.setProperty("persistence_enabled", "false");
        broker.setProperty("allow_anonymous", "true");
        broker.setProperty("data_path", System.getProperty("java.io.tmpdir"));
        Server server = new Server();
        server.startServer(broker);
        try {
            roundTrip(config("wss", "127.0.0.1:" + port));
        } finally {
            server.stopServer();
        }
    }

    @Test(timeout = 30000)
    public void anInterruptStopsRetryingAnUnreachableBroker() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Properties props = config("tcp", "127.0.0.1:" + port);
        // A value of -1 makes connect keep retrying against the closed port, so only the interrupt
        // can end it.
        props.setProperty("application.connection_attempts", "-1");
        MQTTClientEdge client = new MQTTClientEdge("edge-test-" + System.nanoTime());
        client.init(props);
        BlockingQueue<Exception> failure = new LinkedBlockingQueue<>();
        Thread connecting = new Thread(() -> {
            try {
                client.connect();
            } catch (Exception e) {
                failure.add(e);
            }
        });
        // A daemon thread keeps a connect that ignores the interrupt from holding the JVM open;
        // the 30 s timeout then fails the test.
        connecting.setDaemon(true);
        connecting.start();
        // Gives connect time to fail against the closed port and begin retrying before the
        // interrupt arrives.
        Thread.sleep(1500);
        connecting.interrupt();
        Exception e = failure.poll(10, TimeUnit.SECONDS);
        // A null from poll, meaning connect did not end within 10 s, also fails this check.
        assertTrue("connect still retrying after the interrupt", e instanceof IoTEdgeDcClientException);
    }

    @Test(timeout = 60000)
    public void aRebuiltConnectionUsesTheClientsOwnSettings() throws Exception {
        // another client's settings, a broker that is not there, must not reach this client
        new MQTTClientEdge("edge-other").init(config("tcp", "127.0.0.1:1"), null);
        // With QoS 1 and one message in flight, concurrent publishes exceed the limit. The test
        // counts each IoTEdgeDcClientException as a rebuild.
        Properties props = config("tcp", "127.0.0.1:1883");
        props.setProperty("application.mqtt_qos", "1");
        props.setProperty("application.mqtt_max_msgs_in_flight", "1");
        MQTTClientEdge client = new MQTTClientEdge("edge-test-" + System.nanoTime());
        client.init(props);
        client.connect();
        // two threads publishing at once overrun the one message in flight: the connection is rebuilt
        AtomicInteger rebuilt = new AtomicInteger();
        Runnable publisher = () -> {
            // Each publisher stops after 200 publishes or as soon as either thread has counted a
            // rebuild.
            for (int i = 0; i < 200 && rebuilt.get() == 0; i++) {
                try {
                    client.publish("/v1/gw-test/json/flood", "{\"t\":1}");
                } catch (IoTEdgeDcClientException e) {
                    rebuilt.incrementAndGet();
                } catch (RuntimeException e) {
                    // a publish while the other thread rebuilds the connection
                }
            }
        };
        Thread other = new Thread(publisher);
        other.start();
        // Running the same loop on the test thread gives two concurrent publishers.
        publisher.run();
        other.join();
        assertTrue("no rebuild", rebuilt.get() > 0);
        assertTrue(client.isConnected());
        client.publish("/v1/gw-test/json/flood", "{\"t\":2}");
        client.close();
    }

    /**
     * Passes only if init fails with exactly the given code. An exception of another type escapes
     * and errors the test.
     */
    private static void assertRefused(Properties props, IoTEdgeDcClientErrorCode code) {
        try {
            new MQTTClientEdge("edge-test").init(props);
            fail("init must refuse " + code);
        } catch (IoTEdgeDcClientException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void refusesABadQosPersistenceModeOrClientId() {
        Properties qos = config("tcp", "127.0.0.1:1883");
        // QoS 3 is outside MQTT's range of 0 to 2.
        qos.setProperty("application.mqtt_qos", "3");
        assertRefused(qos, IoTEdgeDcClientErrorCode.INVALID_QOS);

        Properties persistence = config("tcp", "127.0.0.1:1883");
        persistence.setProperty("application.mqtt_persistence_mode", "disk");
        assertRefused(persistence, IoTEdgeDcClientErrorCode.INVALID_PERSISTENCE_MODE);

        try {
            // The empty id is refused by the constructor itself, before any init.
            new MQTTClientEdge("");
            fail("an empty client id must be refused");
        } catch (IoTEdgeDcClientException e) {
            assertEquals(IoTEdgeDcClientErrorCode.INVALID_CLIENT_ID, e.getErrorCode());
        }
    }
}
