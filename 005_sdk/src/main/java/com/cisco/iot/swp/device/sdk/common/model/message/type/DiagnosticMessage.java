/*
 * Holds one diagnostic report (timestamp, severity, message text, optional data and extra
 * key/value pairs) and renders it as JSON through toString. Callers are meant to go through
 * DiagnosticMessageBuilder, whose build validates fields before calling the public constructor.
 * The constructor itself only passes message through HelperMethods.checkNotNull. There are no
 * setters, so fields stay as built, though the extraInformation map is held by reference.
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

public class DiagnosticMessage {

	private static final Logger LOG = LoggerFactory.getLogger(DiagnosticMessage.class);

	private String timestamp;
	private int severity;
	private String message;
	private String data;
	private Map<String, String> extraInformation;

	public DiagnosticMessage(String timestamp, int severity, String message, String data,
	                         Map<String, String> extraInformation) throws IoTDeviceSDKCommonException {
		this.timestamp = timestamp;
		this.severity = severity;
		this.message = HelperMethods.checkNotNull(message);
		this.data = data;
		this.extraInformation = extraInformation;
	}

	public String getData() {
		return data;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public int getSeverity() {
		return severity;
	}

	public String getMessage() {
		return message;
	}

	public Map<String, String> getExtraInformation() {
		return extraInformation;
	}

	/**
	 * Each setter stores its argument and returns the same builder so calls chain; nothing is
	 * checked until build.
	 */
	public static class DiagnosticMessageBuilder {
		private String timestamp;
		private int severity;
		private String message;
		private String data;
		private Map<String, String> extraInformation;

		public DiagnosticMessageBuilder timestamp(String timestamp) {
			this.timestamp = timestamp;
			return this;
		}

		public DiagnosticMessageBuilder severity(int severity) {
			this.severity = severity;
			return this;
		}

		public DiagnosticMessageBuilder message(String message) {
			this.message = message;
			return this;
		}

		public DiagnosticMessageBuilder data(String data) {
			this.data = data;
			return this;
		}

		public DiagnosticMessageBuilder extraInformation(Map<String, String> extraInformation) {
			this.extraInformation = extraInformation;
			return this;
		}

		/**
		 * Checks run in the order message, timestamp, severity, so a builder missing both message
		 * and timestamp reports only the message error. Severity must lie in 0..2: 2 passes, while
		 * 3 or -1 throws SEVERITY_OUT_OF_RANGE. An unset severity defaults to 0 and passes, and
		 * data and extraInformation may stay null.
		 */
		public DiagnosticMessage build() throws IoTDeviceSDKCommonException {
			if (this.message == null || this.message.isEmpty())
				throw new IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode.MISSING_MESSAGE_IN_DIAGNOSTIC_MESSAGE);
			if (this.timestamp == null || this.timestamp.isEmpty())
				throw new IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode.MISSING_TIMESTAMP_IN_SPECIAL_MESSAGES);
			if (this.severity < 0 || this.severity > 2)
				throw new IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode.SEVERITY_OUT_OF_RANGE);

			return new DiagnosticMessage(timestamp, severity, message, data, extraInformation);
		}
	}

	/**
	 * Jackson serializes the public getters, so the JSON carries timestamp, severity, message,
	 * data and extraInformation; if writing fails the error is logged and null is returned.
	 */
	@Override
	public String toString() {
		String diagnosticMessage = null;
		ObjectMapper mapper = new ObjectMapper();
		try {
			diagnosticMessage = mapper.writeValueAsString(this);
		} catch (IOException e) {
			LOG.error("errMessage={}, errstack={}", e.getMessage(), e.getStackTrace());
		}
		return diagnosticMessage;
	}
}
