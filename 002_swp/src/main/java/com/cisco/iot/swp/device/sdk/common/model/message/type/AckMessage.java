/*
 * Represents an acknowledgement for one message: the device and gateway it concerns, a status, the
 * type and id of the message acknowledged, an optional confId, a kind string and a free map of
 * extra details. The class offers getters only, so fields are fixed once made. Instances come
 * either from one of the two constructors or from AckMessageBuilder, which collects fields by
 * chained calls and rejects a missing or empty device or gateway id in build. toString renders the
 * object as JSON through Jackson, reading the getters.
 */
package com.cisco.iot.swp.device.sdk.common.model.message.type;

import com.cisco.iot.swp.device.sdk.common.exception.EIoTDeviceSDKCommonErrorCode;
import com.cisco.iot.swp.device.sdk.common.exception.IoTDeviceSDKCommonException;
import com.cisco.iot.swp.device.sdk.common.utils.HelperMethods;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AckMessage {

	private static final Logger LOG = LoggerFactory.getLogger(AckMessage.class);
	
	/**
	 * deviceId and gatewayId are the only fields checked on the way in; every other field may be
	 * null.
	 */
	private String deviceId, gatewayId, timestamp;
	private EMessageStatus messageStatus;
	private EMessageType messageType;
	private String messageId, confId, messageKind;
	/**
	 * This is kept as the very map passed in, so later changes by whoever holds that map show up
	 * here and in the JSON output.
	 */
	private Map<String, String> extraInformation;

	/**
	 * This constructor leaves confId null and is otherwise the same as the nine-argument one. Both
	 * pass the two ids through HelperMethods.checkNotNull and store what it returns.
	 */
	public AckMessage(String deviceId, String gatewayId, String timestamp, EMessageStatus messageStatus,
			EMessageType messageType, String messageId, String messageKind, Map<String, String> extraInformation)
			throws IoTDeviceSDKCommonException {
		this.deviceId = HelperMethods.checkNotNull(deviceId);
		this.gatewayId = HelperMethods.checkNotNull(gatewayId);
		this.timestamp = timestamp;
		this.messageStatus = messageStatus;
		this.messageType = messageType;
		this.messageId = messageId;
		this.messageKind = messageKind;
		this.extraInformation = extraInformation;
	}

	public AckMessage(String deviceId, String gatewayId, String timestamp, EMessageStatus messageStatus,
			EMessageType messageType, String messageId, String confId, String messageKind,
			Map<String, String> extraInformation) throws IoTDeviceSDKCommonException {
		this.deviceId = HelperMethods.checkNotNull(deviceId);
		this.gatewayId = HelperMethods.checkNotNull(gatewayId);
		this.timestamp = timestamp;
		this.messageStatus = messageStatus;
		this.messageType = messageType;
		this.messageId = messageId;
		this.confId = confId;
		this.messageKind = messageKind;
		this.extraInformation = extraInformation;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getGatewayId() {
		return gatewayId;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public EMessageStatus getMessageStatus() {
		return messageStatus;
	}

	public EMessageType getMessageType() {
		return messageType;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getConfId() {
		return confId;
	}

	public String getMessageKind() {
		return messageKind;
	}

	public Map<String, String> getExtraInformation() {
		return extraInformation;
	}

	/**
	 * Every builder field starts null. Each setter stores its value and returns the same builder
	 * so calls can be chained. A builder can be reused, and each build reads its fields as they
	 * are at that moment.
	 */
	public static class AckMessageBuilder {

		private String deviceId, gatewayId, timestamp;
		private EMessageStatus messageStatus;
		private EMessageType messageType;
		private String messageId, confId, messageKind;
		private Map<String, String> extraInformation;

		/**
		 * @param deviceId
		 *            the deviceId to set
		 */
		public AckMessageBuilder deviceId(String deviceId) {
			this.deviceId = deviceId;
			return this;
		}

		/**
		 * @param gatewayId
		 *            the gatewayId to set
		 */
		public AckMessageBuilder gatewayId(String gatewayId) {
			this.gatewayId = gatewayId;
			return this;
		}

		/**
		 * @param timestamp
		 *            the timestamp to set
		 */
		public AckMessageBuilder timestamp(String timestamp) {
			this.timestamp = timestamp;
			return this;
		}

		/**
		 * @param messageStatus
		 *            the messageStatus to set
		 */
		public AckMessageBuilder messageStatus(EMessageStatus messageStatus) {
			this.messageStatus = messageStatus;
			return this;
		}

		/**
		 * @param messageType
		 *            the messageType to set
		 */
		public AckMessageBuilder messageType(EMessageType messageType) {
			this.messageType = messageType;
			return this;
		}

		/**
		 * @param messageId
		 *            the messageId to set
		 */
		public AckMessageBuilder messageId(String messageId) {
			this.messageId = messageId;
			return this;
		}

		/**
		 * @param confId
		 *            the confId to set
		 */
		public AckMessageBuilder confId(String confId) {
			this.confId = confId;
			return this;
		}

		/**
		 * @param messageKind
		 *            the messageKind to set
		 */
		public AckMessageBuilder messageKind(String messageKind) {
			this.messageKind = messageKind;
			return this;
		}

		/**
		 * @param extraInformation
		 *            the extraInformation to set
		 */
		public AckMessageBuilder extraInformation(Map<String, String> extraInformation) {
			this.extraInformation = extraInformation;
			return this;
		}

		public AckMessage build() throws IoTDeviceSDKCommonException {

			// deviceId is checked before gatewayId, so when both are missing only
			// MISSING_DEVICE_ID_IN_SPECIAL_MESSAGES is reported. An empty string is rejected here
			// the same as null.
			if (this.deviceId == null || this.deviceId.isEmpty()) {
				throw new IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode.MISSING_DEVICE_ID_IN_SPECIAL_MESSAGES,
						"AckMessageBuilder");
			} else if (this.gatewayId == null || this.gatewayId.isEmpty()) {
				throw new IoTDeviceSDKCommonException(
						EIoTDeviceSDKCommonErrorCode.MISSING_GATEWAY_ID_IN_SPECIAL_MESSAGES, "AckMessageBuilder");
			}

			// The constructor is picked by whether confId was set. Since the eight-argument one
			// leaves confId null, both paths give the same object for the same builder state.
			if (this.confId == null) {
				return new AckMessage(this.deviceId, this.gatewayId, this.timestamp, this.messageStatus,
						this.messageType, this.messageId, this.messageKind, this.extraInformation);
			} else {
				return new AckMessage(this.deviceId, this.gatewayId, this.timestamp, this.messageStatus,
						this.messageType, this.messageId, this.confId, this.messageKind, this.extraInformation);
			}
		}
	}
	
	@Override
	public String toString() {
		String ackMessage = null;
		ObjectMapper mapper = new ObjectMapper();
		try {
			// If Jackson cannot serialize the object, the error is logged and toString returns
			// null instead of throwing.
			ackMessage = mapper.writeValueAsString(this);
		} catch (IOException e) {
			LOG.error("errMessage={}, errstack={}", e.getMessage(), e.getStackTrace());
		}
		return ackMessage;
	}
	
}
