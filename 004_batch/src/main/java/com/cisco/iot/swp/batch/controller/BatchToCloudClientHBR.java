package com.cisco.iot.swp.batch.controller;

import com.cisco.iot.swp.batch.exception.IoTBatchingException;
import com.cisco.iot.swp.batch.utils.ConstantUtils;
import com.cisco.iot.swp.device.sdk.common.compression.ICompressionUtils;
import com.cisco.iot.swp.device.sdk.common.model.message.type.BatchMessage;
import com.cisco.iot.swp.edge.mqtt.custom.CustomSSLMqttClient;
import com.cisco.iot.swp.edge.mqtt.exception.IoTEdgeDcClientException;

import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Batches messages that are not published at once, and publishes each compressed batch on the
 * gateway's batch topic while the MQTT client is connected. A batch that cannot be sent goes back
 * to the head of the store's queue.
 */
public class BatchToCloudClientHBR {

	private static final Logger LOG = LoggerFactory.getLogger(BatchToCloudClientHBR.class);

	private final IBatchStoreManager batchStoreManager;
	private final CustomSSLMqttClient customMqttClient;
	private final ScheduledExecutorService batchCheckThread;

	/**
	 * The batch policies come from the same properties as the rest of the app. Without an MQTT
	 * client (sending to the cloud off) the compressed batches stay in the store.
	 */
	public BatchToCloudClientHBR(Properties props, ICompressionUtils compression, CustomSSLMqttClient customMqttClient)
			throws IoTBatchingException {
		this.batchStoreManager = new BatchStoreManager(props, compression);
		this.customMqttClient = customMqttClient;
		this.batchCheckThread = Executors.newSingleThreadScheduledExecutor();
		batchCheckThread.scheduleAtFixedRate(this::sendCompressedBatches, ConstantUtils.COMPRESS_BATCH_FREQUENCY_IN_MS,
				ConstantUtils.COMPRESS_BATCH_FREQUENCY_IN_MS, TimeUnit.MILLISECONDS);
		LOG.info("msg='Batch check thread started'");
	}

	/**
	 * @return false when the store could not take the message
	 */
	public boolean putMessageInBatch(BatchMessage message) throws IoTBatchingException {
		return batchStoreManager.addMessageToBatch(message.toString());
	}

	private void sendCompressedBatches() {
		if (customMqttClient == null || !customMqttClient.isConnected()) {
			return;
		}
		byte[] batch;
		while ((batch = batchStoreManager.getCompressedBatch()) != null) {
			try {
				customMqttClient.publishBatchedObservations(batch);
				LOG.info("msg='Compressed batch of {} bytes published'", batch.length);
			} catch (IoTEdgeDcClientException | RuntimeException e) {
				LOG.error("err='Could not publish the compressed batch, keeping it', errMessage={}", e.getMessage());
				batchStoreManager.handleUnsentCompressedBatch(batch);
				return;
			}
		}
	}

	/**
	 * Stops the batch check thread and closes the batch store.
	 */
	public void closeBatchCheckThread() {
		batchCheckThread.shutdown();
		batchStoreManager.closeBatchManager();
	}
}
