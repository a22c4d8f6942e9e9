/*
 * Mutable holder for one device's settings as read from configuration: id, tag, observation and
 * command topics, and its address. IP and port are kept as strings. Values are stored as given,
 * nulls included, and no field is checked.
 */
package com.cisco.iot.swp.edge.utils;

public class DeviceAttributes {

	private String deviceId;
	private String deviceTag;

	private String topicObservation;
	private String topicCommand;

	private String ip;
	private String port;

	public DeviceAttributes(String deviceId, String deviceTag, String topicObservation, String topicCommand,
			String ip, String port) {
		this.deviceId = deviceId;
		this.deviceTag = deviceTag;
		this.topicObservation = topicObservation;
		this.topicCommand = topicCommand;
		this.ip = ip;
		this.port = port;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String id) {
		this.deviceId = id;
	}

	public String getDeviceTag() {
		return deviceTag;
	}

	public void setDeviceTag(String tag) {
		this.deviceTag = tag;
	}

	public String getTopicObservation() {
		return topicObservation;
	}

	public void setTopicObservation(String topicObservation) {
		this.topicObservation = topicObservation;
	}

	public String getTopicCommand() {
		return topicCommand;
	}

	public void setTopicCommand(String topicCommand) {
		this.topicCommand = topicCommand;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * Joins all six fields with colons in constructor order; a null field prints as "null", as in
	 * id1:tag1:obs:null:null:null.
	 */
	@Override
	public String toString() {
		return this.deviceId + ":" + this.deviceTag + ":" + topicObservation + ":" + topicCommand + ":" + ip + ":"
				+ port;
	}
}
