/*
 * Describes one device's state relative to its gateway: whether it is connected, reachable and
 * administratively enabled, each as an enum. The built object exposes getters only.
 * KeepAliveDeviceInformationBuilder supplies UNKNOWN for any state not set and refuses a missing
 * device id before calling the constructor. toString gives the JSON form through Jackson.
 */
package com.cisco.iot.swp.device.sdk.common.model.message.type;

import com.cisco.iot.swp.device.sdk.common.exception.EIoTDeviceSDKCommonErrorCode;
import com.cisco.iot.swp.device.sdk.common.exception.IoTDeviceSDKCommonException;
import com.cisco.iot.swp.device.sdk.common.utils.EDeviceAdministrativeState;
import com.cisco.iot.swp.device.sdk.common.utils.EDeviceConnectedToGateway;
import com.cisco.iot.swp.device.sdk.common.utils.EDeviceReachableFromGateway;
import com.cisco.iot.swp.device.sdk.common.utils.HelperMethods;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeepAliveDeviceInformation {

	private static final Logger LOG = LoggerFactory.getLogger(KeepAliveDeviceInformation.class);

	private String deviceId;
	private EDeviceConnectedToGateway connected;
	private EDeviceReachableFromGateway reachable;
	private EDeviceAdministrativeState enabled;

	public KeepAliveDeviceInformation(String deviceId, EDeviceConnectedToGateway connected,
			EDeviceReachableFromGateway reachable, EDeviceAdministrativeState enabled)
			throws IoTDeviceSDKCommonException {
		// Only deviceId goes through HelperMethods.checkNotNull. The three states are stored as
		// passed, null included, since the constructor is public and can be called without the
		// builder.
		this.deviceId = HelperMethods.checkNotNull(deviceId);
		this.connected = connected;
		this.reachable = reachable;
		this.enabled = enabled;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public EDeviceConnectedToGateway getConnected() {
		return connected;
	}

	public EDeviceReachableFromGateway getReachable() {
		return reachable;
	}

	public EDeviceAdministrativeState getEnabled() {
		return enabled;
	}

	public static class KeepAliveDeviceInformationBuilder {

		private String deviceId;
		/**
		 * Each state defaults to UNKNOWN, so a builder given only a device id produces connected,
		 * reachable and enabled all UNKNOWN. Passing null to a setter replaces the default with
		 * null, and build does not check for it.
		 */
		private EDeviceConnectedToGateway connected = EDeviceConnectedToGateway.UNKNOWN;
		private EDeviceReachableFromGateway reachable = EDeviceReachableFromGateway.UNKNOWN;
		private EDeviceAdministrativeState enabled = EDeviceAdministrativeState.UNKNOWN;

		/**
		 * @param deviceId
		 *            the deviceId to set
		 */
		public KeepAliveDeviceInformationBuilder deviceId(String deviceId) {
			this.deviceId = deviceId;
			return this;
		}

		/**
		 * @param connected
		 *            the connected to set
		 */
		public KeepAliveDeviceInformationBuilder connected(EDeviceConnectedToGateway connected) {
			this.connected = connected;
			return this;
		}

		/**
		 * @param reachable
		 *            the reachable to set
		 */
		public KeepAliveDeviceInformationBuilder reachable(EDeviceReachableFromGateway reachable) {
			this.reachable = reachable;
			return this;
		}

		/**
		 * @param enabled
		 *            the enabled to set
		 */
		public KeepAliveDeviceInformationBuilder enabled(EDeviceAdministrativeState enabled) {
			this.enabled = enabled;
			return this;
		}

		public KeepAliveDeviceInformation build() throws IoTDeviceSDKCommonException {
			// A null or empty deviceId throws MISSING_DEVICE_KEEP_ALIVE_INFO before the
			// constructor runs; for example, deviceId("") fails here.
			if (this.deviceId == null || this.deviceId.isEmpty()) {
				throw new IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode.MISSING_DEVICE_KEEP_ALIVE_INFO);
			}

			KeepAliveDeviceInformation deviceInformation = new KeepAliveDeviceInformation(this.deviceId, this.connected,
					this.reachable, this.enabled);
			return deviceInformation;
		}
	}
	
	@Override
	public String toString() {
		String keepAliveDeviceInfo = null;
		ObjectMapper mapper = new ObjectMapper();
		try {
			// A serialization failure is logged and leaves the result null.
			keepAliveDeviceInfo = mapper.writeValueAsString(this);
		} catch (IOException e) {
			LOG.error("errMessage={}, errstack={}", e.getMessage(), e.getStackTrace());
		}
		return keepAliveDeviceInfo;
	}
}
