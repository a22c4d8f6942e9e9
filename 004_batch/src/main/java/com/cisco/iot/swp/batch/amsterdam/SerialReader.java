/*
 * Reads temperature readings from a serial port in blocking reads of up to 1024 bytes and parses
 * each chunk as "channel temperature". It wraps each reading in JSON, runs it through the rule
 * engine under device "1"'s tag, and batches or publishes each result, falling back to the batch
 * when publishing fails. The collaborators and configuration are static fields set by the
 * constructor, so all instances share them, as does the nested SerialDataReader, which runs the
 * same loop over any stream it is given. SerialWriter copies standard input to a stream. The
 * constructor must run first, then connect, before run or a SerialDataReader reads.
 */
package com.cisco.iot.swp.batch.amsterdam;

import com.cisco.iot.swp.batch.controller.BatchToCloudClient;
import com.cisco.iot.swp.batch.exception.IoTBatchingException;
import com.cisco.iot.swp.device.sdk.common.exception.IoTDeviceSDKCommonException;
import com.cisco.iot.swp.device.sdk.common.model.config.DeviceAttributes;
import com.cisco.iot.swp.device.sdk.common.model.config.GatewayAttributes;
import com.cisco.iot.swp.device.sdk.common.model.message.type.BatchMessage;
import com.cisco.iot.swp.device.sdk.common.utils.ConfigHelper;
import com.cisco.iot.swp.dsl.utils.RuleProcessorException;
import com.cisco.iot.swp.edge.mqtt.client.ICloudConnectClient;
import com.cisco.iot.swp.edge.mqtt.exception.IoTEdgeDcClientException;
import com.cisco.iot.swp.edge.re.REMessage;
import com.cisco.iot.swp.edge.re.RuleEngine;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Input Stream is open for getting the temperature readings.
 */
public class SerialReader {

    private static Logger LOG = LoggerFactory.getLogger(SerialRS232ImplementationAms.class);

    /**
     * Static, so the static helpers and the nested SerialDataReader can reach the clients, the
     * rule engine and the settings without an instance.
     */
    private static ICloudConnectClient dcClient = null;
    private static BatchToCloudClient batchClient = null;
    private SerialPort serialPort = null;
    public InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Set to true once the port is serial and configured; disconnect clears it.
     */
    private boolean isConnected = false;
    private static RuleEngine ruleProcessor = null;

    private static Map<String, DeviceAttributes> deviceAttributes = null;
    private static GatewayAttributes gwAttributes = null;

    /**
     * Key of the only device entry read, for its tag when calling the rule engine and its id when
     * batching.
     */
    private static final String DEVICE_1 = "1";

    /**
     * Initializes an instance
     *
     * @throws IoTDeviceSDKCommonException
     */
    public SerialReader(ICloudConnectClient customMqttClient, BatchToCloudClient batchClient,
            RuleEngine ruleProcessor, Properties props) throws IoTDeviceSDKCommonException {
        // Each construction replaces the shared clients, rule engine and settings for every
        // instance, and for any SerialDataReader loop, which reads them on every chunk.
        SerialReader.batchClient = batchClient;
        dcClient = customMqttClient;
        SerialReader.ruleProcessor = ruleProcessor;
        deviceAttributes = ConfigHelper.getDeviceDetailsFromConfig(props);
        gwAttributes = ConfigHelper.getGatewayDetailsFromConfig(props);
        // The gateway's batch zip topic is written back into the caller's own Properties object
        // under gateway.obv.batch.topic.
        props.setProperty("gateway.obv.batch.topic",
                ConfigHelper.getBatchZipTopicForGateway(gwAttributes));
    }

    /**
     * This method can be used to check what comports this program can connect to.
     */
    public void scanPorts() {
        LOG.info("msg='Searching for ports on this device ...'");
        // Only logs each port the library reports; nothing is opened.
        Enumeration ports = CommPortIdentifier.getPortIdentifiers();
        while (ports.hasMoreElements()) {
            CommPortIdentifier curPort = (CommPortIdentifier) ports.nextElement();
            if (curPort.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                LOG.info("msg='Serial port Found: {} : {}", curPort.getName(), curPort.toString());
            }
            else {
                LOG.info("msg='Non-Serial port Found: {} : {}", curPort.getName(), curPort.toString());
            }
        }
    }

