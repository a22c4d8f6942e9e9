/*
 * A file-based batch store whose methods do no work. Adding a message returns false, status and
 * compressed messages come back as null, and the clear, close and add-compressed-batch methods do
 * nothing.
 */
package com.cisco.iot.swp.batch.model.file;

import com.cisco.iot.swp.batch.exception.IoTBatchingException;
import com.cisco.iot.swp.batch.model.IBatchStore;

public class BatchToFile implements IBatchStore {

    @Override
    public boolean addMessageToStore(String message) throws IoTBatchingException {
        return false;
    }

    @Override
    public String getBatchStatus() {
        return null;
    }

    @Override
    public byte[] getCompressedMessages() {
        return null;
    }

    @Override
    public void clearCompressedBatchStore() {

    }

    @Override
    public void closeBatchStore() {

    }

    @Override
    public void addCompressedBatchMessage(byte[] compressedBatch) {

    }
}
