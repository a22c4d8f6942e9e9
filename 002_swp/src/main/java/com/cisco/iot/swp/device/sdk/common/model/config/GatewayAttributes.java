/*
 * Plain mutable holder for the gateway's identity, password, MQTT topics and envelope flag; each
 * setter stores its argument as given, so nothing is trimmed or checked here. Several fields have
 * setters but no getter in this class.
 */
package com.cisco.iot.swp.device.sdk.common.model.config;

/**
 * Gateway settings that ConfigHelper reads from the attributes section. Fields whose key is
 * absent stay null.
 */
public class GatewayAttributes {

	private String gatewayId;
	private String gatewayPassword;
	/**
	 * The base topic the other gateway topics are built from. For example, "/v1/gw1/json/dev2app/"
	 * yields keepalive topic "/v1/gw1/json/dev2app/keepalive" and batch topic
	 * "/v1/gw1/ZiJ/dev2app", as the config test expects.
	 */
	private String gatewayObservationTopic;
	private String gatewayCommandTopic;
	private String gatewayEnvelopeObsvTopic;
	private String gatewayName;
	private String gatewaySerial;
	private String gatewayUuid;
	private String subnetRange;
	/**
	 * A primitive, so it reads false until setUseEnvelop is called, while the String fields read
	 * null.
	 */
	private boolean useEnvelop;

	public String getGatewayId() {
		return gatewayId;
	}

	public void setGatewayId(String gatewayId) {
		this.gatewayId = gatewayId;
	}

	public String getGatewayPassword() {
		return gatewayPassword;
	}

	public void setGatewayPassword(String gatewayPassword) {
		this.gatewayPassword = gatewayPassword;
	}

	public String getGatewayObservationTopic() {
		return gatewayObservationTopic;
	}

	public void setGatewayObservationTopic(String gatewayObservationTopic) {
		this.gatewayObservationTopic = gatewayObservationTopic;
	}

	public String getGatewayCommandTopic() {
		return gatewayCommandTopic;
	}

	public void setGatewayCommandTopic(String gatewayCommandTopic) {
		this.gatewayCommandTopic = gatewayCommandTopic;
	}

	public void setGatewayEnvelopeObsvTopic(String gatewayEnvelopeObsvTopic) {
		this.gatewayEnvelopeObsvTopic = gatewayEnvelopeObsvTopic;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public void setGatewaySerial(String gatewaySerial) {
		this.gatewaySerial = gatewaySerial;
	}

	public void setGatewayUuid(String gatewayUuid) {
		this.gatewayUuid = gatewayUuid;
	}

	public void setSubnetRange(String subnetRange) {
		this.subnetRange = subnetRange;
	}

	/**
	 * @return true when messages go out in the envelope (include_meta_data_with_msg=true)
	 */
	public boolean isUseEnvelop() {
		return useEnvelop;
	}

	public void setUseEnvelop(boolean useEnvelop) {
		this.useEnvelop = useEnvelop;
	}
}
