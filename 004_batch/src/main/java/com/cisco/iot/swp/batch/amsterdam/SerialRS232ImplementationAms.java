/*
 * Reads temperature readings from an RS-232 port one byte per data-available event and joins the
 * bytes into a line until a newline arrives. It then turns a "channel temperature" line into JSON,
 * passes it to the rule engine under device "1"'s tag, and sends each resulting message either
 * into a batch or straight to the cloud client, with the batch as the fallback when publishing
 * fails. The constructor, connect, initInputStream and initSerialPortListener must run in that
 * order before serialEvent can fire. serialEvent and publishDataUpstream share the partial line
 * held in dataString.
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
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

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
 * At this time , this is a read-only solution.
 * Input Stream is open for getting the temperature readings.
 */
public class SerialRS232ImplementationAms implements SerialPortEventListener {

    private static Logger LOG = LoggerFactory.getLogger(SerialRS232ImplementationAms.class);

    private ICloudConnectClient dcClient = null;
    private BatchToCloudClient batchClient = null;
    private SerialPort serialPort = null;
    public InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Set to true only once the opened port turned out to be serial and its line settings were
     * applied; disconnect sets it back to false.
     */
    private boolean isConnected = false;
    private RuleEngine ruleProcessor = null;

    /**
     * Only the entry for DEVICE_1 is ever read: its tag for the rule engine and its id for
     * batching. The configuration must therefore define device "1", or the chained getter call on
     * the null entry throws.
     */
    private Map<String, DeviceAttributes> deviceAttributes = null;
    private GatewayAttributes gwAttributes = null;

    private static final String DEVICE_1 = "1";

    static final int SPACE_ASCII = 32;
    static final int DASH_ASCII = 45;
    /**
     * Byte value that ends a reading in serialEvent; it is never stored in dataString.
     */
    static final int NEW_LINE_ASCII = 10;

    /**
     * Bytes of the reading still being received: serialEvent appends to it and clears it after
     * each newline, and publishDataUpstream parses it.
     */
    String dataString = "";

    public SerialRS232ImplementationAms(ICloudConnectClient customMqttClient, BatchToCloudClient batchClient, RuleEngine ruleProcessor, Properties props) throws IoTDeviceSDKCommonException {
        this.batchClient = batchClient;
        this.dcClient = customMqttClient;
        this.ruleProcessor = ruleProcessor;
        deviceAttributes = ConfigHelper.getDeviceDetailsFromConfig(props);
        gwAttributes = ConfigHelper.getGatewayDetailsFromConfig(props);
        // The gateway's batch zip topic is written back into the caller's own Properties object,
        // so anyone reading that key later sees it.
        props.setProperty("gateway.obv.batch.topic", ConfigHelper.getBatchZipTopicForGateway(gwAttributes));
    }

    /**
     * This method can be used to check what comports this program can connect to.
     */
    public void scanPorts() {
        LOG.info("msg='Searching for ports on this device ...'");
        // Only logs each port the library reports, serial or not; no port is opened.
        Enumeration ports = CommPortIdentifier.getPortIdentifiers();
        while (ports.hasMoreElements()) {
            CommPortIdentifier curPort = (CommPortIdentifier) ports.nextElement();
            if (curPort.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                LOG.info("msg='Serial port Found: {} : {}", curPort.getName(), curPort.toString());
            } else {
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

            } else {
                LOG.info("msg='Port is currently free.....'");

                // Takes ownership under this class's name, waiting up to 2000 ms for the port to
                // become free; a failure lands in the catch below.
                CommPort commPort = portIdentifier.open(this.getClass().getName(), 2000);

                if (commPort instanceof SerialPort) {
                    serialPort = (SerialPort) commPort;
                    // 9600 baud, 8 data bits, 1 stop bit, no parity: the sensor must send with the
                    // same settings, or the bytes read will not match what it sent.
                    serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                    LOG.info("msg='Initialized the serial comm port'");

                    // Just want to initialize serial port for now
                    isConnected = true;

                }
                else {
                    LOG.info("msg='Not a serial to connect...'");
                    // A port that is not serial is closed at once, so it is not left owned.
                    commPort.close();
                }
            }
        }
        catch (Exception e) {
            LOG.info("msg='Connect Caught an exception.' errMessage={}, errStack={}", e.getMessage(), e.getStackTrace());
            // A port that was opened but could not be set up is given back.
            if (serialPort != null && !isConnected) {
                serialPort.close();
            }
        }
    }


    /**
     * Must follow a successful connect, because it reads serialPort. It returns false only when
     * the library throws IOException while fetching a stream.
     */
    public boolean initInputStream() {
        try {
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
            return true;
        }
        catch (IOException e) {
            LOG.info("msg='initInputStream stream Caught an exception.', errMessage={}, errStack={}", e.getMessage(),
                    e.getStackTrace());
            return false;
        }
    }

    /**
     * Registers this object for port events and asks for DATA_AVAILABLE notices, which drive
     * serialEvent. initInputStream must already have run, because serialEvent reads inputStream.
     * Failures are only logged, so the caller cannot tell whether listening started.
     */
    public void initSerialPortListener() {

        try {
            /** Adding Listener to Data */
            serialPort.addEventListener(this);
            serialPort.notifyOnDataAvailable(true);
        }
        catch (Exception e) {
            LOG.info("msg='Failed to init listener.', errMessage={}, errStack={}", e.getMessage(),
                    e.getStackTrace());
        }
    }

