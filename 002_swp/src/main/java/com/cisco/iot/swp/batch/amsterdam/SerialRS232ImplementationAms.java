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
 * This class is used to perform different activities related to a gateway over serial port.
 */

public class SerialRS232ImplementationAms implements SerialPortEventListener {

    private static Logger LOG = LoggerFactory.getLogger(SerialRS232ImplementationAms.class);

    // We need to publish data to IOT DC. This is done via this client.
    private ICloudConnectClient dcClient = null;
    // This is the batch client that batches the data if network
    // becomes unavailable and sends it when its back up
    private BatchToCloudClient batchClient = null;
    // Serial port to which we connect
    private SerialPort serialPort = null;
    // Used to read data from the serial port
    public InputStream inputStream = null;
    // Used to write data to the serial port
    private OutputStream outputStream = null;
    // Used to track if we are connected to the serial port.
    private boolean isConnected = false;
    // Our rule processor that applies rules to the devices data
    private RuleEngine ruleProcessor = null;
    // Help up keep track of all the devices that are deployed on
    // this gateway.Every device has a unique identifier
    // This gateway supports only 1 device
    private Map<String, DeviceAttributes> deviceAttributes = null;
    // Gateway attributes, used to build the topics to publish to
    private GatewayAttributes gwAttributes = null;

    //TODO: Please change this to the devices id
    private final static String DEVICE_1 = "1";

    /**
     * Initializes the serial implementation class with the iot device client
     * and any parameters required
     *
     * @param customMqttClient This is the already initialized mqtt client to the cloud
     * @param props            config free flowing parameters
     * @throws IoTDeviceSDKCommonException
     */
    public SerialRS232ImplementationAms(ICloudConnectClient customMqttClient, BatchToCloudClient batchClient, RuleEngine ruleProcessor, Properties props)
            throws IoTDeviceSDKCommonException {
        // Stores the three collaborators as given and writes the gateway's batch topic into the
        // caller's props. The caller's Properties object therefore holds "gateway.obv.batch.topic"
        // after construction.
        this.batchClient = batchClient;
        this.dcClient = customMqttClient;
        this.ruleProcessor = ruleProcessor;

        //We parse the device attributes out of the properties
        // Note in this gateway we do not yet support more than one device but the
        // map is still returned
        deviceAttributes = ConfigHelper.getDeviceDetailsFromConfig(props);
        //We parse the gateway attributes out of the properties
        gwAttributes = ConfigHelper.getGatewayDetailsFromConfig(props);

        //we set the topic to which the batch data must be published
        props.setProperty("gateway.obv.batch.topic", ConfigHelper.getBatchZipTopicForGateway(gwAttributes));
    }

    /**
     * Use the Serial port manager to enumerate all serial ports available
     */
    public void scanPorts() {
        //the CommPortIdentifier class is used to manage all the comm ports
        //we need to find a comm port which is type serial port to establish
        //a connection  to.
        LOG.info("msg='Searching for ports on this device ...'");
        // Only logs what the comm driver reports. No port is chosen here; connect() takes the port
        // name separately.
        Enumeration ports = CommPortIdentifier.getPortIdentifiers();
        while (ports.hasMoreElements()) {
            CommPortIdentifier curPort = (CommPortIdentifier) ports.nextElement();

            //if we find a serial port
            if (curPort.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                LOG.info("msg='Serial port Found: {} : {}", curPort.getName(), curPort.toString());
            } else {
                LOG.info("msg='Non-Serial port Found: {} : {}", curPort.getName(), curPort.toString());
            }
        }
    }