    /**
     * connects to a specific comport
     */
    public void connect(String selectedPort) {

        LOG.info("msg='Trying to establish connection to Port {}'", selectedPort);
        try {
            CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(selectedPort);
            // An owned port is only logged, and isConnected stays false.
            if (portIdentifier.isCurrentlyOwned()) {
                LOG.info("msg='Error: Port is currently in use'");

            }
            else {
                LOG.info("msg='Port is currently free.....'");

                // Waits up to 2000 ms for the port to become free, taking ownership under this
                // class's name.
                CommPort commPort = portIdentifier.open(this.getClass().getName(), 2000);

                if (commPort instanceof SerialPort) {
                    serialPort = (SerialPort) commPort;
                    // 9600 baud, 8 data bits, 1 stop bit, no parity; the sensor must use the same
                    // settings.
                    serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
                            SerialPort.PARITY_NONE);
                    LOG.info("msg='Initialized the serial comm port'");

                    // The streams are fetched here, so run can read as soon as connect has
                    // returned with isConnected true.
                    isConnected = true;
                    inputStream = serialPort.getInputStream();
                    outputStream = serialPort.getOutputStream();
                }
                else {
                    LOG.info("msg='Not a serial to connect...'");
                    // A port that is not serial is closed at once, so it is not left owned.
                    commPort.close();
                }
            }
        }
        catch (Exception e) {
            // Any failure, including an unknown port name, is only logged; the caller must check
            // isConnected.
            LOG.info("msg='Connect Caught an exception.' errMessage={}, errStack={}", e.getMessage(),
                    e.getStackTrace());
        }
    }

    /**
     * Reads data from the serial input stream and forwards the parsed readings to the rule engine.
     */
    public void run() {
        // inputStream must already have been set by connect. Each read blocks until data arrives,
        // and the loop stops only when read returns -1 or throws.
        String msg;

        LOG.info("Starting a reader thread....");
        byte[] buffer = new byte[1024]; // Provide some buffer
        int len = -1;
        try {
            LOG.info("Starting to read data....");
        /* Reading data here */
            while ((len = this.inputStream.read(buffer)) > -1) {

                try {

                    LOG.debug("msg='Serial reader starting to read data....'");
                    // Decodes the chunk with the platform default charset; ASCII digits, spaces
                    // and dots map one to one.
                    msg = new String(buffer, 0, len);
                    LOG.debug("msg='inputStream length = {}'", msg);
                    LOG.debug("msg=Serial reader Done reading the data with length : {} bytes", len);

                    final String jsonFormat = "{\"channel\":%d, \"temperature\":%f, \"units\":\"centigrade\", \"description\": \"this is test data\", \"timestamp\":%d}";

                    // A chunk that starts with whitespace or has fewer than two tokens throws an
                    // exception that the inner catch logs; the next chunk is still read.
                    String[] tokens = msg.split("\\s+");

                    int channel = Integer.parseInt(tokens[0]);
                    float temperature = Float.parseFloat(tokens[1]);

                    // The timestamp is the time of formatting, in milliseconds since the epoch,
                    // not the time the bytes arrived.
                    String jsonMsg = String.format(Locale.ROOT, jsonFormat, channel, temperature, System.currentTimeMillis());

                    LOG.info("Message to be sent to RE => {} ", jsonMsg);

                    //call RE and obtain message
                    List<REMessage> messages = ruleProcessor.ProcessData(deviceAttributes.get(DEVICE_1).getTag(), jsonMsg);
                    if (messages == null) {
                        LOG.info("No message obtained from RE to publish...");
                        // Only this chunk is skipped; the next one is still read.
                        continue;
                    }

                    // Each message is routed by its own flag, so one reading can be partly batched
                    // and partly published.
                    for (REMessage tempMsg : messages) {
                        LOG.info("Publishing RE Message : {} with tag {} ",  tempMsg.getPayload(),  tempMsg.getTopic());
                        batchOrSendMsg(tempMsg.getAsBatch(), tempMsg.getPayload(),  tempMsg.getTopic());
                    }
                    LOG.debug("msg='msg created={}'", jsonMsg);
                }
                catch (IoTBatchingException | IoTDeviceSDKCommonException | RuleProcessorException
                        | NumberFormatException | IndexOutOfBoundsException e) {
                    LOG.error("msg='caught an exception', errMessage={}, errStack={}", e.getMessage(), e.getStackTrace());
                }

            } // End of while loop
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writer class
     */
    public static class SerialWriter implements Runnable {
        OutputStream out;

        public SerialWriter(OutputStream out) {
            this.out = out;
        }

        @Override
        public void run() {
            try {
                int c = 0;
                while ((c = System.in.read()) > -1) {
                    this.out.write(c);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Disconnects from an associated comport
     */
    public void disconnect() {
        try {

            //close the serial port
            serialPort.removeEventListener();
            serialPort.close();

            inputStream.close();
            outputStream.close();

            // Cleared only after the port and both streams closed without an exception.
            isConnected = false;
            LOG.debug("msg=Input/Output streams Disconnected'");
        }
        catch (Exception e) {
            LOG.error("msg='Disconnect of {} failed due to {}", serialPort == null ? null : serialPort.getName(), e.getMessage());
        }

    }

    /**
     * Runs the same parse-and-forward loop as run, but over whatever stream it is given, such as a
     * connected SerialReader's public inputStream, so it can run on its own thread. Because it
     * uses the outer class's static rule engine, settings and clients, a SerialReader must be
     * constructed first.
     */
    public static class SerialDataReader implements Runnable {
        InputStream in;

        public SerialDataReader(InputStream in) {
            this.in = in;
        }

        @Override
        public void run() {
            String msg;

            LOG.info("Starting a reader thread....");
            byte[] buffer = new byte[1024]; // Provide some buffer
            int len = -1;
            try {
                LOG.info("Starting to read data....");
        /* Reading data here */
                    while ((len = this.in.read(buffer)) > -1) {
                        try {

                            LOG.debug("msg='Serial reader starting to read data....'");
                            msg = new String(buffer, 0, len);
                            LOG.debug("msg='inputStream length = {}'", msg);
                            LOG.debug("msg=Serial reader Done reading the data with length : {} bytes", len);

                            final String jsonFormat = "{\"channel\":%d, \"temperature\":%f, \"units\":\"centigrade\", \"description\": \"this is test data\", \"timestamp\":%d}";

                            // A chunk with leading whitespace or fewer than two tokens throws, the
                            // inner catch logs it, and reading continues.
                            String[] tokens = msg.split("\\s+");

                            int channel = Integer.parseInt(tokens[0]);
                            float temperature = Float.parseFloat(tokens[1]);

                            String jsonMsg = String.format(Locale.ROOT, jsonFormat, channel, temperature, System.currentTimeMillis());

                            LOG.info("Message to be sent to RE => {} ", jsonMsg);

                            //call RE and obtain message
                            List<REMessage> messages = ruleProcessor.ProcessData(deviceAttributes.get(DEVICE_1).getTag(), jsonMsg);
                            if (messages == null) {
                                LOG.info("No message obtained from RE to publish...");
                                // Only this chunk is skipped; later serial data is still read.
                                continue;
                            }

                            for (REMessage tempMsg : messages) {
                                LOG.info("Publishing RE Message : {} with tag {} ",  tempMsg.getPayload(),  tempMsg.getTopic());
                                batchOrSendMsg(tempMsg.getAsBatch(), tempMsg.getPayload(),  tempMsg.getTopic());
                            }
                            LOG.debug("msg='msg created={}'", jsonMsg);
                        }
                        catch (IoTBatchingException | IoTDeviceSDKCommonException | RuleProcessorException
                                | NumberFormatException | IndexOutOfBoundsException e) {
                            LOG.error("msg='caught an exception', errMessage={}, errStack={}", e.getMessage(), e.getStackTrace());
                        }

                    } // End of while loop
            }
            catch (IOException e) {
                // An IOException ends this thread's loop; it is printed to standard error.
                e.printStackTrace();
            }
        }
    }

    /**
     * This method can be used to determine if current I/O streams to sensor device are connected
     *
     * @return boolean representing the connection status
     */
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * This method mimics the message received from a device
     * and processes it
     */
    public void simulate() {
        // Needs no serial port: "10    32.2" splits to ["10", "32.2"], giving channel 10 and
        // temperature 32.2, which then take the same rule-engine and send path as run. Any
        // exception is logged.
        try {
            final String jsonFormat = "{\"channel\":%d, \"temperature\":%f, \"units\":\"centigrade\", \"description\": \"this is test data\", \"timestamp\":%d}";
            String msg = "10    32.2";

            String[] tokens = msg.split("\\s+");

            int channel = Integer.parseInt(tokens[0]);
            float temperature = Float.parseFloat(tokens[1]);

            String jsonMsg = String.format(Locale.ROOT, jsonFormat, channel, temperature, System.currentTimeMillis());

            //call RE and obtain message
            List<REMessage> messages = ruleProcessor.ProcessData(deviceAttributes.get(DEVICE_1).getTag(), jsonMsg);
            if (messages == null) {
                return;
            }
            for (REMessage tempMsg : messages) {
                LOG.info("Publishing RE Message : {} with tag {} ",  tempMsg.getPayload(),  tempMsg.getTopic());
                batchOrSendMsg(tempMsg.getAsBatch(), tempMsg.getPayload(),  tempMsg.getTopic());
            }
            LOG.debug("msg='msg created={}'", jsonMsg);
        }catch(Exception e) {
            LOG.error("msg='msg created={}'", e);
        }

    }


    /**
     * Batched messages go to batchClient under device "1"'s id with the label, and a false return
     * is only logged. Other messages are published on the gateway observation topic with the label
     * appended directly, with no separator added.
     */
    private static void batchOrSendMsg(boolean enableBatching, String msg, String label) throws IoTBatchingException, IoTDeviceSDKCommonException {
        if (enableBatching) {
            if (batchClient.putMessageInBatch(constructBatchMessage(msg, deviceAttributes.get(DEVICE_1).getId(), label))) {
                LOG.debug("msg='Message successfully added to batch {}'", msg.toString());
            }
            else {
                LOG.debug("msg='Message not added to batch {}'", msg.toString());
            }
        }
        else {
            sendMessageUpstream(msg, gwAttributes.getGatewayObservationTopic() + label, label);
        }
    }

    /**
     * If the publish fails, the message goes to the batch client instead, under device "1"'s id
     * with its label, as batchOrSendMsg batches it.
     */
    private static void sendMessageUpstream(String msg, String topic, String label) throws IoTBatchingException,
            IoTDeviceSDKCommonException {
        try {
            // The topic already carries the label, appended by batchOrSendMsg.
            dcClient.publish(topic, msg);
            LOG.debug("msg='Message published={} for  device {}'", msg, topic);
        }
        catch (IoTEdgeDcClientException e) {
            LOG.error("err='Could not send message to cloud. Adding to batch.', erMessage={}, errStack={}",
                    e.getMessage(), e.getStackTrace());
            LOG.trace("msg='Message that could not be sent to cloud={}'", msg);
            //if sending of message to cloud fails for some reason, hand the message to the batch client
            batchClient.putMessageInBatch(constructBatchMessage(msg, deviceAttributes.get(DEVICE_1).getId(), label));
        }
    }

    private static BatchMessage constructBatchMessage(String msg, String deviceId, String label) throws IoTBatchingException,
            IoTDeviceSDKCommonException {
        long timestamp = System.currentTimeMillis();

        /* Generate a random messageID */
        Random rnd = new Random();
        // nextInt(900000) yields 0 to 899999, so ids run from 100000 to 999999; since they are
        // random, two messages can share one.
        final long messageID = 100000 + rnd.nextInt(900000);

        // Marks the message as JSON with QoS 0, stamped with the time of construction rather than
        // the time of the reading.
        BatchMessage obvMsg = new BatchMessage.BatchMessageBuilder().format("json").qos(0).timestamp(timestamp)
                .messageId(messageID).deviceId(deviceId).data(msg).label(label).build();

        if (obvMsg != null) {
            LOG.trace("Batch message has been constructed from string data {}", obvMsg);
        }
        else {
            LOG.error("Batch message cannot be null, unable to construct batch message with data {}",
                    msg);
            return null;
        }
        return obvMsg;
    }

}
