package com.cisco.iot.swp.device.sdk.common.utils;

/**
 * Enum containing the connectivity state of the device to a gateway CONNECTED - Device connected and authenticated to GW
 * NOT_CONNECTED - Device not connected to GW
 */
public enum EDeviceConnectedToGateway {

	/**
	 * enum item.
	 */
	CONNECTED,

	/**
	 * enum item.
	 */
	NOT_CONNECTED
}