    /**
     * @return boolean representing the connection status
     */
    public boolean isConnected() {
        return isConnected;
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

            isConnected = false;
            LOG.debug("msg=Input/Output streams Disconnected'");
        }
        catch (Exception e) {
            LOG.error("msg='Disconnect of {} failed due to {}", serialPort == null ? null : serialPort.getName(), e.getMessage());
        }

    }

    public void publishDataUpstream() {
        try {
            LOG.debug("msg='Serial reader collected the message  {}", dataString);

            // Example: "10 32.2\r" splits to ["10", "32.2"], because split drops trailing empty
            // strings, giving channel 10 and temperature 32.2.
            String[] tokens = dataString.split("\\s+");

            // An empty line splits to [""], of length 1, so it is dropped here along with
            // single-token lines.
            if (tokens.length < 2) {
                LOG.debug("Invalid data string {} ", dataString);
                dataString = "";
                return;
            }
            // A line that starts with whitespace splits to an empty first token. That token, or
            // any non-numeric one, throws NumberFormatException, which the catch below logs, and
            // the reading is lost.
            int channel = Integer.parseInt(tokens[0]);
            float temperature = Float.parseFloat(tokens[1]);

            // Locale.ROOT keeps a dot as the decimal separator, as JSON needs. %f always prints six
            // digits after the decimal point.
            String jsonFormat = "{\"channel\":%d, \"temperature\":%f, \"units\":\"centigrade\", \"description\": \"this is test data\", \"timestamp\":%d}";
            // The timestamp is the time of formatting, in milliseconds since the epoch, not the
            // time the bytes arrived.
            String jsonMsg = String.format(Locale.ROOT, jsonFormat, channel, temperature, System.currentTimeMillis());

            LOG.info("Message to be sent to RE => {} ", jsonMsg);

            //call RE and obtain message
            List<REMessage> messages = ruleProcessor.ProcessData(deviceAttributes.get(DEVICE_1).getTag(), jsonMsg);
            // A null list means nothing to send; an empty list simply skips the loop.
            if (messages == null) {
                LOG.info("No message obtained from RE to publish...");
                return;
            }

            for (REMessage tempMsg : messages) {
                LOG.info("Publishing RE Message : {} with tag {} ", tempMsg.getPayload(), tempMsg.getTopic());
                // Each message is routed by its own flag, so one reading can be partly batched and
                // partly published.
                batchOrSendMsg(tempMsg.getAsBatch(), tempMsg.getPayload(), tempMsg.getTopic());
            }
            LOG.debug("msg='msg created={}'", jsonMsg);
        }
        catch (IoTBatchingException | IoTDeviceSDKCommonException | RuleProcessorException | NumberFormatException e) {
            LOG.error("msg='caught an exception', errMessage={}, errStack={}", e.getMessage(), e.getStackTrace());
        }
    }

    @Override
    public void serialEvent(SerialPortEvent evt) {

        LOG.debug("msg='Encountered event... {}'", evt.getEventType());

        if (evt.getEventType() == SerialPortEvent.DATA_AVAILABLE) {

            try {

                // Only one byte is consumed per event.
                byte singleData = (byte) inputStream.read();

                if (singleData != NEW_LINE_ASCII) {

                    // Each byte is decoded on its own with the platform default charset; ASCII
                    // digits, spaces and dots map one to one.
                    dataString = dataString + new String(new byte[]{singleData});
                    LOG.debug("Data read sofar  {}'", dataString);
                }
                else {
                    LOG.debug("Got newline. Message constructed {}", dataString);
                    publishDataUpstream();
                    dataString = "";
                }

            }
            catch (Exception e) {
                LOG.error("Error reading Data due to {} {}"+e.getMessage(),e);
            }
        }

    }

    /**
     * Needs no serial port: "10    32.2" splits to ["10", "32.2"], giving channel 10 and
     * temperature 32.2, which then take the same rule-engine and send path as publishDataUpstream.
     */
    public void simulate(){
        try {
            String jsonFormat = "{\"channel\":%d, \"temperature\":%f, \"units\":\"centigrade\", \"description\": \"this is test data\", \"timestamp\":%d}";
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
                LOG.info("Publishing RE Message : {} with tag {} ", tempMsg.getPayload(), tempMsg.getTopic());
                batchOrSendMsg(tempMsg.getAsBatch(), tempMsg.getPayload(), tempMsg.getTopic());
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
    private void batchOrSendMsg(boolean enableBatching, String msg, String label) throws IoTBatchingException, IoTDeviceSDKCommonException {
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
    private void sendMessageUpstream(String msg, String topic, String label) throws IoTBatchingException, IoTDeviceSDKCommonException {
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
                if (!batchClient.putMessageInBatch(constructBatchMessage(msg, deviceAttributes.get(DEVICE_1).getId(), label))) {
                    LOG.error("msg='Message not added to batch {}'", msg);
                }
        }
    }

    private static BatchMessage constructBatchMessage(String msg, String deviceId, String label) throws IoTBatchingException,
            IoTDeviceSDKCommonException {
        long timestamp = System.currentTimeMillis();

        /* Generate a random messageID */
        Random rnd = new Random();
        // nextInt(900000) yields 0 to 899999, so ids run from 100000 to 999999 and always have six
        // digits; since they are random, two messages can share one.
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
