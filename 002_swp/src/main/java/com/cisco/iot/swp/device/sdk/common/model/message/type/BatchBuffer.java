package com.cisco.iot.swp.device.sdk.common.model.message.type;

import java.util.ArrayList;
import java.util.List;

/**
 * One buffer of a batch store: the messages, their count (length) and byte size, and the time
 * the first message arrived (0 while empty). Serialised as a whole when the batch is compressed.
 * The store guards it with its own lock.
 */
public class BatchBuffer {

	private List<String> items = new ArrayList<>();
	private int length;
	private int size;
	private long reInitTime;

	public List<String> getItems() {
		return items;
	}

	public void addItems(String item) {
		items.add(item);
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void incrementLength(int by) {
		length += by;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void incrementSize(int by) {
		size += by;
	}

	public long getReInitTime() {
		return reInitTime;
	}

	public void setReinitTime(long reInitTime) {
		this.reInitTime = reInitTime;
	}
}
