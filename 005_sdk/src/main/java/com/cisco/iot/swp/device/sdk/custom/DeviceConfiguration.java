/*
 * Carries one configuration command from the server: its command name, configuration id, message
 * id, uuid, gateway id and a list of devices of type T. The values are set at construction and
 * read back through getters.
 */
package com.cisco.iot.swp.device.sdk.custom;

import java.util.List;

@SuppressWarnings("unused")
public class DeviceConfiguration<T extends GwConnectedDevice>  {
	
	private String cmd; 	
	private String confId;
	private String messageId;
	private String uuid;
	private String gatewayId;
	private List<T> devices;
	
	DeviceConfiguration() { }
	
	public DeviceConfiguration(String cmd, String confId, String msgId,
			String uuid, String gatewayId, List<T> devices) {
		this.cmd = cmd;
		this.confId = confId;
		this.messageId = msgId;
		this.uuid = uuid;
		this.gatewayId = gatewayId;
		// The list is kept as passed, not copied, so later changes the caller makes to it show
		// through getDevices.
		this.devices = devices;
	}
	
	public String getCommand() {
		return cmd;
	}
	public String getConfId() {
		return confId;
	}
	public String getMessageId() {
		return messageId;
	}
	public String getUuid() {
		return uuid;
	}
	public String getGatewayId() {
		return gatewayId;
	}
	public List<T> getDevices() {
		return devices;
	}

}
