/*
 * Holds MQTT QoS levels 0 to 2 and default client connection and persistence settings.
 */
package com.cisco.iot.swp.edge.mqtt.utils;

public class BaseConstants {
	
	public static final int ATMOST_ONCE_QOS = 0;
	public static final int ATLEAST_ONCE_QOS = 1;
	public static final int EXACTLY_ONCE_QOS = 2;
	
	/**
	 * These defaults are not final, so any code can change them at runtime.
	 */
	public static int MQTT_CONNECT_RETRIES = 1;
	public static int MQTT_KEEP_ALIVE_TIMEOUT_SECS = 120;
	public static int MQTT_CONNECT_RETRY_FOREVER = -1;
	public static int MQTT_CONNECT_RETRY_INTERVAL_IN_SECS = 10;
	public static String MQTT_MEMORY_BASED_PERSISTENCE_ID = "memory";
	public static String MQTT_FILE_BASED_PERSISTENCE_ID = "file";

	
}
