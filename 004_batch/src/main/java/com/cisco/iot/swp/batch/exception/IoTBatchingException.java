package com.cisco.iot.swp.batch.exception;

/**
 * A checked exception specific to the batching module. Identifies the error and
 * holds on to the error code/parameters.
 */
public class IoTBatchingException extends Exception {

    private static final long serialVersionUID = -8858710540843695442L;

    private final IoTBatchingErrorCode errorCode;
    private final String additionalParameters;

    /**
     * No message is passed to super, so getMessage() returns null; the details are in
     * additionalParameters. Each parameter is followed by a newline, so ("a", 5) gives "a\n5\n".
     */
    public IoTBatchingException(IoTBatchingErrorCode errorCode, Object... parameters) {
        super();
        this.errorCode = errorCode;
        StringBuilder sb = new StringBuilder();
        for (Object value : parameters) {
            sb.append(value);
            sb.append("\n");
        }
        this.additionalParameters = sb.toString();
    }

    /**
     * @return the errorCode
     */
    public IoTBatchingErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * @return the additionalParameters
     */
    public String getAdditionalParameters() {
        return additionalParameters;
    }

}
