package com.telroren.app.framework.connection;

/**
 * One key and its value in an ETKeyValuePairList; the value may be text, a number, a File or a
 * Bitmap.
 */
public class ETKeyValuePair {

	public String key;
	public Object value;

	public ETKeyValuePair(String key, Object value) {
		this.key = key;
		this.value = value;
	}
}
