package com.cisco.iot.swp.device.sdk.common.utils;

/**
 * Enum containing the administrative states of the device tied to a gateway ON - device is ON and can activate it's
 * "sensor" states OFF - device is OFF and cannot activate sensor states
 */
public enum EDeviceAdministrativeState {

	/**
	 * enum item.
	 */
	ON,

	/** enum item. */
	OFF
}
