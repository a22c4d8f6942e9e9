/*
 * Checks the AMQP data source against a live broker. Messages published to a fanout exchange come
 * back from getDataItem as asset;100;JSON lines, and such a line fires a rule through
 * DSLApp.processDataAgainstRules. The asset is named by the assetName header, or
 * DCAssignedAssetName when there is none. Two more tests expect init to throw DataSourceException
 * for a non-numeric port and for an exchange the broker lacks.
 */
package com.cisco.iot.swp.dsl.app.impl;

import static org.junit.Assert.assertEquals;

import com.cisco.iot.swp.dsl.app.DSLApp;
import com.cisco.iot.swp.dsl.eval.RuleProcessor;
import com.cisco.iot.swp.dsl.state.DataObjects;
import com.cisco.iot.swp.dsl.state.DataTimeSeries;
import com.cisco.iot.swp.dsl.state.DataValues;
import com.cisco.iot.swp.dsl.utils.Action;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.antlr.v4.runtime.tree.ParseTree;
import org.junit.Test;

/**
 * Needs RabbitMQ on 127.0.0.1:5672 with guest/guest (.ci/run starts it).
 */
public class DslAppAmqpDataSourceTest {

    private static final String EXCHANGE = "dsl.test.observations";

    /**
     * Builds the rabbitmq.* properties the source reads. Only the port varies by argument, and a
     * test can override other keys afterwards, as the missing-exchange test does with the exchange
     * name.
     */
    private static Properties config(String port) {
        Properties props = new Properties();
        props.setProperty("rabbitmq.host", "127.0.0.1");
        props.setProperty("rabbitmq.port", port);
        props.setProperty("rabbitmq.vhost", "/");
        props.setProperty("rabbitmq.user_name", "guest");
        props.setProperty("rabbitmq.password", "guest");
        props.setProperty("rabbitmq.exchange_name", EXCHANGE);
        props.setProperty("rabbitmq.ssl_connection", "false");
        return props;
    }

    @Test(timeout = 30000)
    public void messagesFromTheExchangeBecomeObservationsForTheRules() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            // The exchange is declared before init because, as the last test shows, init refuses
            // an exchange the broker does not have.
            channel.exchangeDeclare(EXCHANGE, BuiltinExchangeType.FANOUT);

            DslAppAmqpDataSource source = new DslAppAmqpDataSource(config("5672"));
            source.init();
            AMQP.BasicProperties withAsset = new AMQP.BasicProperties.Builder()
                    .headers(Collections.singletonMap("assetName", "pump")).build();
            // The first message carries an assetName header and the second none, so the two
            // results cover both naming cases.
            channel.basicPublish(EXCHANGE, "", withAsset, "{\"t\":60}".getBytes("UTF-8"));
            channel.basicPublish(EXCHANGE, "", null, "{\"t\":70}".getBytes("UTF-8"));

            // Items come back in publish order, and the middle field is 100 in both.
            String first = source.getDataItem();
            String second = source.getDataItem();
            source.close();
            assertEquals("pump;100;{\"t\":60}", first);
            assertEquals("DCAssignedAssetName;100;{\"t\":70}", second);

            ParseTree rules = RuleProcessor.getRuleTree(
                    "WHEN pump.t > 50 THEN { SEND \"hot \" + pump.t TO \"cloud\" TOPIC \"/alarm\"; }");
            // Uses fresh state stores for the first line. Here pump.t is 60, above 50, so exactly
            // one action results, with payload "hot 60".
            List<Action> actions = DSLApp.processDataAgainstRules(new RuleProcessor(), new DataValues(),
                    new DataValues(), new DataTimeSeries(), new DataObjects(), rules, first);
            assertEquals(1, actions.size());
            assertEquals("hot 60", actions.get(0).getPayload());
        }
    }

    @Test(expected = DataSourceException.class)
    public void aPortThatIsNoNumberIsRefused() throws Exception {
        // The port value "amqp" is not a number, so init fails before any connection is tried.
        new DslAppAmqpDataSource(config("amqp")).init();
    }

    @Test(expected = DataSourceException.class, timeout = 30000)
    public void anExchangeThatTheBrokerLacksIsRefused() throws Exception {
        Properties props = config("5672");
        props.setProperty("rabbitmq.exchange_name", "dsl.test.no.such.exchange");
        // Uses the working port with an exchange nobody declared, so the refusal comes from the
        // broker side.
        new DslAppAmqpDataSource(props).init();
    }
}