    /**
     * Failures are logged, never thrown. Callers must check isConnected(), which becomes true only
     * after the port is opened as a SerialPort and its parameters are set.
     */
    public void connect(String selectedPort) {
        LOG.info("msg='Trying to establish connection to Port {}'", selectedPort);
        try {
            CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(selectedPort);
            if (portIdentifier.isCurrentlyOwned()) {
                LOG.info("msg='Error: Port is currently in use'");
            } else {
                LOG.info("msg='Port is currently free.....'");
                // Registers this class name as the owner and waits up to 2000 ms for the port to
                // become free.
                CommPort commPort = portIdentifier.open(this.getClass().getName(), 2000);

                if (commPort instanceof SerialPort) {
                    this.serialPort = (SerialPort) commPort;
                    // 9600 baud, 8 data bits, 1 stop bit, no parity. This must match the device's
                    // own settings or the bytes read will not parse.
                    serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
                            SerialPort.PARITY_NONE);
                    LOG.info("msg='Initialized the serial comm port'");

                    this.isConnected = true;
                } else {
                    LOG.info("msg='Not a serial to connect...'");
                    commPort.close();
                }
            }
        } catch (Exception e) {
            LOG.info("msg='Connect Caught an exception.' errMessage={}, errStack={}", e.getMessage(), e.getStackTrace());
            // A port that was opened but could not be set up is given back.
            if (this.serialPort != null && !this.isConnected) {
                this.serialPort.close();
            }
        }
    }

    /**
     * Requires a successful connect(). Both streams come from the same port, and false means
     * neither can be relied on.
     */
    public boolean initInputStream() {
        try {
            this.inputStream = this.serialPort.getInputStream();
            this.outputStream = this.serialPort.getOutputStream();
            return true;
        } catch (IOException e) {
            LOG.info("msg='initInputStream stream Caught an exception.', errMessage={}, errStack={}", e.getMessage(), e.getStackTrace());
            return false;
        }
    }

    /**
     * The listener is added before data notification is enabled, so every DATA_AVAILABLE event
     * reaches serialEvent. RXTX allows only one listener per port.
     */
    public void initSerialPortListener() {
        try {
            this.serialPort.addEventListener(this);
            this.serialPort.notifyOnDataAvailable(true);
        } catch (Exception e) {
            LOG.info("msg='Failed to init listener.', errMessage={}, errStack={}", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * The listener is removed first so no serialEvent runs against closing streams. If any step
     * throws, the later steps are skipped and isConnected stays true.
     */
    public void disconnect() {
        try {
            serialPort.removeEventListener();
            serialPort.close();
            inputStream.close();
            outputStream.close();
            isConnected = false;
            LOG.debug("msg=Input/Output streams Disconnected'");
        } catch (Exception e) {
            LOG.error("msg='Disconnect of {} failed due to {}", this.serialPort == null ? null : this.serialPort.getName(), e.getMessage());
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public void serialEvent(SerialPortEvent evt) {
        LOG.debug("msg='Encountered event... {}'", evt.getEventType());

        // Only DATA_AVAILABLE is acted on; all other event types are just logged.
        if (evt.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
            // Each event does a single read of at most 1024 bytes, and that chunk is treated as
            // one complete "<channel> <temperature>" line.
            byte[] buffer = new byte[1024];
            int len = -1;
            try {
                // Read the data sent by the device
                LOG.debug("msg='Serial reader starting to read data....'");
                // read() returns -1 at end of stream, which is logged and otherwise ignored.
                if ((len = this.inputStream.read(buffer)) > -1) {
                    String msg = new String(buffer, 0, len);
                    LOG.debug("msg='inputStream length = {}'", msg);

                    LOG.debug("msg=Serial reader Done reading the data with length : {} bytes", len);

                    //The device sends "<channel> <temperature>", which is turned into a JSON message
                    String jsonFormat = "{\"channel\":%d, \"temperature\":%f, \"units\":\"centigrade\", \"description\": \"this is test data\", \"timestamp\":%d}";
                    // "10    32.2" splits into ["10", "32.2"], giving channel 10 and temperature
                    // 32.2. Leading whitespace or fewer than two tokens raises an unchecked
                    // exception that the catch below logs.
                    String[] tokens = msg.split("\\s+");

                    int channel = Integer.parseInt(tokens[0]);
                    // 32.2 as a float is 32.20000076..., so %f prints it as 32.200001.
                    float temperature = Float.parseFloat(tokens[1]);

                    //Format the message based on the type of device
                    //this is a temperature sensor
                    //{"channel":%d, "temperature":%f}
                    String jsonMsg = String.format(Locale.ROOT, jsonFormat, channel, temperature, System.currentTimeMillis());

                    LOG.info("Message to be sent to RE => {} ", jsonMsg);

                    // All readings are attributed to DEVICE_1's tag. Each returned message decides
                    // on its own, through getAsBatch(), whether it is batched or published.
                    List<REMessage> messages = ruleProcessor.ProcessData(deviceAttributes.get(DEVICE_1).getTag(), jsonMsg);

                    if (messages != null) {
                        //To connect to IOT DC we need to publish the data
                        for (REMessage tempMsg : messages) {
                            LOG.info("Publishing RE Message : {} with tag {} ", tempMsg.getPayload(), tempMsg.getTopic());
                            batchOrSendMsg(tempMsg.getAsBatch(), tempMsg.getPayload(), tempMsg.getTopic());
                        }

                        LOG.debug("msg='msg created={}'", jsonMsg);
                    } else {
                        LOG.info("No message obtained from RE to publish...");
                    }

                } else {
                    LOG.info("msg='End of file found");
                }
            } catch (IOException | IoTBatchingException | IoTDeviceSDKCommonException | RuleProcessorException
                    | NumberFormatException | IndexOutOfBoundsException e) {
                // The exception is logged and not rethrown, so the listener stays registered for
                // the next event.
                LOG.error("msg='caught an exception', errMessage={}, errStack={}", e.getMessage(), e.getStackTrace());
            }
        }
    }

    /**
     * Runs the same parse, rule-engine and publish path as serialEvent, with a fixed "10    32.2"
     * input and no port needed. Every exception is logged.
     */
    public void simulate() {
        try {
            String jsonFormat = "{\"channel\":%d, \"temperature\":%f, \"units\":\"centigrade\", \"description\": \"this is test data\", \"timestamp\":%d}";
            String msg = "10    32.2";
            String[] tokens = msg.split("\\s+");

            int channel = Integer.parseInt(tokens[0]);
            float temperature = Float.parseFloat(tokens[1]);

            //Format the message based on the type of device
            //this is a temperature sensor
            //{"channel":%d, "temperature":%f}
            String jsonMsg = String.format(Locale.ROOT, jsonFormat, channel, temperature, System.currentTimeMillis());

            List<REMessage> messages = ruleProcessor.ProcessData(deviceAttributes.get(DEVICE_1).getTag(), jsonMsg);

            if (messages == null) {// No message obtained from the rule engine
                return;
            }
            //To connect to IOT DC we need to publish the data
            for (REMessage tempMsg : messages) {
                LOG.info("Publishing RE Message : {} with tag {} ", tempMsg.getPayload(), tempMsg.getTopic());
                batchOrSendMsg(tempMsg.getAsBatch(), tempMsg.getPayload(), tempMsg.getTopic());
            }
            LOG.debug("msg='msg created={}'", jsonMsg);
        } catch (Exception e) {
            LOG.error("msg='msg created={}'", e);
        }
    }

    /**
     * Batched messages carry DEVICE_1's id and the rule-engine topic as the label. Direct messages
     * go to the observation topic with the label appended; for example "gw/obv/" plus "temp" gives
     * "gw/obv/temp".
     */
    private void batchOrSendMsg(boolean enableBatching, String msg, String label) throws IoTBatchingException,
            IoTDeviceSDKCommonException {
        if (enableBatching) {
            // We append the message to a batch
            if (batchClient.putMessageInBatch(constructBatchMessage(msg, deviceAttributes.get(DEVICE_1).getId(), label))) {
                // A rejected batch entry is only logged, and the message is not sent any other
                // way.
                LOG.debug("msg='Message successfully added to batch {}'", msg.toString());
            } else {
                LOG.debug("msg='Message not added to batch {}'", msg.toString());
            }
        } else {
            // Publish the message
            sendMessageUpstream(msg, this.gwAttributes.getGatewayObservationTopic() + label, label);
        }
    }

    /**
     * If the publish fails, the message is batched instead, under DEVICE_1's id with its label as
     * batchOrSendMsg batches it. A message the batch refuses is logged.
     */
    private void sendMessageUpstream(String msg, String topic, String label) throws IoTBatchingException, IoTDeviceSDKCommonException {
        try {
            dcClient.publish(topic, msg);
            LOG.debug("msg='Message published={} for  device {}'", msg, topic);
        } catch (IoTEdgeDcClientException e) {
            // In case we see the cloud client has abruptly disconnected and did not come back
            // then we can append the message to a batch.
            LOG.error("err='Could not send message to cloud. Adding to batch.', erMessage={}, errStack={}", e.getMessage(), e.getStackTrace());
            LOG.trace("msg='Message that could not be sent to cloud={}'", msg);
            if (!batchClient.putMessageInBatch(constructBatchMessage(msg, deviceAttributes.get(DEVICE_1).getId(), label))) {
                LOG.error("msg='Message not added to batch {}'", msg);
            }
        }
    }

    private static BatchMessage constructBatchMessage(String msg, String deviceId, String label) throws IoTBatchingException, IoTDeviceSDKCommonException {
        long timestamp = System.currentTimeMillis();
        Random rnd = new Random();
        // nextInt(900000) returns 0..899999, so the id falls in 100000..999999 and always has 6
        // digits. Ids are random, not unique.
        long messageID = 100000 + rnd.nextInt(900000); // range to generate 6 digit number
        // We create a batch message with data
        BatchMessage obvMsg = new BatchMessage.BatchMessageBuilder().format("json").qos(0).timestamp(timestamp).messageId(messageID)
                .deviceId(deviceId).data(msg).label(label).build();
        // A null result goes straight to putMessageInBatch in both callers.
        if (obvMsg != null) {
            LOG.trace("Batch message has been constructed from string data {}", obvMsg);
            return obvMsg;
        }
        LOG.error("Batch message cannot be null, unable to construct batch message with data {}", msg);
        return null;
    }
}
