/*
 * Stores values under case-insensitive keys and reads them back as typed values, falling back to
 * caller-supplied defaults. Keys are lowercased on both write and read, so "Name" and "NAME" share
 * one entry. Static helpers turn a JSONObject into a string map and reorder a string map by key.
 */
package com.telroren.app.framework.other;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BuildInType {

	private Map mBuildInTypeData = new HashMap();

	protected BuildInType() {

	}

	/**
	 * Key must be non-null, since it is lowercased; a repeated key overwrites the earlier value.
	 */
	public void addType(String key, Object value) {
		mBuildInTypeData.put(key.toLowerCase(), value);
	}

	public Boolean hasValue(String key) {
		return mBuildInTypeData.containsKey(key.toLowerCase());
	}

	private Object getValue(String key) {
		return mBuildInTypeData.get(key.toLowerCase());
	}

	public String getStringValue(String key, String defaultValue) {
		if (this.hasValue(key)) {
			Object value = this.getValue(key);
			if (value instanceof String) {
				return (String) value;
			}
		}

		return defaultValue;
	}

	public Map getMapValue(String key, Map defaultValue) {
		String lowerKey = key.toLowerCase();
		if (this.hasValue(lowerKey)) {
			Object value = this.getValue(lowerKey);
			if (value instanceof Map) {
				return (Map) value;
			}
		}

		return defaultValue;
	}

	/**
	 * Parses the value's text form, so the String "42" and the Integer 42 both return 42; a
	 * missing key, a null value (text "null") or text such as "4.5" yields defaultValue.
	 */
	public Integer getIntegerValue(String key, Integer defaultValue) {
		try {
			if (this.hasValue(key)) {
				return Integer.parseInt(String.valueOf(this.getValue(key)));
			}
		} catch (Exception ex) {

		}
		return defaultValue;
	}

	/**
	 * Returns "" when mainKey holds no Map or subKey is absent; a non-String sub-value throws
	 * ClassCastException from the cast.
	 */
	public String getStringValueByKeyWithType(String mainKey, String subKey) {
		Map mapValue = this.getMapValue(mainKey, null);
		if (mapValue != null) {
			String value = (String) mapValue.get(subKey);
			if (value != null) {
				return value;
			}
		}

		return "";

	}

	/**
	 * For keys {"10", "b", "2", "A"} the result iterates "2", "10", "A", "b"; a key beyond int
	 * range such as "99999999999" fails parseInt and sorts among the text keys.
	 */
	public static LinkedHashMap<String, String> SortingMap(Map<String, String> map) {

		List<String> mapKeys = new ArrayList<>(map.keySet());
		// Numeric keys compare as numbers, so "2" sorts before "10"; numeric keys come before all
		// other keys, which compare as case-insensitive text.
		Collections.sort(mapKeys, new Comparator<String>() {
			@Override
			public int compare(String key1, String key2) {
				try {
					return Integer.valueOf(Integer.parseInt(key1)).compareTo(
							Integer.parseInt(key2));
				} catch (NumberFormatException e) {
					boolean num1 = isIntegerKey(key1);
					if (num1 != isIntegerKey(key2)) {
						return num1 ? -1 : 1;
					}
					return key1.compareToIgnoreCase(key2);
				}
			}
		});

		LinkedHashMap<String, String> sortedMap = new LinkedHashMap<>();

		for (String key : mapKeys) {
			sortedMap.put(key, map.get(key));
		}

		return sortedMap;
	}


	private static boolean isIntegerKey(String key) {
		try {
			Integer.parseInt(key);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Each value becomes its String.valueOf text, so nested objects and arrays become JSON text
	 * and JSONObject.NULL becomes "null"; a key whose read fails is logged and skipped.
	 */
	public static Map<String, String> JObjToMap(JSONObject jObj) {
		Map<String, String> map = new HashMap<String, String>();
		Iterator<?> keys = jObj.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			try {
				map.put(key, String.valueOf(jObj.get(key)));
			} catch (Exception e) {
				Log.e("AppBuildInType", "Error: Cannot add key:" + key);
			}
		}

		return map;

	}

}
