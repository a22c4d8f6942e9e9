/*
 * Validates the configuration and the compression object, turns the size, message-count and
 * timeout settings into a policy map, and builds an in-memory batch store from that map. All other
 * methods forward to the store, which compresses full batches on a background thread. Callers add
 * messages, fetch compressed batches, hand back unsent ones and close the manager when done.
 */
package com.cisco.iot.swp.batch.controller;

import com.cisco.iot.swp.batch.exception.IoTBatchingErrorCode;
import com.cisco.iot.swp.batch.exception.IoTBatchingException;
import com.cisco.iot.swp.batch.model.IBatchStore;
import com.cisco.iot.swp.batch.model.memory.BatchToMemory;
import com.cisco.iot.swp.batch.model.policy.IBatchPolicy;
import com.cisco.iot.swp.batch.model.policy.NumOfMsgBatchPolicy;
import com.cisco.iot.swp.batch.model.policy.SizeBatchPolicy;
import com.cisco.iot.swp.batch.model.policy.TimeoutBatchPolicy;
import com.cisco.iot.swp.batch.utils.ETypesOfPolicies;
import com.cisco.iot.swp.device.sdk.common.compression.ICompressionUtils;
import com.cisco.iot.swp.device.sdk.common.utils.ConfigHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchStoreManager implements IBatchStoreManager {

    private final static Logger LOG = LoggerFactory.getLogger(BatchStoreManager.class);

    /**
     * 1024 * 1024 = 1048576 bytes, used as the size limit when no size setting is given.
     */
    private static final int DEFAULT_MAX_SIZE_IN_BYTES = 1048576;

    private IBatchStore batchStore;

    /**
     * The null checks run before any parsing, so each missing argument fails with its own error
     * code. A non-numeric policy value makes Integer.parseInt throw the unchecked
     * NumberFormatException instead.
     */
    public BatchStoreManager(Properties props, ICompressionUtils compression) throws IoTBatchingException {
        if(props == null) {
            throw new IoTBatchingException(IoTBatchingErrorCode.BATCHING_POLICY_MISSING, "Batching policy is null");
        }
        if(compression == null) {
            throw new IoTBatchingException(IoTBatchingErrorCode.COMPRESSION_OBJECT_MISSING, "Compression object is null in constructor of BatchStoreManager");
        }
        // Building the store starts its compression thread at once, so closeBatchManager must be
        // called to stop it.
        this.batchStore = new BatchToMemory(createBatchPolicies(props), compression);
    }

    /**
     * Creates list of batching policies based on the properties
     *
     * @param props configuration for creating batching policies
     * @return list of batching policies
     * @throws IoTBatchingException if it could not parse the properties to policies
     */
    private Map<ETypesOfPolicies, IBatchPolicy> createBatchPolicies(Properties props) throws IoTBatchingException {
        Map<ETypesOfPolicies, IBatchPolicy> batchPolicy = new HashMap<>();
        // MAX_SIZE is always put into the map, either from the property or from the default.
        String sizePolicy = ConfigHelper.getSizePolicy(props);
        // An empty string counts as unset, the same as null. For example, "2048" gives a 2048-byte
        // limit, while "" gives 1048576.
        if(sizePolicy != null && !sizePolicy.isEmpty()) {
            int size = Integer.parseInt(sizePolicy);
            batchPolicy.put(ETypesOfPolicies.MAX_SIZE, new SizeBatchPolicy(size));
        } else {
            batchPolicy.put(ETypesOfPolicies.MAX_SIZE, new SizeBatchPolicy(DEFAULT_MAX_SIZE_IN_BYTES));
        }

        String numPolicy = ConfigHelper.getNumberOfMessagePolicy(props);
        // The message-count and timeout policies are optional, and the store never checks an
        // absent one. The timeout value is read as seconds.
        if(numPolicy != null && !numPolicy.isEmpty()) {
            int num = Integer.parseInt(numPolicy);
            batchPolicy.put(ETypesOfPolicies.MAX_NUMBER_OF_ELEMENTS, new NumOfMsgBatchPolicy(num));
        }
        String timeoutPolicy = ConfigHelper.getTimeoutInSecsPolicy(props);
        if(timeoutPolicy != null && !timeoutPolicy.isEmpty()) {
            int timeout = Integer.parseInt(timeoutPolicy);
            batchPolicy.put(ETypesOfPolicies.MAX_TIMEOUT, new TimeoutBatchPolicy(timeout));
        }

        //If none of the above is specified, the default batching policy will be set to DEFAULT_MAX_SIZE_IN_BYTES
        if(batchPolicy.isEmpty()) {
            batchPolicy.put(ETypesOfPolicies.MAX_SIZE, new SizeBatchPolicy(DEFAULT_MAX_SIZE_IN_BYTES));
        }
        return batchPolicy;
    }

    @Override
    public boolean addMessageToBatch(String message) throws IoTBatchingException {
        // Null or empty messages are rejected here. The store throws if the message is larger than
        // the size limit, waits while both buffers are out for compression, and returns false when
        // interrupted or on a runtime error.
        if(message == null || message.isEmpty()) {
            throw new IoTBatchingException(IoTBatchingErrorCode.ADDITION_TO_BATCH_FAILED, "message is null/empty:", message);
        }
        return batchStore.addMessageToStore(message);
    }

    @Override
    public String getCurrentBatchStatus() {
        String batchStatus = batchStore.getBatchStatus();
        LOG.debug("Current Batch Status:{}",batchStatus);
        return batchStatus;
    }

    @Override
    public byte[] getCompressedBatch() {
        // Removes and returns the oldest compressed batch, or null when none is waiting, so each
        // batch is handed out only once.
        return batchStore.getCompressedMessages();
    }

    /**
     * ToDo: Method to clear all the batches present on the store
     */
    @Override
    public void clearBatch() {
        //To Implement
    }

    @Override
    public void closeBatchManager() {
        LOG.info("msg='Closing Batch Manager'");
        // Shuts down the store's scheduler, so no further compression runs are started.
        if(batchStore != null) {
            batchStore.closeBatchStore();
        }
    }

    @Override
    public void handleUnsentCompressedBatch(byte[] compressedBatch) {
        // The batch goes back to the front of the queue, so getCompressedBatch returns it next.
        // Null or empty input is ignored, and a batch that would push the stored total past
        // 10485760 bytes is dropped.
        batchStore.addCompressedBatchMessage(compressedBatch);
    }
}
