/*
 * Pairs a message kind with a configuration id for a keep-alive message's configuration list, and
 * renders the pair as JSON through toString. Both values pass through HelperMethods.checkNotNull
 * in the constructor. The builder adds no checks of its own and forwards whatever was set, unset
 * nulls included, straight to that constructor.
 */
package com.cisco.iot.swp.device.sdk.common.model.message.type;

import com.cisco.iot.swp.device.sdk.common.exception.IoTDeviceSDKCommonException;
import com.cisco.iot.swp.device.sdk.common.utils.HelperMethods;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeepAliveConfigurationInformation {

	private static final Logger LOG = LoggerFactory.getLogger(KeepAliveConfigurationInformation.class);

	private String messageKind;
	private String confId;

	public KeepAliveConfigurationInformation(String messageKind, String confId) throws IoTDeviceSDKCommonException {

		this.messageKind = HelperMethods.checkNotNull(messageKind);
		this.confId = HelperMethods.checkNotNull(confId);
	}


	public String getMessageKind() {
		return messageKind;
	}

	public String getConfId() {
		return confId;
	}

	public static class KeepAliveConfigurationInfoBuilder {

		private String messageKind;
		private String confId;

		public KeepAliveConfigurationInfoBuilder messageKind(String messageKind) {
			this.messageKind = messageKind;
			return this;
		}

		public KeepAliveConfigurationInfoBuilder confId(String confId) {
			this.confId = confId;
			return this;
		}

		public KeepAliveConfigurationInformation build() throws IoTDeviceSDKCommonException {
			return new KeepAliveConfigurationInformation(messageKind, confId);
		}
	}

	/**
	 * Output holds messageKind and confId taken from the getters; on a serialization error the
	 * exception is logged and null is returned.
	 */
	@Override
	public String toString() {
		String keepAliveConfigurationInfo = null;
		ObjectMapper mapper = new ObjectMapper();
		try {
			keepAliveConfigurationInfo = mapper.writeValueAsString(this);
		} catch (IOException e) {
			LOG.error("errMessage={}, errstack={}", e.getMessage(), e.getStackTrace());
		}
		return keepAliveConfigurationInfo;
	}
}
