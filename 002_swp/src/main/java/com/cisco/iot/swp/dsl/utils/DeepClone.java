package com.cisco.iot.swp.dsl.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;

/**
 * Copies a state tree: every map and list is copied, so later changes to the original do not
 * show in the copy. Leaves (Value, String, numbers) are immutable and shared.
 */
public class DeepClone {

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <T> T deepClone(T object) {
        if (object instanceof Map) {
            Map copy = new LinkedHashMap();
            ((Map<Object, Object>) object).forEach((k, v) -> copy.put(k, deepClone(v)));
            return (T) copy;
        }
        if (object instanceof List) {
            List copy = object instanceof JSONArray ? new JSONArray() : new ArrayList();
            ((List<Object>) object).forEach(v -> copy.add(deepClone(v)));
            return (T) copy;
        }
        return object;
    }
}
