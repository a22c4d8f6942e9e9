/*
 * Covers batching at three depths. The first test runs the full path from putMessageInBatch
 * through compression to the broker. The second checks the store manager's size policy. The third
 * drives the in-memory store directly, with a compressor whose first call fails.
 */
package com.cisco.iot.swp.batch.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cisco.iot.swp.batch.exception.IoTBatchingErrorCode;
import com.cisco.iot.swp.batch.exception.IoTBatchingException;
import com.cisco.iot.swp.batch.model.memory.BatchToMemory;
import com.cisco.iot.swp.batch.model.policy.NumOfMsgBatchPolicy;
import com.cisco.iot.swp.batch.utils.ETypesOfPolicies;
import com.cisco.iot.swp.device.sdk.common.compression.CompressionUtilsZlib;
import com.cisco.iot.swp.device.sdk.common.model.message.type.BatchMessage;
import com.cisco.iot.swp.device.sdk.custom.GwDeviceConfigCache;
import com.cisco.iot.swp.edge.mqtt.client.MQTTClientEdgeTest;
import com.cisco.iot.swp.edge.mqtt.custom.CustomSSLMqttClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;

/**
 * Needs Mosquitto on 127.0.0.1:1883.
 */
public class BatchToCloudClientHBRTest {

    /**
     * Every field is fixed except data, so the batches differ only in their payloads.
     */
    private static BatchMessage message(String data) throws Exception {
        return new BatchMessage.BatchMessageBuilder().format("json").timestamp(1L).messageId(1L).deviceId("d1")
                .data(data).label("").build();
    }

    @Test
    public void aBatchAtItsCountPolicyIsPublishedCompressed() throws Exception {
        String gw = "gwbatch" + System.nanoTime();
        // Broker settings come from the MQTT test helper; the gateway id and observation topic are
        // then overridden so the batch topic is unique to this run.
        Properties props = MQTTClientEdgeTest.config("tcp", "127.0.0.1:1883");
        props.setProperty("_cisco_mqtt_attributes.gw.id", gw);
        props.setProperty("_cisco_mqtt_attributes.gw.topic.observation", "/v1/" + gw + "/json/dev2app/");
        // A count policy of 2, so two messages complete a batch.
        props.setProperty("application.batch_policy_num_msg", "2");

        BlockingQueue<byte[]> batches = new LinkedBlockingQueue<>();
        MqttClient cloud = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), null);
        cloud.connect();
        // Subscribes where this gateway's compressed batches are expected.
        cloud.subscribe("/v1/" + gw + "/ZiJ/dev2app/", (t, m) -> batches.add(m.getPayload()));

        CustomSSLMqttClient client = new CustomSSLMqttClient(GwDeviceConfigCache.INSTANCE, gw);
        // The test only publishes through this client, so the callbacks do nothing.
        client.init(props, new MqttCallbackExtended() {
            public void connectionLost(Throwable cause) { }
            public void messageArrived(String topic, MqttMessage message) { }
            public void deliveryComplete(IMqttDeliveryToken token) { }
            public void connectComplete(boolean reconnect, String serverURI) { }
        });
        CompressionUtilsZlib zlib = new CompressionUtilsZlib();
        // Starts the check thread, which publishes stored batches at a fixed rate while the client
        // is connected.
        BatchToCloudClientHBR batchClient = new BatchToCloudClientHBR(props, zlib, client);
        try {
            batchClient.putMessageInBatch(message("{\"value\":1}"));
            batchClient.putMessageInBatch(message("{\"value\":2}"));

            // Waits up to 10 s for the check thread and the broker.
            byte[] batch = batches.poll(10, TimeUnit.SECONDS);
            assertNotNull("no batch on the gateway's batch topic", batch);
            // The payload is a serialised buffer, so after decompression it has length and items
            // fields. Each item is a message's text, which is itself JSON with a data field.
            JsonObject buffer = JsonParser.parseString(new String(zlib.decompress(batch), "UTF-8")).getAsJsonObject();
            assertEquals(2, buffer.get("length").getAsInt());
            assertEquals("{\"value\":2}", JsonParser.parseString(buffer.getAsJsonArray("items").get(1).getAsString())
                    .getAsJsonObject().get("data").getAsString());
        } finally {
            // The check thread is stopped before the client disconnects, so it does not try to
            // publish on a closed client.
            batchClient.closeBatchCheckThread();
            client.disconnect();
            cloud.disconnect();
        }
    }

    @Test
    public void theSizePolicyRefusesALargerMessage() throws Exception {
        Properties props = new Properties();
        props.setProperty("application.batch_policy_size_bytes", "100");
        // Only a size policy of 100 bytes is set.
        BatchStoreManager manager = new BatchStoreManager(props, new CompressionUtilsZlib());
        try {
            // 101 characters, one over the limit. The store throws instead of returning false.
            manager.addMessageToBatch(new String(new char[101]).replace('\0', 'x'));
            fail("a message over the size policy must be refused");
        } catch (IoTBatchingException e) {
            assertEquals(IoTBatchingErrorCode.MSG_EXCEEDING_POLICY_PARAMS, e.getErrorCode());
        } finally {
            manager.closeBatchManager();
        }
    }

    @Test
    public void aStoreWithOnlyACountPolicyBatchesAtThatCountAndKeepsABatchWhoseCompressionFails() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // Fails only the first compress call. Later calls compress normally, so a retry succeeds.
        CompressionUtilsZlib failingOnce = new CompressionUtilsZlib() {
            @Override
            public byte[] compress(String str) throws IOException {
                if (calls.getAndIncrement() == 0) {
                    throw new IOException("first compression fails");
                }
                return super.compress(str);
            }
        };
        // Built with only a count policy of 2, bypassing the store manager and its properties.
        BatchToMemory store = new BatchToMemory(
                Collections.singletonMap(ETypesOfPolicies.MAX_NUMBER_OF_ELEMENTS, new NumOfMsgBatchPolicy(2)), failingOnce);
        try {
            assertTrue(store.addMessageToStore("{\"value\":1}"));
            assertTrue(store.addMessageToStore("{\"value\":2}"));
            byte[] batch = null;
            // The compressed batch may not be ready at once, so this polls up to 50 times, 100 ms
            // apart.
            for (int i = 0; i < 50 && batch == null; i++, Thread.sleep(100)) {
                batch = store.getCompressedMessages();
            }
            assertNotNull("no compressed batch (lost with its failed compression?)", batch);
            // A length of 2 shows that the batch retried after the failed compression still holds
            // both messages.
            assertEquals(2, JsonParser.parseString(new String(failingOnce.decompress(batch), "UTF-8")).getAsJsonObject()
                    .get("length").getAsInt());
        } finally {
            store.closeBatchStore();
        }
    }
}
