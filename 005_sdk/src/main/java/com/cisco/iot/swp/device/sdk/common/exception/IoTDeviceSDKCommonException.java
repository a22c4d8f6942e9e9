/*
 * Checked exception that carries an EIoTDeviceSDKCommonErrorCode plus extra values joined into one
 * string; the message builders below throw it when a required field is missing.
 */
package com.cisco.iot.swp.device.sdk.common.exception;

/** Exception class for the SDK common exceptions
 */
public class IoTDeviceSDKCommonException extends Exception {

    private static final long serialVersionUID = -8858710540843695442L;
    private final EIoTDeviceSDKCommonErrorCode errorCode;
    /* additional parameters, each followed by a new line */
    private final String additionalParameters;

    /**
     * The superclass message stays null, so the details live only in the code and
     * additionalParameters. For example, (code, "AckMessageBuilder") yields "AckMessageBuilder\n",
     * and passing no parameters yields an empty string.
     */
    public IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode errorCode, Object... parameters) {
        this.errorCode = errorCode;
        final StringBuilder sb = new StringBuilder();
        for (Object value : parameters) {
            sb.append(value);
            sb.append("\n");
        }

        this.additionalParameters = sb.toString();
    }

    public EIoTDeviceSDKCommonErrorCode getErrorCode() {
        return this.errorCode;
    }

    public String getAdditionalParameters() {
        return this.additionalParameters;
    }
}
