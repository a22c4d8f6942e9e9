package com.cisco.iot.swp.batch.model;

import com.cisco.iot.swp.batch.exception.IoTBatchingException;

/*
    This interface can be implemented in order to construct the batches of desired methods,
    whether it's an in-memory approach or a file based approach
 */
public interface IBatchStore {

    /**
     * Stores a new message in the store. The message could be stored or in memory or in file
     * or the implementing class may take a decision to send the message to the persistent storage
     * @param message : the new message
     * @return true if the message is added to the group
     * @throws IoTBatchingException
     */
    boolean addMessageToStore(String message) throws IoTBatchingException;

    /**
     * Provides the whole message list compressed
     * @return byte[] compressed message list
     */
    byte[] getCompressedMessages();

    /**
     * Stores a compressed message if unable to send it.
     * @param compressedBatch compressed message to be retained till it is sent
     */
    void addCompressedBatchMessage(byte[] compressedBatch);

    /**
     * Exposes the current state or status of the messages in the group
     */
    String getBatchStatus();

    /**
     * Remove all stored compressed messages from the store
     */
    void clearCompressedBatchStore();

    /**
     * Clean up any resource
     */
    void closeBatchStore();
}
