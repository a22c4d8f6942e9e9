package com.cisco.iot.swp.device.sdk.common.model.message.type;

/**
 * The Enum EMessageStatus.
 *
 */
public enum EMessageStatus {
	
	/** The "ack" status value. */
	ACK,
	/** The "nack" status value. */
	NACK;
	
	/**
	 * Returns the name of the enumerated value.
	 * @return name of the enum constant.
	 */
	public String getName() {
		// Returns the declared constant name, exactly "ACK" or "NACK".
		return name();
	}
}
