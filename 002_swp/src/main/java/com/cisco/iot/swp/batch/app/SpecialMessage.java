/*
 * Sends keep-alive, diagnostic and acknowledgement messages through the MQTT client, or only logs
 * them at info level when sendDataToCloud is false. Keep-alives and the random per-device
 * diagnostics go out on the caller's thread when their public methods are called. Acks and plain
 * diagnostic texts are instead offered to two bounded queues by the add methods and drained by a
 * daemon thread that the constructor starts. Active devices and configuration versions are read
 * from the GwDeviceConfigCache singleton at send time.
 */
package com.cisco.iot.swp.batch.app;

import com.cisco.iot.swp.device.sdk.common.exception.IoTDeviceSDKCommonException;
import com.cisco.iot.swp.device.sdk.common.model.message.type.AckMessage;
import com.cisco.iot.swp.device.sdk.common.model.message.type.DiagnosticMessage;
import com.cisco.iot.swp.device.sdk.common.model.message.type.EMessageStatus;
import com.cisco.iot.swp.device.sdk.common.model.message.type.EMessageType;
import com.cisco.iot.swp.device.sdk.common.model.message.type.KeepAliveConfigurationInformation;
import com.cisco.iot.swp.device.sdk.common.model.message.type.KeepAliveDeviceInformation;
import com.cisco.iot.swp.device.sdk.common.model.message.type.KeepAliveMessage;
import com.cisco.iot.swp.device.sdk.common.utils.EDeviceAdministrativeState;
import com.cisco.iot.swp.device.sdk.common.utils.EDeviceConnectedToGateway;
import com.cisco.iot.swp.device.sdk.common.utils.EDeviceReachableFromGateway;
import com.cisco.iot.swp.device.sdk.custom.DeviceConfiguration;
import com.cisco.iot.swp.device.sdk.custom.GwConnectedDevice;
import com.cisco.iot.swp.device.sdk.custom.GwDeviceConfigCache;
import com.cisco.iot.swp.edge.mqtt.custom.CustomSSLMqttClient;
import com.cisco.iot.swp.edge.mqtt.exception.IoTEdgeDcClientException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpecialMessage {

	private static Logger LOG = LoggerFactory.getLogger(SpecialMessage.class);

	
	/**
	 * When false, every send path still builds its message but logs it instead of publishing, so
	 * no MQTT call is made.
	 */
	private boolean sendDataToCloud;
	private CustomSSLMqttClient customMqttClient;
	/**
	 * Filled by addAckMessageToQueue and emptied only by the background thread; both queues hold
	 * at most 10 items.
	 */
	private BlockingQueue<DeviceConfiguration<GwConnectedDevice>> queueAck;
	private BlockingQueue<String> queueDiag;
	/**
	 * The same one-second bound is used for offering to and polling from both queues.
	 */
	private static final int QUEUE_TIMEOUT = 1;
	private static final TimeUnit QUEUE_TIMEOUT_UNIT = TimeUnit.SECONDS;
	private Thread specialMessagePublishAckDiag;


	/**
	 * The fields are assigned before start(), and Thread.start makes those writes visible to the
	 * new thread, so it never sees a null queue or client.
	 */
	public SpecialMessage(final boolean sendDataToCloud, CustomSSLMqttClient customMqttClient){

		this.customMqttClient = customMqttClient;
		this.sendDataToCloud = sendDataToCloud;
		// Once a queue holds 10 items, a further add waits up to one second for the thread to take
		// one, and the item is dropped with a false result if none is taken.
		this.queueAck = new ArrayBlockingQueue<>(10);
		this.queueDiag = new ArrayBlockingQueue<>(10);

		// The thread runs sendSpecialMessage's endless loop. The first exception from any send
		// ends the thread, and queued acks and diagnostics are not sent after that. As a daemon it
		// does not keep the JVM running once the application stops.
		specialMessagePublishAckDiag = new Thread(){
			public void run(){
				LOG.debug("Special Message thread for sending Ack and Diagnostic Message created.");
				try {
					sendSpecialMessage();
				} catch (Exception e) {
					LOG.error("errMessage={}, errStack={}", e.getMessage(), e.getStackTrace());
				}
			}
		};
		specialMessagePublishAckDiag.setDaemon(true);
		specialMessagePublishAckDiag.start();

	}

	/**
	 * Add the diagnostic message to queue so that it can be sent later.
	 * @param diagMsg
	 * @return boolean satus saying whether or not message has been added to the queue.
	 * @throws InterruptedException
	 */
	public boolean addDiagnosticMessageToQueue(String diagMsg) throws InterruptedException {
		// Nothing is sent here; offer returns false when the queue stays full for the whole
		// second, and the background thread publishes the text later.
		return queueDiag.offer(diagMsg, QUEUE_TIMEOUT, QUEUE_TIMEOUT_UNIT);
	}

	/**
	 * Queues a configuration to be acknowledged, with the same one-second wait and false result on
	 * a full queue as the diagnostic queue.
	 */
	public boolean addAckMessageToQueue(DeviceConfiguration<GwConnectedDevice> dev) throws InterruptedException {
		return queueAck.offer(dev, QUEUE_TIMEOUT, QUEUE_TIMEOUT_UNIT);
	}

	/**
	 * Builds one keep-alive from the cache and publishes it at once; exceptions from
	 * publishKeepAlive reach the caller, while a configuration entry that fails to build is
	 * skipped.
	 */
	public void sendKeepAlive() throws IoTDeviceSDKCommonException, IoTEdgeDcClientException {

		List<GwConnectedDevice> cachedDevices = GwDeviceConfigCache.INSTANCE.getActiveDevices();
		List<KeepAliveDeviceInformation> deviceInfo = new ArrayList<KeepAliveDeviceInformation>();

		// Every active device is reported as connected, enabled and reachable; its actual state is
		// not checked.
		for (GwConnectedDevice device : cachedDevices) {
			KeepAliveDeviceInformation deviceKA = new KeepAliveDeviceInformation.KeepAliveDeviceInformationBuilder()
					.connected(EDeviceConnectedToGateway.CONNECTED).deviceId(device.getDeviceId())
					.enabled(EDeviceAdministrativeState.ON).reachable(EDeviceReachableFromGateway.REACHABLE).build();
			deviceInfo.add(deviceKA);
		}
		List<KeepAliveConfigurationInformation> configs = new ArrayList<KeepAliveConfigurationInformation>();
		Map<String, String> confIds = GwDeviceConfigCache.INSTANCE.getConfigVersion();
		// Each map entry becomes one configuration entry whose message kind is the key and whose
		// conf id is the value.
		confIds.forEach((k, v) -> {

			LOG.debug("Cmd : " + k + " Version : " + v);

			KeepAliveConfigurationInformation configForDevice;
			try {
				configForDevice = new KeepAliveConfigurationInformation.KeepAliveConfigurationInfoBuilder()
						.confId(v).messageKind(k).build();
				configs.add(configForDevice);
			} catch (Exception e) {
				// a configuration that cannot be built is left out of the message
				LOG.error("errMessage={], errStack=[{}]", e.getMessage(), e.getStackTrace());
			}

		});

		// The timestamp is the current epoch time in milliseconds, written as a decimal string.
		KeepAliveMessage msg = new KeepAliveMessage.KeepAliveMessageBuilder().keepAliveDeviceInfo(deviceInfo)
				.timestamp(String.valueOf(System.currentTimeMillis())).configurationsInfo(configs).build();

		if (sendDataToCloud) {
			customMqttClient.publishKeepAlive(msg);
			LOG.debug("msg='Keep Alive message generated. {}'", msg.toString());
		} else {
			LOG.info("msg='Keep Alive message generated. {}'", msg.toString());
		}

	}

	/**
	 * Sends one synthetic diagnostic per active device on the caller's thread; the first publish
	 * failure stops the loop and reaches the caller.
	 */
	public void sendDiagnosticMessage() throws IoTDeviceSDKCommonException, IoTEdgeDcClientException {
		Random rand = new Random();
		// nextInt(50) gives 0 to 49, so n is 1 to 50; a draw of 0 gives the text "Diagnostic
		// Message1", shared by every device in this call.
		int n = rand.nextInt(50) + 1;

		String diagMsg = "Diagnostic Message" + n;

		List<GwConnectedDevice> cachedDevices = GwDeviceConfigCache.INSTANCE.getActiveDevices();

		if (cachedDevices.size() != 0) {

			for (GwConnectedDevice device : cachedDevices) {

				// Severity is drawn per device as 0 or 1, and data is the Base64 form of a fixed
				// JSON error body.
				DiagnosticMessage diagnostic = new DiagnosticMessage.DiagnosticMessageBuilder().message(diagMsg)
						.severity(rand.nextInt(2)).timestamp(String.valueOf(System.currentTimeMillis()))
						.data(new String(Base64.encodeBase64("{\"errorCode\":404}".getBytes()))).build();
				if (sendDataToCloud) {
					customMqttClient.publishDiagnostics(device.getName(), device.getType(), diagnostic);
					LOG.debug("msg='Diagnostic message generated. {}'", diagnostic.toString());
				} else {
					LOG.info("msg='Diagnostic message generated. {}'", diagnostic.toString());
				}
			}
		} else {
			LOG.info("msg='Devices not set'");
		}
	}

	/**
	 * Used only by the background thread for queued texts; unlike the public overload it publishes
	 * without a device name or type and always uses severity 1.
	 */
	private void sendDiagnosticMessage(String diagMsg) throws IoTDeviceSDKCommonException, IoTEdgeDcClientException {

		DiagnosticMessage diagnostic = new DiagnosticMessage.DiagnosticMessageBuilder().message(diagMsg)
				.severity(1)
				.timestamp(String.valueOf(System.currentTimeMillis()))
				.data(new String(Base64.encodeBase64("{\"errorCode\":404}".getBytes()))).build();

		if (sendDataToCloud) {
			customMqttClient.publishDiagnostics(diagnostic);
			LOG.debug("msg='Diagnostic message generated. {}'", diagnostic.toString());
		} else {
			LOG.info("msg='Diagnostic message generated. {}'", diagnostic.toString());
		}
	}

	/**
	 * Acknowledges a queued configuration with status ACK and type COMMAND, carrying that
	 * configuration's command as message kind and its message id.
	 */
	private void sendAckMessage(DeviceConfiguration<GwConnectedDevice> setDevice) throws Exception {

		AckMessage ackMessage = new AckMessage.AckMessageBuilder()
				.deviceId(setDevice.getGatewayId())
				.gatewayId(setDevice.getGatewayId())
				.messageKind(setDevice.getCommand())
				.messageStatus(EMessageStatus.ACK)
				.messageType(EMessageType.COMMAND)
				.timestamp(String.valueOf(System.currentTimeMillis()))
				.messageId(setDevice.getMessageId()).build();


		if (sendDataToCloud) {
			customMqttClient.publishAck(ackMessage);
		} else {
			LOG.info("msg='ackMessage={}'", ackMessage.toString());
		}

	}

	/**
	 * Each pass waits up to one second for an ack, then up to one second for a diagnostic, so an
	 * idle pass takes about two seconds and a busy one sends at most one of each; an interrupt
	 * makes poll throw and also ends the loop.
	 */
	private void sendSpecialMessage() throws Exception {

		while (true) {

			DeviceConfiguration<GwConnectedDevice> setDevice = queueAck.poll(QUEUE_TIMEOUT, QUEUE_TIMEOUT_UNIT);

			if (setDevice != null) {
				sendAckMessage(setDevice);
			}

			String diagMessage = queueDiag.poll(QUEUE_TIMEOUT, QUEUE_TIMEOUT_UNIT);
			if (diagMessage != null) {
				sendDiagnosticMessage(diagMessage);
			}
		}
	}

}
