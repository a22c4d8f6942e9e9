package com.cisco.iot.swp.batch.controller;

import com.cisco.iot.swp.batch.exception.IoTBatchingException;

/**
 * This controller has the Batch store and all the batching parameters.
 * {@link BatchStoreManager} implements.
 */
public interface IBatchStoreManager {

    /**
     * This method is used to add the message to the batch. The batch can be stored
     * in various types such as in memory, file, db etc. The behavior of this method
     * in terms of what is done after a policy is met (compress,send,store etc)
     * is unknown here
     *
     * @param message to be added to the batch
     * @return true if added to batch successfully
     * @throws IoTBatchingException throws exception if message could not be added to the batch
     */
    boolean addMessageToBatch(String message) throws IoTBatchingException;

    /**
     * This method outputs the current status of the batch
     * @return current status of the batch
     */
    String getCurrentBatchStatus();

    /**
     * This will give the compressed batch
     * @return byte[] compressed batch
     */
    byte[] getCompressedBatch();

    /*
      In some cases the batch message could not be sent.
      It could retry at later time and the messages in the batch should be retained till they can be sent
     */
    void handleUnsentCompressedBatch(byte[] compressedBatch);

    /**
     * In some cases it is needed to clean the batch, in that case this method can be called
     */
    void clearBatch();

    /**
     * Closing all the threads started opened for handling connections to storage etc.
     */
     void closeBatchManager();

}
