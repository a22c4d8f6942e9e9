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
 * Double-buffered store. Two message buffers move between active (accepting adds) and ready
 * (waiting for compression). One background thread compresses ready buffers into a size-bounded
 * FIFO. bufferIndex is the lock and wait/notify monitor for buffer state. compressedBatchList
 * guards the compressed queue and its byte counter.
 */
public class BatchToMemory implements IBatchStore {

    private final static Logger LOG = LoggerFactory.getLogger(BatchToMemory.class);

    private static final int NUMBER_OF_BUFFERS = 2;
    /**
     * 10485760 = 10 * 1048576 bytes. This is the limit on the total bytes of all queued compressed
     * batches.
     */
    private static final long DEFAULT_MAX_SIZE_COMPRESSION_STORE_IN_BYTES = 10485760L;

    private List<BatchBuffer> messageBatchList;
    //Index 0 - all the indices of the active buffers
    //Index 1 - all the indices of the buffers ready for compression
    private List<List<Integer>> bufferIndex;

    private Map<ETypesOfPolicies, IBatchPolicy> policies;
    private ICompressionUtils compression = null;
    private ScheduledExecutorService scheduledExecutorService;
    private ScheduledFuture<?> scheduledFuture;

    private List<byte[]> compressedBatchList;
    private long currentSizeCompressedBuffers = 0;

    public BatchToMemory(Map<ETypesOfPolicies, IBatchPolicy> policies, ICompressionUtils compression) throws IoTBatchingException {

        messageBatchList = new ArrayList<>();
        for(int i=0; i<NUMBER_OF_BUFFERS; i++) {
            messageBatchList.add(new BatchBuffer());
        }

        compressedBatchList = new ArrayList<>();

        bufferIndex = new ArrayList<>();
        List<Integer> ready = new ArrayList<>();
        List<Integer> active = new ArrayList<>();

        // Both buffers start active. Adds always go to the first active index, so the second
        // buffer only fills once the first has moved to ready.
        active.add(0);
        active.add(1);
        bufferIndex.add(active);
        bufferIndex.add(ready);

        this.policies = policies;
        this.compression = compression;

        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        //starting the thread only once and then running it continuously after every 1 second
        // Runs start at once and repeat every 1000 ms on a single thread, so runs of compressBatch
        // never overlap. If a run throws, no later runs happen.
        scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(this::compressBatch, 0,
                ConstantUtils.COMPRESS_BATCH_FREQUENCY_IN_MS, TimeUnit.MILLISECONDS);
        LOG.info("msg='Compression Thread is started'");
    }

    /**
     * This method checks the active buffers whether they
     * are ready to be processed by the background compression thread.
     * If they are ready then it will update the active and ready indices
     */
    protected void checkBatchAndUpdateBufferIndex() {
        // The caller must hold the bufferIndex lock; both callers do.
        List<Integer> readyBatches = isBatchReady();

        LOG.trace("msg='Buffers ready for compression are {}'", readyBatches);
        for(Integer index: readyBatches) {
            // index is an Integer, so remove(Object) removes by value, not by position. The
            // contains check keeps an already-ready buffer from being listed twice.
            bufferIndex.get(EBatchBufferIndex.ACTIVE_BUFFER.getBufferIndex()).remove(index);
            if(!bufferIndex.get(EBatchBufferIndex.READY_FOR_COMPRESSION_BUFFER.getBufferIndex()).contains(index)) {
                bufferIndex.get(EBatchBufferIndex.READY_FOR_COMPRESSION_BUFFER.getBufferIndex()).add(index);
            }
        }
    }

    /**
     *
     * @return returns a list of index of buffers which are ready for compression
     */
    protected List<Integer> isBatchReady() {
        // Only active buffers are scanned. Meeting any one policy is enough.
        List<Integer> readyBatches = new ArrayList<>();
        for(int index = 0; index < messageBatchList.size(); index++) {
            // Only active buffers: a ready one is listed already, and one being compressed is in
            // neither list until it is cleared.
            if (!bufferIndex.get(EBatchBufferIndex.ACTIVE_BUFFER.getBufferIndex()).contains(index)) {
                continue;
            }
            BatchBuffer buffer = messageBatchList.get(index);
            if (checkNumberOfMessageInBatchPolicy(buffer) || checkSizeOfBatchPolicy(buffer) || checkTimeoutOfBatchPolicy(buffer)) {
                readyBatches.add(index);
            }
        }
        return readyBatches;
    }

