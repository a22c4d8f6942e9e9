package com.cisco.iot.swp.device.sdk.custom;

/**
 * GwConnectedDevice class defines the class attributes and provide methods which let
 * the GwDeviceConfigCache update the connected device related information.
 */
public class GwConnectedDevice {

	private String name;
	private String type;
	private String uuid;
	private String deviceId;
	/**
	 * Static, so a subclass cannot override it. GwConnectedDeviceSensor hides it with its own
	 * field and overrides getDeviceType() instead.
	 */
	private final static String deviceType = "ConnectedDevice";

	public GwConnectedDevice(String name, String type, String uuid, String deviceId) {
		this.name = name;
		this.type = type;
		this.uuid = uuid;
		this.deviceId = deviceId;
	}

	public String getName() {
		return this.name;
	}
	public String getType() {
		return this.type;
	}
	public String getUuid() {
		return this.uuid;
	}
	public String getDeviceId() {
		return this.deviceId;
	}
	/**
	 * The key is the uuid. Every key-based map in the cache is therefore indexed by uuid.
	 */
	public String getKey() {
		return this.uuid;
	}

	public String getDeviceType() {
		return this.deviceType;
	}
}
