package com.cisco.iot.swp.batch.model.policy;

import com.cisco.iot.swp.batch.exception.IoTBatchingErrorCode;
import com.cisco.iot.swp.batch.exception.IoTBatchingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class NumOfMsgBatchPolicy - the value defines number of messages which will be the criteria to compress batch of messages
 */
public class NumOfMsgBatchPolicy implements IBatchPolicy {
    /**
     * Instantiates a new num of msg batch policy.
     *
     * @param value of maximum num of messages in a batch
     * @throws IoTBatchingException configuration exception
     */
    public NumOfMsgBatchPolicy(int value) throws IoTBatchingException{

        // Counts below 1 are rejected, so 0 throws NOT_VALID_INPUT_FOR_POLICY and 1 is the
        // smallest accepted value.
        if (value<1) {
            throw new IoTBatchingException(IoTBatchingErrorCode.NOT_VALID_INPUT_FOR_POLICY, ", batchReadyNumOfMsg=", value);
        }

        // The field is set only here and has no setter, so the count stays fixed after
        // construction.
        batchReadyNumOfMsg = value;

        LOG.info("msg='Number of Messages Batch Policy created with max num_of_msg={}'", value);

    }

    /* (non-Javadoc)
     * @see com.cisco.iot.swp.batch.model.policy.IBatchPolicy#getCapacity()
     */
    @Override
	public int getCapacity() {
        return batchReadyNumOfMsg;
    }

    /** The logger. */
    private static final Logger LOG = LoggerFactory.getLogger(NumOfMsgBatchPolicy.class);

    /** The batch ready num of msg. */
    private int batchReadyNumOfMsg;
}
