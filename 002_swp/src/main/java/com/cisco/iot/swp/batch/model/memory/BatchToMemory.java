package com.cisco.iot.swp.batch.model.memory;

import com.cisco.iot.swp.batch.exception.IoTBatchingErrorCode;
import com.cisco.iot.swp.batch.exception.IoTBatchingException;
import com.cisco.iot.swp.batch.model.IBatchStore;
import com.cisco.iot.swp.batch.model.policy.IBatchPolicy;
import com.cisco.iot.swp.batch.utils.ConstantUtils;
import com.cisco.iot.swp.batch.utils.EBatchBufferIndex;
import com.cisco.iot.swp.batch.utils.ETypesOfPolicies;
import com.cisco.iot.swp.device.sdk.common.compression.ICompressionUtils;
import com.cisco.iot.swp.device.sdk.common.model.message.type.BatchBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for saving batches in memory.
 *
 */
public class BatchToMemory implements IBatchStore {

    private static final Logger LOG = LoggerFactory.getLogger(BatchToMemory.class);

    private List<BatchBuffer> messageBatchList;
    /**
     * bufferIndex is also the lock for the active and ready lists and for the contents of
     * messageBatchList.
     */
    private List<List<Integer>> bufferIndex;
    private Map<ETypesOfPolicies, IBatchPolicy> policies;
    private ICompressionUtils compression = null;

    private ScheduledExecutorService scheduledExecutorService;
    private ScheduledFuture<?> scheduledFuture;

    private List<byte[]> compressedBatchList;
    /**
     * Holds the total byte length of compressedBatchList and is guarded by the same lock as that
     * list.
     */
    private long currentSizeCompressedBuffers = 0;

    /**
     * Constructor
     *
     * @param policies    The policies determine the capacity of the batches.
     * @param compression The compression which will be implemented after a batch will be create.
     * @throws IoTBatchingException
     */
    public BatchToMemory(Map<ETypesOfPolicies, IBatchPolicy> policies, ICompressionUtils compression)
            throws IoTBatchingException {

        // initialize two batch buffers, both starting in the active state
        messageBatchList = new ArrayList<BatchBuffer>();
        // Two buffers let messages keep arriving into one while the other is being compressed.
        for (int i = 0; i < ConstantUtils.NUMBER_OF_MSG_BUFFERS; i++) {
            messageBatchList.add(new BatchBuffer());
        }
        // Instantiate the structure which will maintain compressedBatchList
        compressedBatchList = new ArrayList<byte[]>();

        // bufferIndex holds two lists. The first list contains indices of batches which are in active state.
        // i.e. messages can be added to these buffers
        // The second list contains indices of buffers which are ready for compression.
        bufferIndex = new ArrayList<List<Integer>>();
        List<Integer> ready = new ArrayList<Integer>();
        List<Integer> active = new ArrayList<Integer>();
        // Both buffers start active, and adds always fill the first index in the active list.
        active.add(0);
        active.add(1);
        bufferIndex.add(active);
        bufferIndex.add(ready);

        this.policies = policies;
        this.compression = compression;

        // A single thread ensures compressBatch never overlaps itself. It first runs with no delay
        // and then every 1000 ms.
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(
                this::compressBatch,
                0,
                ConstantUtils.COMPRESS_BATCH_FREQUENCY_IN_MS,
                TimeUnit.MILLISECONDS);
        LOG.info("msg='Compression Thread is started'");
    }

    /**
     * Method which checks the state of the batches and updates the index list.
     */
    protected void checkBatchAndUpdateBufferIndex() {
        List<Integer> readyBatches = isBatchReady();
        LOG.trace("msg='Buffers ready for compression are {}'", readyBatches);
        for (Integer index : readyBatches) {
            // The argument is an Integer, so List.remove(Object) removes that buffer number by
            // value, not by position. A buffer already moved out of the active list is simply not
            // found.
            bufferIndex.get(EBatchBufferIndex.ACTIVE_BUFFER.getBufferIndex()).remove(index);
            // Both the adding thread and the compression thread run this check, so a buffer is
            // queued only once.
            if (!bufferIndex.get(EBatchBufferIndex.READY_FOR_COMPRESSION_BUFFER.getBufferIndex()).contains(index)) {
                bufferIndex.get(EBatchBufferIndex.READY_FOR_COMPRESSION_BUFFER.getBufferIndex()).add(index);
            }
        }
    }

