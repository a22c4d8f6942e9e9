package com.cisco.iot.swp.batch.utils;

import java.util.concurrent.TimeUnit;

/**
 * The Class ConstantUtils.
 */
public class ConstantUtils {

	/**
	 * Instantiates a new constant utils to ensure noone has an instance of it
	 */
	private ConstantUtils() {
	}

	/** The Constant NUMBER_OF_MSG_BUFFERS. */
	public static final int NUMBER_OF_MSG_BUFFERS = 2;

	/** The maximum size of buffer to store all compressed messages before batch is sent to DS Manager */
	public static final int MAX_SIZE_COMPRESSED_OBJECTS_BUFFER_IN_BYTES = 10*1024*1024;

	/** The compress batch frequency in ms. */
	public static final int COMPRESS_BATCH_FREQUENCY_IN_MS = 1000;

	/** The default batching policy size in bytes equals to 1MB. */
	public static final int DEFAULT_BATCHING_POLICY_SIZE_IN_BYTES = 1024 * 1024;

	/** time conversion constant from ms to seconds */
	public static final int MS_TO_SEC_CONVERSION = 1000;

	/** The label for devices to load batching policy */
	public static final String LABEL = "";

	/** The interval at which the special message is sent. */
	public static final int SPECIAL_MESSAGE_INTERVAL = 30;
	/** time units for special message interval above */
	public static final TimeUnit SPECIAL_MESSAGE_INTERVAL_UNIT = TimeUnit.SECONDS;

	/** The first device to iterate through all devices registered with a current command DS Manager at startup. */
	public static final String FIRST_DEVICE = "1";

	/** Recognition if message redelivered */
	public static final String COMMAND_REDELIVERY = "command";
}
