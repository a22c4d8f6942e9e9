package com.cisco.iot.swp.batch.model.policy;

import com.cisco.iot.swp.batch.exception.IoTBatchingErrorCode;
import com.cisco.iot.swp.batch.exception.IoTBatchingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class SizeBatchPolicy -  the value defines a size of batch will be when the batch of messages will be compressed
 */
public class SizeBatchPolicy implements IBatchPolicy {

    /**
     * Instantiates a new size batch policy.
     *
     * @param value of maximum size of batch before it will be compressed
     * @throws IoTBatchingException configuration exception
     */
    public SizeBatchPolicy(int value) throws IoTBatchingException{
        // Sizes below 1 byte are rejected, so 0 throws NOT_VALID_INPUT_FOR_POLICY.
        if (value<1) {
            throw new IoTBatchingException(IoTBatchingErrorCode.NOT_VALID_INPUT_FOR_POLICY, ", batchReadySizeInBytes=", value);
        }

        // The field is set only here, so the size stays fixed after construction.
        batchReadySizeInBytes = value;

        LOG.info("msg='Size Batch Policy created with max batchReadySizeInBytes={}'", value);
    }

    /* (non-Javadoc)
     * @see com.cisco.iot.swp.batch.model.policy.IBatchPolicy#getCapacity()
     */
    @Override
	public int getCapacity() {
        // The value is in bytes, so 1 MB is 1024 * 1024 = 1048576.
        return batchReadySizeInBytes;
    }

    /** The batch ready size in bytes. */
    private int batchReadySizeInBytes;

    /** The logger. */
    private static final Logger LOG = LoggerFactory.getLogger(SizeBatchPolicy.class);
}
