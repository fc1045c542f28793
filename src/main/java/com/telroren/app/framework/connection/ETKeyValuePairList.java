/*
 * Ordered list of request parameters with key lookups that ignore case and return the first match.
 * toJSONString flattens the list into a JSON object whose values are all strings, and nested lists
 * become strings of JSON.
 */
package com.telroren.app.framework.connection;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

@SuppressWarnings("serial")
public class ETKeyValuePairList extends ArrayList<ETKeyValuePair> {

	/**
	 * Appends without checking for duplicates, so get and remove only ever reach the first pair
	 * with a given key.
	 */
	public void add(String key, Object value) {
		this.add(new ETKeyValuePair(key, value));
	}
	
	public void add(String key, Object value, int index) {
		this.add(index, new ETKeyValuePair(key, value));
	}

	/**
	 * Removes only the first pair whose key matches, ignoring case; it does nothing if no key
	 * matches.
	 */
	public void remove(String key) {
		ETKeyValuePair pair = this.get(key);
		if (pair != null) {
			this.remove(pair);
		}
	}

	public Boolean contains(String key) {
		for (ETKeyValuePair pair : this) {
			if (pair.key.equalsIgnoreCase(key)) {
				return true;
			}
		}
		return false;
	}

	public ETKeyValuePair get(String key) {
		for (ETKeyValuePair pair : this) {
			if (pair.key.equalsIgnoreCase(key)) {
				return pair;
			}
		}
		return null;
	}
	
	public String toJSONString() {
		// LinkedHashMap keeps the list order; a later duplicate key replaces the earlier value but
		// keeps the first position.
		LinkedHashMap<String, String> dicKeyAndValue = new LinkedHashMap<String, String>();
		for (ETKeyValuePair item : this) {
			// Exact class checks, so subclasses of these types fall to the last branch; a null
			// value throws here.
			if(item.value.getClass()==String.class)
				dicKeyAndValue.put(item.key, (String) item.value);
			else if(item.value.getClass()==Integer.class)
				dicKeyAndValue.put(item.key, String.valueOf((Integer)item.value));
			else if(item.value.getClass()==Boolean.class)
				dicKeyAndValue.put(item.key, String.valueOf((Boolean)item.value));
			else if(item.value.getClass()==ETKeyValuePairList.class){
				// Nested lists are serialized as a JSON string value
				dicKeyAndValue.put(item.key, ((ETKeyValuePairList)item.value).toJSONString());
			}else
				dicKeyAndValue.put(item.key, String.valueOf(item.value.getClass()));
		}
		return new JSONObject(dicKeyAndValue).toString();
	}
}
