/*
 * Contract for a store that maps arbitrary keys to long values, with optional defaults.
 */
package com.cisco.iot.swp.dsl.state;

public interface IObjectsContainer {
	long getDataCondition(Object key);
	long getOrDefault(Object key, long defaultValue);
	void putDataCondition(Object key, long valueInst );
	boolean isPresent(Object key );
	void remove(Object key);
	void clear();
}
