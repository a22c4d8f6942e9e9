/*
 * Carries one message record: its format, qos, timestamps, id, device, label, payload data and
 * topic. All nine fields are public and mutable. An instance can be made empty and filled in field
 * by field, made through a constructor, or built with BatchMessageBuilder, which insists on
 * non-empty data. toString serializes the public fields to JSON with Jackson.
 */
package com.cisco.iot.swp.device.sdk.common.model.message.type;

import com.cisco.iot.swp.device.sdk.common.exception.EIoTDeviceSDKCommonErrorCode;
import com.cisco.iot.swp.device.sdk.common.exception.IoTDeviceSDKCommonException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchMessage {

	private static final Logger LOG = LoggerFactory.getLogger(BatchMessage.class);

	public String format;
	public int qos;
	public long timestamp;
	public long messageId;
	public String deviceId;
	public String label;
	public String data;
	public long publishedTimestamp;
	public String topic;

	/**
	 * Every field stays at its Java default: null strings and zero numbers.
	 */
	public BatchMessage() {
	}

	/**
	 * The seven-argument form leaves publishedTimestamp at 0 and topic null.
	 */
	public BatchMessage(String format, int qos, long timestamp, long messageId, String deviceId, String label,
			String data) {
		this.format = format;
		this.qos = qos;
		this.timestamp = timestamp;
		this.messageId = messageId;
		this.deviceId = deviceId;
		this.label = label;
		this.data = data;
	}

	public BatchMessage(String format, int qos, long timestamp, long messageId, String deviceId, String label,
			String data, long pubTimestamp, String topic) {
		this.format = format;
		this.qos = qos;
		this.timestamp = timestamp;
		this.messageId = messageId;
		this.deviceId = deviceId;
		this.label = label;
		this.data = data;
		this.publishedTimestamp = pubTimestamp;
		this.topic = topic;
	}

	/**
	 * Unset fields keep Java defaults, so a builder given only data yields qos 0, timestamp 0,
	 * messageId 0, publishedTimestamp 0 and null for every other string.
	 */
	public static class BatchMessageBuilder {

		private String format;
		private int qos;
		private long timestamp;
		private long messageId;
		private String deviceId;
		private String label;
		private String data;
		private long publishedTimestamp;
		private String topic;

		/**
		 * @param format
		 *            the format to set
		 */
		public BatchMessageBuilder format(String format) {
			this.format = format;
			return this;
		}

		/**
		 * @param qos
		 *            the qos to set
		 */
		public BatchMessageBuilder qos(int qos) {
			this.qos = qos;
			return this;
		}

		/**
		 * @param timestamp
		 *            the timestamp to set
		 */
		public BatchMessageBuilder timestamp(long timestamp) {
			this.timestamp = timestamp;
			return this;
		}

		/**
		 * @param messageId
		 *            the messageId to set
		 */
		public BatchMessageBuilder messageId(long messageId) {
			this.messageId = messageId;
			return this;
		}

		/**
		 * @param deviceId
		 *            the deviceId to set
		 */
		public BatchMessageBuilder deviceId(String deviceId) {
			this.deviceId = deviceId;
			return this;
		}

		/**
		 * @param label
		 *            the label to set
		 */
		public BatchMessageBuilder label(String label) {
			this.label = label;
			return this;
		}

		/**
		 * @param data
		 *            the data to set
		 */
		public BatchMessageBuilder data(String data) {
			this.data = data;
			return this;
		}

		public BatchMessageBuilder publishedTimestamp(long publishedTimestamp) {
			this.publishedTimestamp = publishedTimestamp;
			return this;
		}

		public BatchMessageBuilder topic(String topic) {
			this.topic = topic;
			return this;
		}

		public BatchMessage build() throws IoTDeviceSDKCommonException {
			// data is the only required field: null or "" raises STRING_NULL_OR_EMPTY. format,
			// deviceId, label and topic may stay null.
			if (this.data == null || this.data.isEmpty()) {
				throw new IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode.STRING_NULL_OR_EMPTY);
			}
			// This always uses the nine-argument constructor, so publishedTimestamp and topic are
			// passed on even when never set, giving 0 and null.
			BatchMessage batchMessage = new BatchMessage(this.format, this.qos, this.timestamp, this.messageId,
					this.deviceId, this.label, this.data, this.publishedTimestamp, this.topic);
			return batchMessage;
		}
	}

	@Override
	public String toString() {
		String batchMessage = null;
		ObjectMapper mapper = new ObjectMapper();
		try {
			// On a serialization failure the error is logged and null is returned. The static LOG
			// field is not part of the JSON.
			batchMessage = mapper.writeValueAsString(this);
		} catch (IOException e) {
			LOG.error("errMessage={}, errstack={}", e.getMessage(), e.getStackTrace());
		}
		return batchMessage;
	}
}
