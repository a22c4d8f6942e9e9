/*
 * Takes readings from an RS-232 port through the gnu.io library and forwards each one as a JSON
 * observation for the first active device. Callers run connect, then initInputStream, then
 * initSerialPortListener, since each later step uses serialPort or inputStream set by the one
 * before. After that the library calls serialEvent when data arrives; it decodes the bytes with
 * SIUDecoder and either batches the JSON or publishes it, falling back to the batch when
 * publishing fails.
 */
package com.cisco.iot.swp.batch.rs232;

import com.cisco.iot.swp.batch.controller.BatchToCloudClientHBR;
import com.cisco.iot.swp.batch.exception.IoTBatchingException;
import com.cisco.iot.swp.device.sdk.common.exception.IoTDeviceSDKCommonException;
import com.cisco.iot.swp.device.sdk.common.model.message.type.BatchMessage;
import com.cisco.iot.swp.device.sdk.custom.GwConnectedDevice;
import com.cisco.iot.swp.device.sdk.custom.GwDeviceConfigCache;
import com.cisco.iot.swp.edge.mqtt.custom.CustomSSLMqttClient;
import com.cisco.iot.swp.edge.mqtt.exception.IoTEdgeDcClientException;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialRS232Implementation implements SerialPortEventListener {

	private static Logger LOG = LoggerFactory.getLogger(SerialRS232Implementation.class);
	private CustomSSLMqttClient customMqttClient = null;
	private BatchToCloudClientHBR batchClient = null;
	private boolean enableBatching;
	private SerialPort serialPort = null;
	/**
	 * Set by initInputStream; serialEvent reads from it, so it has to be set before the listener
	 * is registered.
	 */
	public InputStream inputStream = null;
	private OutputStream outputStream = null;
	/**
	 * True only after connect opened a serial port and set its parameters; disconnect resets it
	 * only if every close step succeeded.
	 */
	private boolean isConnected = false;

	public SerialRS232Implementation(CustomSSLMqttClient customMqttClient, BatchToCloudClientHBR batchClient,
			boolean enableBatching) {
		this.batchClient = batchClient;
		this.customMqttClient = customMqttClient;
		this.enableBatching = enableBatching;
	}

	/**
	 * Only logs each port the library knows and whether it is serial; nothing is opened or stored.
	 */
	@SuppressWarnings("rawtypes")
	public void scanPorts() {
		LOG.info("msg='Searching for ports on this device ...'");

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
	 * Failures are logged, not thrown, so callers learn of success only through isConnected; a
	 * port that is already owned is left alone.
	 */
	public void connect(String selectedPort) {

		LOG.info("msg='Trying to establish connection to Port {}'", selectedPort);
		try {
			CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(selectedPort);

			if (portIdentifier.isCurrentlyOwned()) {
				LOG.info("msg='Error: Port is currently in use'");
			} else {
				LOG.info("msg='Port is currently free.....'");
				// The owner name is this class's name, and open waits up to 2000 ms for another
				// owner to release the port before throwing.
				CommPort commPort = portIdentifier.open(this.getClass().getName(), 2000);

				if (commPort instanceof SerialPort) {
					serialPort = (SerialPort) commPort;
					// 9600 baud, 8 data bits, 1 stop bit, no parity; the device on the line has to
					// use the same settings.
					serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
							SerialPort.PARITY_NONE);
					LOG.info("msg='Initialized the serial comm port'");
					isConnected = true;

				} else {
					LOG.info("msg='Not a serial to connect...'");
					// A non-serial port is closed again and isConnected stays false.
					commPort.close();
				}
			}

		} catch (Exception e) {
			LOG.info("msg='Connect Caught an exception.' errMessage={}, errStack={}", e.getMessage(),
					e.getStackTrace());

		}

	}

	/**
	 * Requires serialPort from a successful connect; only an IOException from getting the streams
	 * is turned into a false result.
	 */
	public boolean initInputStream() {
		try {
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
			return true;
		} catch (IOException e) {
			LOG.info("msg='initInputStream stream Caught an exception.', errMessage={}, errStack={}", e.getMessage(),
					e.getStackTrace());
			return false;
		}

	}

	/**
	 * Registers this object as the port's listener and asks for DATA_AVAILABLE events, after which
	 * the library calls serialEvent when bytes arrive.
	 */
	public void initSerialPortListener() {

		try {
			serialPort.addEventListener(this);
			serialPort.notifyOnDataAvailable(true);

		} catch (Exception e) {
			LOG.info("msg='Failed to init listener.', errMessage={}, errStack={}", e.getMessage(), e.getStackTrace());
		}

	}

	/**
	 * The steps run in order inside one try, so the first failure skips the rest and leaves
	 * isConnected true.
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
			LOG.error("msg='Disconnect of {} failed due to {}", serialPort == null ? null : serialPort.getName(), e.getMessage());
		}
	}

	public boolean isConnected() {
		return isConnected;
	}

	public void serialEvent(SerialPortEvent evt) {

		List<GwConnectedDevice> cachedDevices = GwDeviceConfigCache.INSTANCE.getActiveDevices();
		// With no active device the incoming bytes are not read at all.
		if (cachedDevices != null && cachedDevices.size() > 0) {

			//for now only a single device assumed to be connected
			GwConnectedDevice device = cachedDevices.get(0);

			LOG.debug("msg='Encountered event... {}'", evt.getEventType());

			if (evt.getEventType() == SerialPortEvent.DATA_AVAILABLE) {

				// One event reads at most 1024 bytes; anything beyond that stays in the stream.
				byte[] buffer = new byte[1024];
				int len = -1;

				// Only the listed checked exceptions are caught here; a NumberFormatException from
				// the decoder leaves serialEvent.
				try {
					LOG.debug("msg='Serial reader starting to read data....'");

					if ((len = inputStream.read(buffer)) > -1) {
						String msg = new String(buffer, 0, len);
						LOG.debug("msg='inputStream length = {}'", msg);
						LOG.debug("msg=Serial reader Done reading the data with length : {} bytes", len);

						// The device type fills the label field; for a value 42 and a device named
						// "a" of type "b" the result is {"value":42, "name":"a", "label":"b"}.
						String jsonFormat = "{\"value\":%d, \"name\":\"%s\", \"label\":\"%s\"}";
						// The decoder gets the bytes as read, not a round trip through the default charset.
						String jsonMsg = String.format(jsonFormat, SIUDecoder.getDecodedValue(Arrays.copyOf(buffer, len)),
								device.getName(), device.getType());

						LOG.debug("msg='msg created={}'", jsonMsg);

						batchOrSendMsg(jsonMsg, device.getName(), device.getType());

					} else {
						LOG.info("msg='End of file found");
					}

				} catch (IOException | IoTBatchingException | IoTDeviceSDKCommonException e) {
					LOG.error("msg='caught an exception', errMessage={}, errStack={}", e.getMessage(),
							e.getStackTrace());
				}
			}

		} else {
			LOG.debug("msg='Devices not set, so not sending any data received on serial port {}'");
		}

	}

	/**
	 * batch the message or send it upstream, depending on whether batching is enabled.
	 *
	 * @param msg
	 * @param deviceName
	 * @param deviceType
	 * @throws IoTBatchingException
	 * @throws IoTDeviceSDKCommonException
	 */
	private void batchOrSendMsg(String msg, String deviceName, String deviceType)
			throws IoTBatchingException, IoTDeviceSDKCommonException {
		// In batching mode a message the batch client rejects is only logged and then dropped.
		if (enableBatching) {
			if (batchClient.putMessageInBatch(constructBatchMessage(msg, deviceName, deviceType, ""))) {
				LOG.debug("msg='Message successfully added to batch {}'", msg);
			} else {
				LOG.debug("msg='Message not added to batch {}'", msg);
			}
		} else {
			sendMessageUpstream(msg, deviceName, deviceType);
		}
	}

	/**
	 * Send a message upstream; if publishing fails, the message is added to the batch instead.
	 *
	 * @param msg
	 * @param deviceName
	 * @param deviceType
	 * @throws IoTBatchingException
	 * @throws IoTDeviceSDKCommonException
	 */
	private void sendMessageUpstream(String msg, String deviceName, String deviceType)
			throws IoTBatchingException, IoTDeviceSDKCommonException {
		try {
			// Only an IoTEdgeDcClientException triggers the fallback to the batch.
			customMqttClient.publishObservation(deviceName, deviceType, msg);
			LOG.debug("msg='Message published={} for  device {}:{}'", msg, deviceName, deviceType);
		} catch (IoTEdgeDcClientException e) {
			LOG.error("err='Could not send message to cloud. Adding to batch.', erMessage={}, errStack={}",
					e.getMessage(), e.getStackTrace());
			LOG.trace("msg='Message that could not be sent to cloud={}'", msg);
			batchClient.putMessageInBatch(constructBatchMessage(msg, deviceName, deviceType, ""));
		}
	}

	/**
	 * construct the BatchMessage from the given data
	 * 
	 * @param msg
	 * @param deviceName
	 * @param deviceType
	 * @param label
	 * @return
	 * @throws IoTBatchingException
	 * @throws IoTDeviceSDKCommonException
	 */
	private static BatchMessage constructBatchMessage(String msg, String deviceName, String deviceType, String label)
			throws IoTBatchingException, IoTDeviceSDKCommonException {
		// Each batch message gets the current epoch time in milliseconds and a random id.
		long timestamp = System.currentTimeMillis();
		Random rnd = new Random();
		// nextInt(900000) gives 0 to 899999, so the id is 100000 to 999999, e.g. a draw of 23456
		// gives 123456; ids are not checked for repeats.
		long messageID = 100000 + rnd.nextInt(900000);
		// The device id is looked up in the cache by the device's name and type.
		String deviceId = GwDeviceConfigCache.INSTANCE.getActiveDeviceIdUsingNameType(deviceName, deviceType);
		BatchMessage obvMsg = new BatchMessage.BatchMessageBuilder().format("json").qos(0).timestamp(timestamp)
				.messageId(messageID).deviceId(deviceId).data(msg).label(label).build();

		if (obvMsg != null) {
			LOG.trace("Batch message has been constructed from string data {}", obvMsg);
			return obvMsg;
		} else {
			LOG.error("Batch message cannot be null, unable to construct batch message with data {}", msg);
			return null;
		}

	}
}
