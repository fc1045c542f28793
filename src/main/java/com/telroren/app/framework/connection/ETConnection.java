/*
 * Abstract request that carries the listener for JSON, Bitmap or failure callbacks, a response
 * code and an authorization flag. Subclasses implement execute, the blocking work that
 * ConnectionThread runs on a worker thread, and didMessageFinished, which ConnectionBase then
 * calls on the handler's thread.
 */
package com.telroren.app.framework.connection;

import android.graphics.Bitmap;

import org.json.JSONObject;

public abstract class ETConnection {

	public interface ETConnectionListener{
		public void didConnectionFinished(ETConnection connection, JSONObject json);
		public void didConnectionFinished(ETConnection connection, Bitmap bitmap);
		public void didConnectionFailed(ETConnection connection, ConnectionErrorType errorType);
	}
	public enum ConnectionMethod{
		POST,GET
	}
	
	public enum ConnectionResponseType{
		JSON,XML,Image
	}
	
	
	public enum ConnectionErrorType{
		TimeOut,
		JSONParseError,
		NoNetwork,
		JSONNullValue,
		TokenRefreshError,
		TokenMissing,
		FileNotFound,
		DataReturnZero,
		ErrorResponse,
		Unknown;
	}
	public ETConnectionListener listener = null;
	
	/**
	 * Codes run from 100 for TimeOut to 108 for ErrorResponse; Unknown falls through to default
	 * and gives 0.
	 */
	public static int getErrorCode(ConnectionErrorType errorType){
		switch (errorType) {
		case TimeOut:
			return 100;
		case JSONParseError:
			return 101;
		case NoNetwork:
			return 102;
		case JSONNullValue:
			return 103;
		case TokenRefreshError:
			return 104;
		case TokenMissing:
			return 105;
		case FileNotFound:
			return 106;
		case DataReturnZero:
			return 107;
		case ErrorResponse:
			return 108;
		default:
			return 0;
		}
	}
	
	abstract void execute();
	
	abstract void didMessageFinished();
	
	public int connectionResponseCode = - 1;
	public boolean isUseAuthorization;
	
	abstract void postRequest(String Url, ETKeyValuePairList keyPairList, final int responseType);

}
