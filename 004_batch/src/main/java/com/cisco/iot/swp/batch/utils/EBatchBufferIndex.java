package com.cisco.iot.swp.batch.utils;

/**
 * The Enum EBatchBufferIndex.
 */
public enum EBatchBufferIndex {
	
	/** The active buffer. */
	ACTIVE_BUFFER(0),
	
	/** The ready for compression buffer. */
	READY_FOR_COMPRESSION_BUFFER(1);
	
	/** The buffer index. */
	private int bufferIndex;

	/**
	 * Instantiates a new e batch buffer index.
	 *
	 * @param index the index of the buffer
	 */
	private EBatchBufferIndex(int index) {
		
		// The indices are 0 and 1, one for each of the NUMBER_OF_MSG_BUFFERS = 2 buffers.
		this.bufferIndex = index;
	}

	/**
	 * Gets the buffer index.
	 *
	 * @return the buffer index
	 */
	public int getBufferIndex() {
		return bufferIndex;
	}

}
