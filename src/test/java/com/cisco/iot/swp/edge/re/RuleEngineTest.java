/*
 * Tests the rule engine. With an empty rule set an observation passes through unchanged as one
 * message with an empty topic. With a rule, the engine, connected through its MQTT client,
 * publishes each resulting action on the given topic followed by the action's own topic. The
 * second test reuses MQTTClientEdgeTest.config and listens with a plain Paho client on the topic
 * plus #.
 */
package com.cisco.iot.swp.edge.re;

import static org.junit.Assert.assertEquals;

import com.cisco.iot.swp.edge.mqtt.client.MQTTClientEdgeTest;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;

public class RuleEngineTest {

    @Test
    public void anEmptyRulePassesTheObservationThrough() throws Exception {
        List<REMessage> messages = new RuleEngine("").ProcessData("pump", "{\"t\":5}");
        assertEquals(1, messages.size());
        assertEquals("{\"t\":5}", messages.get(0).getPayload());
        assertEquals("", messages.get(0).getTopic());
    }

    /**
     * Needs Mosquitto on 127.0.0.1:1883.
     */
    @Test
    public void publishesEachActionOnTheTopicPlusItsActionTopic() throws Exception {
        Properties props = MQTTClientEdgeTest.config("tcp", "127.0.0.1:1883");
        props.setProperty("rule_processor.rule_set",
                "WHEN pump.t > 50 THEN { SEND \"hot \" + pump.t TO \"cloud\" TOPIC \"alarm\"; }");
        // The trailing slash matters because the action topic is appended directly, giving
        // …/alarm.
        String topic = "/v1/gw-test/json/" + System.nanoTime() + "/";

        BlockingQueue<String> arrived = new LinkedBlockingQueue<>();
        MqttClient subscriber = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), null);
        subscriber.connect();
        // Subscribing before the engine runs ensures the published action is not missed.
        subscriber.subscribe(topic + "#", (t, m) -> arrived.add(t + " " + new String(m.getPayload())));

        RuleEngineWithDCClient engine = new RuleEngineWithDCClient(props);
        // t 40 fails the rule and t 60 fires it, so exactly one message is expected.
        engine.ProcessAndSendDataUsingDcClient("pump", "{\"t\":40}", topic);
        engine.ProcessAndSendDataUsingDcClient("pump", "{\"t\":60}", topic);

        // The second poll must time out with null, proving the first observation published
        // nothing.
        assertEquals(topic + "alarm hot 60", arrived.poll(10, TimeUnit.SECONDS));
        assertEquals(null, arrived.poll(1, TimeUnit.SECONDS));
        subscriber.disconnect();
        subscriber.close();
    }
}