    /**
     * Checks if a batch is ready for compression.
     *
     * @return list of bufferIndex which are ready for compression.
     */
    protected List<Integer> isBatchReady() {
        List<Integer> readyBatches = new ArrayList<Integer>();
        for (int index = 0; index < messageBatchList.size(); index++) {
            // Only active buffers: a ready one is listed already, and one being compressed is in
            // neither list until it is cleared.
            if (!bufferIndex.get(EBatchBufferIndex.ACTIVE_BUFFER.getBufferIndex()).contains(index)) {
                continue;
            }
            BatchBuffer buffer = messageBatchList.get(index);
            if (checkNumberOfMessageInBatchPolicy(buffer) || checkSizeOfBatchPolicy(buffer)
                    || checkTimeoutOfBatchPolicy(buffer)) {
                readyBatches.add(index);
            }
        }
        return readyBatches;
    }

    /**
     * Checks if the batch is ready based on the Number of Messages in a batch- Policy
     *
     * @param buffer to be checked.
     * @return true if the batch is ready; false if it is not ready
     */
    protected boolean checkNumberOfMessageInBatchPolicy(BatchBuffer buffer) {
        // A policy that is not configured never makes a buffer ready.
        if (!policies.containsKey(ETypesOfPolicies.MAX_NUMBER_OF_ELEMENTS)) {
            return false;
        }
        LOG.trace("bufferLength={}, policyCapacity={}",
                buffer.getLength(),
                policies.get(ETypesOfPolicies.MAX_NUMBER_OF_ELEMENTS).getCapacity());
        // The comparison uses >=, so with capacity 100 the 100th message makes the buffer ready.
        if (buffer.getLength() >= policies.get(ETypesOfPolicies.MAX_NUMBER_OF_ELEMENTS).getCapacity()) {
            LOG.debug("msg='Batch satisfied Number of Messages in a Batch Policy'");
            return true;
        }
        return false;
    }

    /**
     * Checks if the batch is ready based on the Size of Messages in a batch- Policy
     *
     * @param buffer to be checked.
     * @return true if the batch is ready; false if it is not ready
     */
    protected boolean checkSizeOfBatchPolicy(BatchBuffer buffer) {
        if (!policies.containsKey(ETypesOfPolicies.MAX_SIZE)) {
            return false;
        }
        LOG.trace("bufferSize={}, policyCapacity={}",
                buffer.getSize(),
                policies.get(ETypesOfPolicies.MAX_SIZE).getCapacity());
        if (buffer.getSize() >= policies.get(ETypesOfPolicies.MAX_SIZE).getCapacity()) {
            LOG.debug("msg='Batch satisfied Max Size Of Batch Policy'");
            return true;
        }
        return false;
    }

    /**
     * Checks if the batch is ready based on the Timeout of the batch- Policy
     *
     * @param buffer to be checked.
     * @return true if the batch is ready; false if it is not ready
     */
    protected boolean checkTimeoutOfBatchPolicy(BatchBuffer buffer) {
        if (!policies.containsKey(ETypesOfPolicies.MAX_TIMEOUT)) {
            return false;
        }

        // A reinit time of 0 means the buffer holds no messages yet, so an empty buffer never
        // becomes ready by timeout.
        if (buffer.getReInitTime() == 0) {
            return false;
        }
        LOG.trace("bufferTimeout={}, policyCapacity={}",
                buffer.getReInitTime(),
                policies.get(ETypesOfPolicies.MAX_TIMEOUT).getCapacity());
        // The capacity is in seconds and the time is in milliseconds. For example, with reinit
        // time 1,000,000 ms and capacity 30, the buffer is ready once the clock reaches 1,030,000
        // ms.
        if (buffer.getReInitTime() + policies.get(ETypesOfPolicies.MAX_TIMEOUT).getCapacity() * ConstantUtils.MS_TO_SEC_CONVERSION
                <= System.currentTimeMillis()) {
            LOG.debug("msg='Batch satisfied Timeout of a Batch Policy'");
            return true;
        }
        return false;
    }

    @Override
    public String getBatchStatus() {
        StringBuilder sb = new StringBuilder();
        sb.append("Policies:\n");
        for (Map.Entry<ETypesOfPolicies, IBatchPolicy> policy : policies.entrySet()) {
            sb.append(policy.getKey());
            sb.append(":");
            sb.append(policy.getValue().getCapacity());
            sb.append("\t");
        }

        sb.append("\nBuffer Status:\n");
        int i = 0;
        for (BatchBuffer buffer : messageBatchList) {
            sb.append("Buffer " + i + " ");
            sb.append("Length:" + buffer.getLength() + "\t");
            sb.append("Size:" + buffer.getSize() + "\t");
            sb.append("ReInit Time:" + buffer.getReInitTime() + "\t");
            i++;
        }
        return sb.toString();
    }

