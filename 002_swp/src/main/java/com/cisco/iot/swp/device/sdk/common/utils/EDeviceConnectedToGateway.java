/*
 * Whether a device is connected to the gateway, or UNKNOWN.
 */
package com.cisco.iot.swp.device.sdk.common.utils;

public enum EDeviceConnectedToGateway {

	CONNECTED, NOT_CONNECTED,
	UNKNOWN;

}
