/*
 * Holds a message as a tree of nested LinkedHashMaps and reads and writes it with JsonPath
 * expressions. getValue reads a path and turns the result into a Value, unwrapping single-element
 * arrays. putValue and putObject go through putWithAdd, which works out which map should receive
 * the key's last segment and builds missing maps with walkLinkedHashMap. It then stores the value,
 * or deep-merges it with addToLinkedHashMap and superMerge. getJson turns a read result into JSON
 * text through Gson. isPresent and removeValue act only on top-level keys.
 */
package com.cisco.iot.swp.dsl.state;

import com.cisco.iot.swp.dsl.utils.Value;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public  class DataValues implements  IValuesContainer {
    /**
     * A raw map that keeps insertion order; its values are Value objects, nested LinkedHashMaps or
     * JSONArrays.
     */
    private LinkedHashMap messageData;
    static Logger log = LoggerFactory.getLogger(DataValues.class);

    public DataValues() {
    	messageData = new LinkedHashMap();
	}
	
	public DataValues(final DataValues origObject)
	{
		// The copy constructor copies the top-level entries only, so the nested maps are shared
		// with the original.
		messageData = new LinkedHashMap(origObject.messageData);
	}
	
	@SuppressWarnings({ "deprecation", "unchecked" })
	@Override
	public Value getValue(String key) {
		// A null key returns the whole tree wrapped in one Value.
		if (key==null){
			return new Value(messageData);	
		}
		try{
			// Any exception from the read, such as a path that does not exist, falls to the catch
			// below and yields null.
			Object obj = JsonPath.read(messageData, key);
			if (obj == null) {
				log.info(MessageFormat.format("ID {0} does not exist in the table",messageData));
				return null;
			}
			if (obj instanceof Value) {
				return (Value)obj;
			}

			// Indefinite paths return arrays: [5] becomes Value(5), and a longer array is wrapped
			// whole. An empty array makes get(0) throw, which ends in the catch and returns null.
			if (obj instanceof  JSONArray) {
				if(((JSONArray)obj).size()>1)
					return new Value(obj);
				else 	
					return new Value(((JSONArray)obj).get(0));
			}
			
			log.info(MessageFormat.format("ID {0} not of type Value! {1}, converting to Value",key,obj));
			// A parsed 7 arrives as an Integer and becomes Value(7L); other types are wrapped as
			// they are.
			if (obj instanceof Integer)
				return new Value(new Long((Integer)obj));
			return new Value(obj);
		}catch (Exception e){
			// Not found
		}
		return null;
	}

	@SuppressWarnings({ "deprecation", "unchecked" })
	@Override
	public Value putValue(String key, Value valueInst) {
		if (valueInst == null)
			return null;
		// Maps and arrays are stored unwrapped so that later JsonPath reads can walk into them;
		// scalars are stored as the Value object itself.
		if ((valueInst.value instanceof LinkedHashMap) || (valueInst.value instanceof JSONArray))
			putWithAdd(key, valueInst.value);
		else
			putWithAdd(key, valueInst);
		return valueInst;
	}
	@SuppressWarnings({ "deprecation", "rawtypes", "unchecked"})
	public LinkedHashMap putWithAdd(String key,Object value) {
		LinkedHashMap l = null;
		String baseKey = key;
		// The text after the last dot, or the whole key when it has no dot.
		String shortKey = key.substring(baseKey.lastIndexOf(".")+1);
		
		// For an indefinite path such as a filter, the first existing match decides where to
		// store. If nothing matches, the path before the last dot is tried, and if that also finds
		// nothing, null is returned and nothing is stored.
		if (!JsonPath.isPathDefinite(baseKey)) {
			try {
				String prefix = baseKey.substring(0,baseKey.lastIndexOf("."));
				baseKey = pathToVariable(key);
				if (baseKey == "") {
					baseKey = pathToVariable(prefix);
					if (baseKey == "")
						return null;
				} else if (!baseKey.contains(".")) {
					// The match is at the top level, so the value goes beside it there.
					return addToLinkedHashMap(shortKey, messageData, value);
				} else {
					// The value goes beside the match, into the match's parent.
					baseKey = baseKey.substring(0, baseKey.lastIndexOf("."));
				}
				
			} catch (Exception e) {
				// A key with no dot makes substring(0, -1) throw, so it lands here and returns
				// null.
				log.info(MessageFormat.format("Path to {0} does not exist", baseKey));
				return l;
			}
		}
		
		else {
			// Presumably key is of this form: $.abc or of the form abc
			if (key.startsWith("$") || key.contains(".")) {
				// Worked case: "$.a.b.c" becomes "a.b.c" and then "a.b", and c is stored inside
				// a.b. With "$.x", lastIndexOf gives -1, the substring throws, and x goes into the
				// top level.
				if (key.startsWith("$"))
					baseKey = baseKey.substring(2);
				try {
					baseKey = baseKey.substring(0,baseKey.lastIndexOf("."));
				} catch (Exception e) {
					l = addToLinkedHashMap(shortKey, messageData, value);
					return l;
				}
			}
			else {
				l = addToLinkedHashMap(shortKey, messageData, value);
				return l;
			}
			
		}
		// Creates any missing maps along baseKey and returns the deepest one, or the map holding
		// the first scalar met on the way.
		l = (LinkedHashMap) walkLinkedHashMap(baseKey, messageData);
		l = addToLinkedHashMap(shortKey, l, value);
		return l;
	}
	@SuppressWarnings({ "rawtypes", "unchecked"})
	public LinkedHashMap addToLinkedHashMap(String shortKey, LinkedHashMap l, Object value) {
		// walkLinkedHashMap returns null when the first segment is already a scalar, so the value
		// then goes into the top-level map.
		if (l == null)
			l = messageData;
		if (value instanceof LinkedHashMap) {
			if (l.containsKey(shortKey)) {
				merge((LinkedHashMap)l.get(shortKey), (LinkedHashMap)value);
			}
			else
				l.put(shortKey, value);
		}
		else 
			l.put(shortKey, value);
		
		return l;
	}
	@SuppressWarnings({ "rawtypes", "unchecked"})
	public void merge(LinkedHashMap base, LinkedHashMap add) {
		superMerge(base, add);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked"})
	public void merge(LinkedHashMap add) {
		superMerge(messageData, add);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked"})
	public void superMerge(LinkedHashMap base, LinkedHashMap add) {
			Set<String> keys = add.keySet();
			for (String k : keys) {
				if (base.containsKey(k)) {
					if (base.get(k) instanceof LinkedHashMap) {
						if (add.get(k) instanceof LinkedHashMap ) {
							superMerge((LinkedHashMap)base.get(k), (LinkedHashMap)add.get(k));
						}
						else
							base.put(k, add.get(k));
					}
					else {
						base.put(k, add.get(k));
					}
				}
				else 
					base.put(k, add.get(k));
				
			}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object walkLinkedHashMap(String key, LinkedHashMap lhm) {
		// Missing segments get new empty maps, and the walk follows existing maps. At the first
		// scalar it returns the map that holds it: for "a.b", with b a scalar, it returns map a.
		String [] splitKey = key.split("\\.");
		LinkedHashMap l = lhm;
		Object value = null;
		Object prevValue = null;
		for (int i = 0; i < splitKey.length; i++) {
			
			value = lhm.getOrDefault(splitKey[i], null);
			if (value == null) {
				LinkedHashMap hashMap = new LinkedHashMap();
				lhm.put(splitKey[i], hashMap);
				lhm = hashMap;
				value = hashMap;
			}
			else if (value instanceof LinkedHashMap) {
				lhm = (LinkedHashMap)value;
			}
			else {
				return prevValue;
			}
			
			prevValue = value;
		}
		return value;
	}
	
	private String pathToVariable(String id) {
		try {
			// AS_PATH_LIST returns normalized paths such as "$['a']['b']", which the replace calls
			// below turn into "a.b". No match or a failed read gives "".
			Configuration conf = Configuration.builder().options(Option.AS_PATH_LIST).build();
			@SuppressWarnings({"unchecked","rawtypes"})
		    List<String> pathList = JsonPath.using(conf).parse(messageData).read(id);
			if (pathList.size() > 0)
				return pathList.get(0).replace("['", ".").replace("']", "").replace("$.","");
			return "";
		} catch (Exception e) {
			return "";
		}
		
	}
	
	@Override
	public void removeValue(String key) {
		// The key is used as a plain top-level map key, not parsed as a path.
		messageData.remove(key);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes", "deprecation" })
	
	@Override
	public LinkedHashMap putObject(String key, Object obj) {
		
		// Unlike putValue, the object is stored exactly as given, with no unwrapping.
		return putWithAdd(key, obj);
	} 
	
	@Override
	public boolean isPresent(String key) {
		return messageData.containsKey(key);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })

	@Override
	public LinkedHashMap getEntrySet() {
		// Returns the live tree, so changes made by the caller change this container.
		return messageData;
	}

	@Override
	public String getJson(String key) {
		// Unlike getValue, exceptions from the read reach the caller here; for a list result, an
		// empty list gives null and otherwise the first element is serialized.
		Object obj = JsonPath.read(messageData, key);
		if (obj instanceof List) {
			@SuppressWarnings("unchecked")
			List<Object> l = (List<Object>)obj;
			if (l.size() == 0)
				return null;
			Object o = l.get(0);
			return convertToJson(o);
		}
		// A definite path reads the map or value itself.
		return obj == null ? null : convertToJson(obj);

	}
	
	public String convertToJson(Object obj) {
		if (obj instanceof JSONArray) {
			return ((JSONArray)obj).toJSONString();
		}
		else if (obj instanceof Map<?,?>) {
		    // Value entries become JSON primitives, checked in the order double, string, boolean;
		    // for any other kind the adapter returns null.
		    Gson gBase = new GsonBuilder()
		      .registerTypeAdapter(Value.class, (JsonSerializer<Value>) (src, type, context) -> {
		        if (src.isDouble()) {
		          return new JsonPrimitive(src.asDouble());
		        } else if (src.isString()) {
		          return new JsonPrimitive(src.asString());
		        } else if (src.isBoolean()) {
		          return new JsonPrimitive(src.asBoolean());
		        } else {
		          return null;
		        }
		      })
		      .serializeNulls()
		      .create();
		    return gBase.toJson(obj, Map.class); 
		    
		}
		// Scalars and Value objects outside a map fall back to their own toString.
		return obj.toString();
	}
	
	@Override
	public void clear() {
		messageData.clear();
	}
	@Override
	public void copy(IValuesContainer originalData) {
	}
	@Override
	public void print(String msg) {
		// Logs the whole tree at trace level.
		log.trace("msg={}", messageData);
	}
}