    @Override
    public boolean addMessageToStore(String message) throws IoTBatchingException {
        try {
            int messageSize = message.getBytes().length;
            // The size is counted in bytes of the platform default charset. A message larger than
            // a whole batch could never be sent, so it is rejected. Without a MAX_SIZE policy there
            // is no such limit.
            if (policies.containsKey(ETypesOfPolicies.MAX_SIZE) && messageSize > policies.get(ETypesOfPolicies.MAX_SIZE).getCapacity()) {
                throw new IoTBatchingException(IoTBatchingErrorCode.MSG_EXCEEDING_POLICY_PARAMS,
                        "The message recieved exceeds the size policy max limit:", "Max Size Policy:",
                        policies.get(ETypesOfPolicies.MAX_SIZE).getCapacity(), " Message size:", messageSize);
            }
            synchronized (bufferIndex) {
                List<Integer> activeIndex = bufferIndex.get(EBatchBufferIndex.ACTIVE_BUFFER.getBufferIndex());
                // Blocks while both buffers are waiting for compression. compressBatch wakes this
                // thread with notifyAll after it returns a buffer to the active list. An interrupt
                // makes the add return false.
                while (activeIndex.isEmpty()) {
                    LOG.info("msg='Empty Active Buffer. Waiting'");
                    bufferIndex.wait();
                }
                // The timeout is measured from the first message in a batch, not from the last
                // one. clearBuffer resets this to 0, so the next message starts a new timeout.
                if (messageBatchList.get(activeIndex.get(0)).getReInitTime() == 0) {
                    messageBatchList.get(activeIndex.get(0)).setReinitTime(System.currentTimeMillis());
                }
                messageBatchList.get(activeIndex.get(0)).addItems(message);
                messageBatchList.get(activeIndex.get(0)).incrementLength(1);
                messageBatchList.get(activeIndex.get(0)).incrementSize(messageSize);
                LOG.trace("msg='Message added to buffer {}'", activeIndex.get(0));
                LOG.trace("msg='Checking if batches are ready and updating the ready buffer index - Main thread'");
                // Checking after every add moves a full buffer out of the active list at once. The
                // next message then goes to the other buffer.
                checkBatchAndUpdateBufferIndex();
                LOG.trace("msg='bufferIndex status after check in Main thread:', {}", bufferIndex);
            }

            return true;
        } catch (RuntimeException | InterruptedException e) {
            LOG.error("errMessage={}, errCause={}, errStack={}", e.getMessage(), e.getCause(), e.getStackTrace());
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return false;
        }
    }

    /**
     * Clear the stored compressed messages
     */
    @Override
    public void clearCompressedBatchStore() {
        synchronized (compressedBatchList) {
            // The list and its size counter are reset together under one lock so they stay
            // consistent.
            compressedBatchList.clear();
            currentSizeCompressedBuffers = 0;
        }
    }

    /**
     * Removes the oldest compressed batch from the store and returns it.
     *
     * @return the compressed batch, or null if none is stored.
     */
    @Override
    public byte[] getCompressedMessages() {
        LOG.trace("msg='Getting compressed batch'");
        byte[] batch = null;
        if (compressedBatchList != null && !compressedBatchList.isEmpty()) {
            LOG.trace("msg='compressedBatchList length before sending {}'", compressedBatchList.size());
            synchronized ((compressedBatchList)) {
                // Index 0 holds the oldest batch from compression, unless a batch was handed back
                // through addCompressedBatchMessage.
                if (compressedBatchList.isEmpty()) {
                    return null; // emptied since the check above
                }
                batch = compressedBatchList.get(0);
                compressedBatchList.remove(0);
                currentSizeCompressedBuffers -= batch.length;
            }
            LOG.trace("msg='compressedBatchList length after sending {}'", compressedBatchList.size());
            LOG.info("msg='Compressed batch being sent'");
            return batch;
        }
        return null;
    }

    /**
     * Resetting the reinit time to 0 stops the timeout check until the next message arrives.
     */
    private void clearBuffer(int index) {
        messageBatchList.get(index).getItems().clear();
        messageBatchList.get(index).setSize(0);
        messageBatchList.get(index).setLength(0);
        messageBatchList.get(index).setReinitTime(0);
    }

    private String getAllMessages(int index) {
        ObjectMapper mapper = new ObjectMapper();
        String batch = null;
        try {
            // Serializes the whole BatchBuffer with Jackson. It returns null on failure, and the
            // caller then keeps the buffer's messages for a later run.
            batch = mapper.writeValueAsString(messageBatchList.get(index));
        } catch (IOException e) {
            LOG.error("errMessage={}, errStack={}", e.getMessage(), e);
        }
        return batch;
    }

