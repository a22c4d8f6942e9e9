/*
 * Contract for the message data store: path-based reads and writes of Value objects and raw
 * objects, a deep merge, JSON output and top-level key checks.
 */
package com.cisco.iot.swp.dsl.state;

import com.cisco.iot.swp.dsl.utils.Value;

import java.util.LinkedHashMap;

public interface IValuesContainer {

	Value getValue(String key);
	Value putValue(String key, Value value);
	LinkedHashMap putObject(String key, Object obj);
	boolean isPresent(String key);
	void removeValue(String key);
	LinkedHashMap getEntrySet();
	String getJson(String key);
	void merge(LinkedHashMap add);
	void print(String msg);
	void copy(IValuesContainer originalData);
	void clear();
}
