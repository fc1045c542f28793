/*
 * Reads keys from a JSONObject without throwing. Each getter returns the caller's default when the
 * object is null, the key is absent, or the value cannot be read as the requested type, in which
 * case the stack trace is printed. remove builds a new JSONArray with one index left out.
 */
package com.telroren.app.framework.connection;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {
	public static Object get(JSONObject obj, String key, Object defaultValue) {
		if (obj != null && obj.has(key)) {
			try {
				// An explicit JSON null is present for has(), so it comes back as JSONObject.NULL
				// rather than the default.
				return obj.get(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return defaultValue;
	}
	public static String getString(JSONObject obj, String key, String defaultValue) {
		if (obj != null && obj.has(key)) {
			try {
				return obj.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return defaultValue;
	}
	public static int getInt(JSONObject obj, String key, int defaultValue) {
		if (obj != null && obj.has(key)) {
			try {
				// A value that cannot be read as an int, such as "abc", makes getInt throw, and
				// the default is returned.
				return obj.getInt(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return defaultValue;
	}
	
	public static boolean getBoolean(JSONObject obj, String key, boolean defaultValue) {
		if (obj != null && obj.has(key)) {
			try {
				return obj.getBoolean(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return defaultValue;
	}
	
	public static JSONObject getJSONObject(JSONObject obj, String key, JSONObject defaultValue) {
		if (obj != null && obj.has(key)) {

			try {
				return obj.getJSONObject(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return defaultValue;
	}
 
	public static JSONArray getJSONArray(JSONObject obj, String key,
			JSONArray defaultValue) {
		if (obj != null && obj.has(key)) {

			try {
				return obj.getJSONArray(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return defaultValue;
	}
	
	public static boolean has(JSONObject obj, String key) {
		if (obj != null && obj.has(key)) {

			return true;

		}
		return false;
	}
	
	/**
	 * The argument is not changed, so callers must use the returned array. For [a,b,c] with index
	 * 1 the result is [a,c], logging 3 then 2. An index out of range throws
	 * IndexOutOfBoundsException from ArrayList.remove.
	 */
	public static JSONArray remove(JSONArray jArray, int index){

		Log.d("JSONHelper", "Before remove(): "+jArray.length());

		ArrayList<Object> aArray = changeToArrayList(jArray);
		aArray.remove(index);
		jArray = new JSONArray(aArray);

		Log.d("JSONHelper", "After remove(): "+jArray.length());

		return jArray;
	}

	/**
	 * If a JSONException stops the copy, only the elements read before it are kept.
	 */
	private static ArrayList<Object> changeToArrayList(JSONArray jArray){

		ArrayList<Object> aList = new ArrayList<Object>() ;
		try {

			for (int i=0; i<jArray.length(); i++) {
				aList.add(jArray.get(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return aList;

	}   
}