    private void compressBatch() {
        LOG.trace("msg='In compressBatch method'");
        synchronized (bufferIndex) {
            checkBatchAndUpdateBufferIndex();
            LOG.trace("msg='bufferIndex status after check in Background thread:', {}", bufferIndex);
        }
        Integer index = 0;
        while (!bufferIndex.get(EBatchBufferIndex.READY_FOR_COMPRESSION_BUFFER.getBufferIndex()).isEmpty()) {
            LOG.trace("msg='Buffer available for compression'");
            synchronized (bufferIndex) {
                index = bufferIndex.get(EBatchBufferIndex.READY_FOR_COMPRESSION_BUFFER.getBufferIndex()).get(0);
                LOG.trace("msg='Acquired lock and processing index={}'", index);

                // index is an Integer, so this removes the buffer number by value. An int here
                // would remove by position instead.
                bufferIndex.get(EBatchBufferIndex.READY_FOR_COMPRESSION_BUFFER.getBufferIndex()).remove(index);
            }

            boolean compressed = false;
            try {
                String messages = getAllMessages(index);
                LOG.debug("msg='Buffer being compressed', {}", messages);
                if (messages != null) {
                    byte[] compressedObject = compression.compress(messages);

                    synchronized (compressedBatchList) {
                        // while compressed buffer is full remove the oldest compressed buffer
                        while (!canCompressedBatchBeAddedToBuffer(compressedObject) && !compressedBatchList.isEmpty()) {
                            currentSizeCompressedBuffers -= compressedBatchList.get(0).length;
                            LOG.debug("msg='Compressed batch Size limit reached. Removing the oldest compressed batch. New buffer size={}'", currentSizeCompressedBuffers);
                            compressedBatchList.remove(0);
                        }
                        compressedBatchList.add(compressedObject);
                        currentSizeCompressedBuffers += compressedObject.length;
                    }
                    compressed = true;
                }
            } catch (IOException | RuntimeException e) {
                LOG.error("msg='Compression failed', errMessage={}, errStack={}", e.getMessage(), e);
            }
            // The buffer is made active again. When serialization or compression failed it keeps
            // its messages, so a later run compresses it again.
            synchronized (bufferIndex) {
                if (compressed) {
                    clearBuffer(index);
                    LOG.trace("msg='Buffer with index {} cleared of all messages'", index);
                }
                bufferIndex.get(EBatchBufferIndex.ACTIVE_BUFFER.getBufferIndex()).add(index);
                LOG.trace("msg='bufferIndex status after updates in Background thread:', {}", bufferIndex);
                bufferIndex.notifyAll();
                LOG.trace("msg='Main thread notified'");
            }
        }
    }

    /**
     * Stores a compressed batch at the front of the compressed batch list, unless the size limit is reached.
     *
     * @param compressedBatch the compressed batch to store
     */
    @Override
    public void addCompressedBatchMessage(byte[] compressedBatch) {
        if (compressedBatch == null || compressedBatch.length == 0) {
            return;
        }

        LOG.trace("msg='Compressed batch size before handling compressed batch={}'", compressedBatchList.size());
        synchronized (compressedBatchList) {
            if (! canCompressedBatchBeAddedToBuffer(compressedBatch)) {
                LOG.debug("msg='Message dropped due to size limitation'");
                return;
            }
            // A batch handed back is put at the front, so getCompressedMessages returns it next.
            // If it does not fit, it is dropped rather than evicting anything.
            compressedBatchList.add(0, compressedBatch);
            currentSizeCompressedBuffers += compressedBatch.length;
            LOG.debug("msg='Message successfully added to group'");
            LOG.trace("msg='Compressed batch length after handling compressed batch={}, currentSizeCompressedBuffers size={}'", compressedBatchList.size(), currentSizeCompressedBuffers);
        }
    }

    /**
     * Closes the batch store.
     */
    @Override
    public void closeBatchStore() {
        LOG.info("msg='Closing Batch Store'");
        // Stops further scheduled runs; a compression already running is allowed to finish.
        scheduledExecutorService.shutdown();
    }

    private boolean canCompressedBatchBeAddedToBuffer(byte[] compressedBatch) {
        LOG.trace("currentSizeCompressedBuffers={}, compressedBatch.length={}", currentSizeCompressedBuffers, compressedBatch.length);
        // total compressed store is limited to 10 MiB
        if (currentSizeCompressedBuffers + compressedBatch.length > ConstantUtils.MAX_SIZE_COMPRESSED_OBJECTS_BUFFER_IN_BYTES) {
            return false;
        }

        return true;
    }

}