    /**
     * This method check the buffer that is passed whether it already has crossed the Policy of MAX_NUMBER_OF_ELEMENTS
     * @param buffer - the buffer which is to be checked
     * @return true - if buffer length is >= the specified limit
     *         false - buffer length is < the specified limit
     */
    protected boolean checkNumberOfMessageInBatchPolicy(BatchBuffer buffer) {
        // A policy that is not configured never makes a buffer ready.
        if(!policies.containsKey(ETypesOfPolicies.MAX_NUMBER_OF_ELEMENTS)) {
            return false;
        }
        LOG.trace("bufferLength={}, policyCapacity={}", buffer.getLength(),policies.get(ETypesOfPolicies.MAX_NUMBER_OF_ELEMENTS).getCapacity());
        // Length is the message count. With capacity 10, the buffer becomes ready on the 10th
        // message.
        if(buffer.getLength() >= policies.get(ETypesOfPolicies.MAX_NUMBER_OF_ELEMENTS).getCapacity()) {
            LOG.debug("msg='Batch satisfied Number of Messages in a Batch Policy'");
            return true;
        }
        return false;
    }

    /**
     * This method check the buffer that is passed whether it already has crossed the Policy of MAX_SIZE
     * @param buffer - the buffer which is to be checked
     * @return true - if buffer size is >= the specified limit
     *         false - buffer size is < the specified limit
     */
    protected boolean checkSizeOfBatchPolicy(BatchBuffer buffer) {
        if(!policies.containsKey(ETypesOfPolicies.MAX_SIZE)) {
            return false;
        }
        LOG.trace("bufferSize={}, policyCapacity={}", buffer.getSize(),policies.get(ETypesOfPolicies.MAX_SIZE).getCapacity());
        if(buffer.getSize() >= policies.get(ETypesOfPolicies.MAX_SIZE).getCapacity()) {
            LOG.debug("msg='Batch satisfied Max Size Of Batch Policy'");
            return true;
        }
        return false;
    }

    /**
     * This method check the buffer that is passed whether it already has crossed the Policy of MAX_TIMEOUT
     * @param buffer - the buffer which is to be checked
     * @return true - if buffer Timeout is >= the specified limit
     *         false - buffer Timeout is < the specified limit
     */
    protected boolean checkTimeoutOfBatchPolicy(BatchBuffer buffer) {
        if(!policies.containsKey(ETypesOfPolicies.MAX_TIMEOUT)) {
            return false;
        }
        //The buffer has not yet been added with any message
        if(buffer.getReInitTime() == 0) {
            return false;
        }
        LOG.trace("bufferTimeout={}, policyCapacity={}", buffer.getReInitTime(),policies.get(ETypesOfPolicies.MAX_TIMEOUT).getCapacity());
        // Capacity is in seconds, so it is multiplied by 1000 to get ms. The timeout is counted
        // from the first message. Example: first message at 1000000 ms with capacity 30 makes the
        // buffer ready at 1030000 ms or later. Between adds, this is only checked by the
        // once-per-second background run.
        if(buffer.getReInitTime() + policies.get(ETypesOfPolicies.MAX_TIMEOUT).getCapacity() * ConstantUtils.MS_TO_SEC_CONVERSION <= System.currentTimeMillis()) {
            LOG.debug("msg='Batch satisfied Timeout of a Batch Policy'");
            return true;
        }
        return false;
    }

