package com.cisco.iot.swp.device.sdk.common.utils;

/**
 * Enum containing the reachability state of the device tied to a gateway REACHABLE - Device is ON & connected to GW, can
 * transmit/receive messages NOT_REACHABLE - Device not reachable from gateway, probably due to loss of connectivity or
 * powered OFF
 */
public enum EDeviceReachableFromGateway {

	/**
	 * enum item.
	 */
	REACHABLE,

	/**
	 * enum item.
	 */
	NOT_REACHABLE
}
