/*
 * A checked exception carrying an error code plus caller-supplied context values, which are
 * flattened into one string when it is built.
 */
package com.cisco.iot.swp.edge.mqtt.exception;

public class IoTEdgeDcClientException extends Exception {
    
	private static final long serialVersionUID = -6128972778026120399L;
	private IoTEdgeDcClientErrorCode errorCode;
    private String additionalParameters;
    
    public IoTEdgeDcClientException(IoTEdgeDcClientErrorCode errorCode, Object... parameters) {
    	this.errorCode = errorCode;
    	StringBuilder sb = new StringBuilder();
    	// Each value is appended through StringBuilder, so null prints as "null" and every value
    	// ends with a newline; no parameters give an empty string.
    	for(Object value: parameters) {
    		sb.append(value).append("\n");
    	}
    	additionalParameters = sb.toString();
    }
    
    /**
    * @return the errorCode
    */
    public IoTEdgeDcClientErrorCode getErrorCode() {
    	return errorCode;
    }

	/**
	 * @return the additionalParameters
	 */
	public String getAdditionalParameters() {
		return additionalParameters;
	}
    
}
