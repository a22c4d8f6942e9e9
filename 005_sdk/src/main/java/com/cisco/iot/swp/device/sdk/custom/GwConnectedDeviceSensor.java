/*
 * Extends the base connected device with a location and a parameter set, and reports its device
 * type as "Sensor". Location, Params and Uuids are inner (non-static) classes, so each of their
 * instances must be created from an existing sensor instance, for example sensor.new
 * Location(...).
 */
package com.cisco.iot.swp.device.sdk.custom;

import java.util.List;

/**
 * GwConnectedDeviceSensor class defines sensor class attributes and provides getters
 * for the connected device of type sensor.
 */
@SuppressWarnings("unused")
public class GwConnectedDeviceSensor extends GwConnectedDevice {
	private Location geo;
	private Params params;
	/**
	 * The base class's field of the same name is private, so this field only hides it. The
	 * getDeviceType override is what makes a sensor report "Sensor".
	 */
	private final static String deviceType = "Sensor";

	public GwConnectedDeviceSensor(String name, String type, String uuid, String deviceId,
						   Location loc, Params params) {
		super(name, type, uuid, deviceId);
		// Neither value is checked, so getLocation and getParams may return null.
		this.geo = loc;
		this.params = params;
	}

	public class Location {
		private double longitude;
		private double latitude;
		private double elevation;
		private double accuracy;

		public Location(double longitude, double latitude, double elevation, double accuracy) {
			this.longitude = longitude;
			this.latitude = latitude;
			this.elevation= elevation;
			this.accuracy = accuracy;
		}

		public double getLongitude() {
			return this.longitude;
		}

		public double getLatitude() {
			return this.latitude;
		}

		public double getElevation() {
			return this.elevation;
		}

		public double getAccuracy() {
			return this.accuracy;
		}

	}

	public class Params {
		private Uuids uuids;
		private int port;
		/**
		 * Kept as passed, not copied.
		 */
		private List<String> rules;

		public Params(Uuids uuids, int port, List<String> rules) {
			this.uuids = uuids;
			this.port = port;
			this.rules = rules;
		}

		public Uuids getParamUuids() {
			return this.uuids;
		}

		public int getPort() {
			return this.port;
		}

		public List<String> getRules() {
			return this.rules;
		}
	}

	public class Uuids {
		private String MAC;

		public Uuids(String mac) {
			this.MAC = mac;
		}

		public String getMAC() {
			return this.MAC;
		}
	}

	public Params getParams() {
		return this.params;
	}

	public Location getLocation() {
		return this.geo;
	}

	@Override
	public String getDeviceType() {
		return this.deviceType;
	}

}
