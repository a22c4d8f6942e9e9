/*
 * Maps arbitrary keys to long values by wrapping a HashMap, with lookups that can return a
 * default.
 */
package com.cisco.iot.swp.dsl.state;

import java.util.HashMap;
import java.util.Map;

public  class DataObjects implements IObjectsContainer {
	Map<Object, Long> dataObjects = new HashMap<Object, Long>();
	
    @Override
	public long getDataCondition(Object key) {
		return dataObjects.get(key);
	}
	
    @Override
	public long getOrDefault(Object key, long defaultValue) {
		return dataObjects.getOrDefault(key, defaultValue);
	}
	
    @Override
	public void putDataCondition(Object key, long valueInst) {
		dataObjects.put(key, valueInst);
		return;
	}
	
    @Override
	public boolean isPresent(Object key) {
		return dataObjects.containsKey(key);
	}
	
    @Override
	public void remove(Object key) {
		dataObjects.remove(key);
	}
	
    @Override
	public void clear() {
		dataObjects.clear();
	}
}