    /**
     * This method will give the current status of the buffers loading/deloading in information
     * @return the complete batching status
     */
    @Override
    public String getBatchStatus() {
        StringBuilder sb = new StringBuilder();
        sb.append("Policies:\n");
        for(Map.Entry<ETypesOfPolicies, IBatchPolicy> policy: policies.entrySet()) {
            sb.append(policy.getKey());
            sb.append(":");
            sb.append(policy.getValue().getCapacity());
            sb.append("\t");
        }
        sb.append("\nBuffer Status:\n");
        int i=0;
        for(BatchBuffer buffer: messageBatchList) {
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
            // The same byte count is added to the buffer size, so it must match what
            // checkSizeOfBatchPolicy compares.
            int messageSize = message.getBytes().length;
            /*
              A single message larger than the size policy limit can never fit in a batch,
              so it is rejected.
            */
            if(policies.containsKey(ETypesOfPolicies.MAX_SIZE) && messageSize > policies.get(ETypesOfPolicies.MAX_SIZE).getCapacity()) {
                throw new IoTBatchingException(IoTBatchingErrorCode.MSG_EXCEEDING_POLICY_PARAMS, "The message recieved exceeds the size policy max limit:"
                        , "Max Size Policy:", policies.get(ETypesOfPolicies.MAX_SIZE).getCapacity()," Message size:",messageSize);
            }
            synchronized (bufferIndex) {
                List<Integer> activeIndex = bufferIndex.get(EBatchBufferIndex.ACTIVE_BUFFER.getBufferIndex());
                // Blocks the caller while both buffers wait for compression. The notifyAll in
                // compressBatch wakes it. The loop re-checks after every wake-up.
                while (activeIndex.isEmpty()) {
                    LOG.info("msg='Empty Active Buffer. Waiting'");
                    bufferIndex.wait();
                }
                //setting the ready time only once, after the first entry to the buffer
                if(messageBatchList.get(activeIndex.get(0)).getReInitTime() == 0) {
                    messageBatchList.get(activeIndex.get(0)).setReinitTime(System.currentTimeMillis());
                }
                messageBatchList.get(activeIndex.get(0)).addItems(message);
                messageBatchList.get(activeIndex.get(0)).incrementLength(1);
                messageBatchList.get(activeIndex.get(0)).incrementSize(messageSize);
                LOG.trace("msg='Message added to buffer {}'", activeIndex.get(0));

                LOG.trace("msg='Checking if batches are ready and updating the ready buffer index - Main thread'");
                // Checked after each add, so a buffer that reaches its count or size limit is
                // handed off without waiting for the next background run.
                checkBatchAndUpdateBufferIndex();
                LOG.trace("msg='bufferIndex status after check in Main thread:', {}",bufferIndex);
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

    @Override
    public void clearCompressedBatchStore() {
        synchronized (compressedBatchList) {
            compressedBatchList.clear();
            currentSizeCompressedBuffers = 0L;
        }
    }

    @Override
    public byte[] getCompressedMessages() {
        LOG.trace("msg='Getting compressed batch'");
        byte[] batch = null;
        // The oldest batch is returned first. Returns null when nothing is queued.
        if (compressedBatchList != null && !compressedBatchList.isEmpty()) {
            LOG.trace("msg='compressedBatchList length before sending {}'", compressedBatchList.size());
            synchronized (compressedBatchList) {
                if (compressedBatchList.isEmpty()) {
                    return null; // emptied since the check above
                }
                batch = compressedBatchList.get(0);
                compressedBatchList.remove(0);
                // Keeps the byte counter in step with the list.
                currentSizeCompressedBuffers -= batch.length;
            }
            LOG.trace("msg='compressedBatchList length after sending {}'", compressedBatchList.size());
            LOG.info("msg='Compressed batch being sent'");
            return batch;
        }
        return null;
    }

    //this method has to be called only within a synchronized
    private void clearBuffer(int index) {
        messageBatchList.get(index).getItems().clear();
        messageBatchList.get(index).setSize(0);
        messageBatchList.get(index).setLength(0);
        messageBatchList.get(index).setReinitTime(0L);
    }

    /**
     * Returns null if serialisation fails. compressBatch then keeps the buffer's messages and
     * tries again on a later run.
     */
    private String getAllMessages(int index) {
        ObjectMapper mapper = new ObjectMapper();
        String batch = null;
        try {
            batch = mapper.writeValueAsString(messageBatchList.get(index));
        } catch (IOException e) {
            LOG.error("errMessage={}, errStack={}", e.getMessage(), e);
        }
        return batch;
    }

    /**
     * The background thread will wake up every 1 second to find if there are
     * buffers available for compression. If yes then it obtains a lock
     * and takes it for compression
     */
    private void compressBatch() {
        LOG.trace("msg='In compressBatch method'");

        synchronized (bufferIndex) {
            checkBatchAndUpdateBufferIndex();
            LOG.trace("msg='bufferIndex status after check in Background thread:', {}",bufferIndex);
        }

        Integer index = 0;
        while (!bufferIndex.get(EBatchBufferIndex.READY_FOR_COMPRESSION_BUFFER.getBufferIndex()).isEmpty()) {
            LOG.trace("msg='Buffer available for compression'");
            synchronized (bufferIndex) {
                // The index is taken off the ready list under the lock, so this thread alone owns
                // that buffer during compression.
                index = bufferIndex.get(EBatchBufferIndex.READY_FOR_COMPRESSION_BUFFER.getBufferIndex()).get(0);
                LOG.trace("msg='Acquired lock and processing index={}'", index);
                bufferIndex.get(EBatchBufferIndex.READY_FOR_COMPRESSION_BUFFER.getBufferIndex()).remove(index);
            }

            // Compression runs outside the bufferIndex lock, so adds to the other buffer are not
            // blocked.
            boolean compressed = false;
            try {
                String messages = getAllMessages(index);
                LOG.debug("msg='Buffer being compressed', {}", messages);
                if (messages != null) {
                    byte[] compressedObject = compression.compress(messages);
                    synchronized (compressedBatchList) {
                        //Dropping the first compressed batch till the buffer holds enough space for the next batch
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
                // The buffer keeps its messages and is made active below, so a later run
                // compresses it again.
                LOG.error("msg='Compression failed', errMessage={}, errStack={}", e.getMessage(), e);
            }
            // The buffer goes back to active only after it is cleared, or still full when its
            // compression failed. notifyAll then wakes adders waiting in addMessageToStore.
            synchronized (bufferIndex) {
                if (compressed) {
                    clearBuffer(index);
                    LOG.trace("msg='Buffer with index {} cleared of all messages'",index);
                }
                bufferIndex.get(EBatchBufferIndex.ACTIVE_BUFFER.getBufferIndex()).add(index);
                LOG.trace("msg='bufferIndex status after updates in Background thread:', {}",bufferIndex);
                bufferIndex.notifyAll();
                LOG.trace("msg='Main thread notified'");
            }
        }
    }

    @Override
    public void addCompressedBatchMessage(byte[] compressedBatch) {
        // Null and empty batches are ignored.
        if (compressedBatch == null || compressedBatch.length == 0) {
            return;
        }
        LOG.trace("msg='Compressed batch size before handling compressed batch={}'", compressedBatchList.size());
        synchronized(compressedBatchList) {
            // An unsent batch is dropped if it does not fit. Unlike new batches, it never evicts
            // older ones.
            if(!canCompressedBatchBeAddedToBuffer(compressedBatch)) {
                LOG.debug("msg='Message dropped due to size limitation'");
                return;
            }
            // Inserted at the head, so it is the next batch returned.
            compressedBatchList.add(0, compressedBatch);
            currentSizeCompressedBuffers += compressedBatch.length;
            LOG.debug("msg='Message successfully added to group'");
            LOG.trace("msg='Compressed batch length after handling compressed batch={}, currentSizeCompressedBuffers size={}'", compressedBatchList.size(), currentSizeCompressedBuffers);
        }
    }

    @Override
    public void closeBatchStore() {
        LOG.info("msg='Closing Batch Store'");
        // No further compression runs start. Messages still in the buffers are not compressed.
        scheduledExecutorService.shutdown();
    }

    /**
     * Example: with 10485000 bytes queued, an 800-byte batch gives 10485800, which is over
     * 10485760, so this returns false.
     */
    private boolean canCompressedBatchBeAddedToBuffer(byte[] compressedBatch) {
        LOG.trace("currentSizeCompressedBuffers={}, compressedBatch.length={}", currentSizeCompressedBuffers, compressedBatch.length);
        if (currentSizeCompressedBuffers + compressedBatch.length > DEFAULT_MAX_SIZE_COMPRESSION_STORE_IN_BYTES) {
            return false;
        }
        return true;
    }
}
