package com.cisco.iot.swp.device.sdk.custom;

/**
 * Enumeration for different types of command types
 */
public enum EnumCmdType {
	CREATEDEVICES("create_devices"),
	REMOVEDEVICES("remove_devices"),
	SET_DEVICES("set_devices");

	private String value;

	EnumCmdType(String value) {
		this.value = value;
	}

	/**
	 * Returns the wire value, for example "create_devices". The cache matches payload commands and
	 * version-map keys against this string.
	 */
	@Override
	public String toString() {
		return this.value;
	}
}
