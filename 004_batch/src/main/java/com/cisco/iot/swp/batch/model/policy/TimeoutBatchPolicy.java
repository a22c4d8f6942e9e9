package com.cisco.iot.swp.batch.model.policy;

import com.cisco.iot.swp.batch.exception.IoTBatchingErrorCode;
import com.cisco.iot.swp.batch.exception.IoTBatchingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class TimeoutBatchPolicy - the value defines time value in seconds from the last object in the batch
 * will be the criteria to compress a batch of messages
 */
public class TimeoutBatchPolicy implements IBatchPolicy {

	/** The logger. */
	private static final Logger LOG = LoggerFactory.getLogger(TimeoutBatchPolicy.class);

	/** The batch ready timeout in secs. */
	private int batchReadyTimeoutInSecs;

	/**
	 * Instantiates a new timeout batch policy.
	 *
	 * @param value of the time frame to compress the batch before timeout exceed
	 * @throws IoTBatchingException configuration exception
	 */
	public TimeoutBatchPolicy(int value) throws IoTBatchingException {
		// Unlike the count and size policies, 0 is accepted here and only negative values throw.
		if (value < 0) {
			throw new IoTBatchingException(IoTBatchingErrorCode.NOT_VALID_INPUT_FOR_POLICY,"batchReadyTimeoutInSecs=",value);
		}

		batchReadyTimeoutInSecs = value;

		LOG.info("msg='Max Timeout In Seconds Policy Created={}'",value);
	}

	/* (non-Javadoc)
	 * @see com.cisco.iot.swp.batch.model.policy.IBatchPolicy#getCapacity()
	 */
	@Override
	public int getCapacity() {
		// The value is in seconds, so a millisecond timer needs it times 1000, turning 5 into
		// 5000.
		return batchReadyTimeoutInSecs;
	}
}
