/*
 * Builds ETUrlConnection requests for relative URLs and either starts them on a worker thread or
 * hands them to TokenHelper, which checks the token before sending. As a Handler, it gets the
 * finished connection back from ConnectionThread and calls didMessageFinished on it on the
 * handler's own thread. The listener callbacks are empty here, so subclasses override them to
 * route results by the request code stored in connectionType. BaseUrlString is static, so every
 * instance shares it.
 */
package com.telroren.app.framework.connection;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.telroren.app.framework.connection.authorization.TokenHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ConnectionBase extends Handler implements ETConnection.ETConnectionListener{

	/**
	 * Prefixed to every relative url when a connection is built, so it must be set before the
	 * first request.
	 */
	public static String BaseUrlString = "";
	public static interface ConnectionBaseDelegate {
		 public Context getObjectContext();
	}
	public boolean isRequestingMainData;
	public ConnectionBaseDelegate delegate;
	public boolean stopHandleResponse;
	
	public ConnectionBase(){
		
	}
	
	public ConnectionBase(ConnectionBaseDelegate delegate){
		this.delegate = delegate;
	}

	@Override
	public void handleMessage(Message msg) {
		// ConnectionThread posts the connection itself as obj once execute returns, so
		// didMessageFinished runs here on the handler's thread; messages without an ETConnection
		// are ignored.
		if(!(msg.obj == null) && msg.obj instanceof ETConnection){
			((ETConnection)msg.obj).didMessageFinished();
		}
	}
	
	
	
	/**
	 * Shared setup for the POST variants; responseType is stored as connectionType so the finish
	 * callback can tell requests apart.
	 */
	private ETUrlConnection getConnection(String url, ETKeyValuePairList list,final int responseType){
		ETUrlConnection connection = new ETUrlConnection(this);
		connection.urlString = BaseUrlString + url;
		connection.keyPairValues = list;
		connection.connectionType = responseType;
		connection.connectionMethod = ETConnection.ConnectionMethod.POST;
		// True as soon as any value is a Bitmap or File; for example, a list holding "MyProfile"
		// with a Bitmap gives true.
		connection.isPostFiles = hasOtherType(list);
		
		return connection;
	}
	
	public void postRequest(String url, ETKeyValuePairList list,final int responseType){
		ETUrlConnection connection = getConnection(url,list,responseType);
		connection.isUseAuthorization = false;
		// Without authorization the request starts at once on a new thread.
		ConnectionThread.runConnectionInNewThread(this,connection);
	}
	
	public void postRequestWithAuth(String url, ETKeyValuePairList list,final int responseType){
		ETUrlConnection connection = getConnection(url,list,responseType);
		connection.isUseAuthorization = true;
		// With authorization, TokenHelper decides when the connection is actually sent.
		TokenHelper.sharedHelper().checkTokenAndPostRequest(this, connection);
		
	}
	
	public void postRequestWithAuthAndNoRetry(String url, ETKeyValuePairList list,final int responseType){
		ETUrlConnection connection = getConnection(url,list,responseType);
		connection.isUseAuthorization = true;
		// Mark the retry budget as used up so the request is not retried
		connection.mRetried = ETUrlConnection.Max_Retry_Connection;
		TokenHelper.sharedHelper().checkTokenAndPostRequest(this, connection);
		
	}
	
	/**
	 * Same setup as getConnection but with GET and the Image response type.
	 */
	public void getImageWithNamedValuePair(String url,ETKeyValuePairList list,final int responseType) {

		ETUrlConnection connection = new ETUrlConnection(this);
		connection.urlString = BaseUrlString + url;
		connection.connectionType = responseType;
		connection.connectionMethod = ETConnection.ConnectionMethod.GET;
		connection.keyPairValues = list;
		connection.isPostFiles = hasOtherType(list);
		connection.connectionResponseType = ETConnection.ConnectionResponseType.Image;
		ConnectionThread.runConnectionInNewThread(this,connection);
	}
	
	/**
	 * A null or empty list gives false; only direct Bitmap or File values count, not ones inside
	 * nested lists.
	 */
	private Boolean hasOtherType(ETKeyValuePairList list){
		if(list == null)
			return false;
		for(ETKeyValuePair pair : list){
			if(pair.value instanceof Bitmap)
				return true;
			if(pair.value instanceof File)
				return true;
		}
		return false;
	}
	
	/**
	 * Empty defaults; subclasses override these to deliver results.
	 */
	@Override
	public void didConnectionFinished(ETConnection connection, JSONObject json) {
		
	}

	@Override
	public void didConnectionFinished(ETConnection connection, Bitmap bitmap) {
		
	}

	@Override
	public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
		
	}
	
	/**
	 * A new map on each call, so a caller may change it freely; the three headers ask the web view
	 * not to cache the page.
	 */
	public static Map<String, String> mapForWebView(){
		Map<String, String> header = new HashMap<String, String>(2);
		header.put("Pragma", "no-cache");
		header.put("Cache-Control", "no-cache");
		header.put("expires", "-1");
		return header;
	}

}
