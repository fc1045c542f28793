/*
 * Posts a notification-access log entry to the server and reports the outcome to a Delegate. Add
 * builds the form body and sends it through postRequestWithAuth, tagged with a request-type
 * constant. When the connection ends, didConnectionFinished or didConnectionFailed reads that tag
 * back from the ETUrlConnection and calls the matching Delegate method. A response counts as
 * success only when resultDict.result is the string "1"; anything else reaches the error callback.
 * Every call to the Delegate here is guarded by a null check, so leaving it unset just drops the
 * results.
 */
package com.telroren.app.request;

import android.content.Context;

import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.framework.connection.ConnectionBase;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.ETConnection.ConnectionErrorType;
import com.telroren.app.framework.connection.ETConnection.ETConnectionListener;
import com.telroren.app.framework.connection.ETKeyValuePairList;
import com.telroren.app.framework.connection.ETUrlConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAccessLogRequest extends ConnectionBase implements ETConnectionListener {

	////////////////////////////////////////////////////////////////
	// Define
	////////////////////////////////////////////////////////////////
	public static final int NotificationAccessLogRequestType_Add = 1;

	////////////////////////////////////////////////////////////////
	// Variable
	////////////////////////////////////////////////////////////////
	private Context mContext;
	/**
	 * Set by the caller before Add is sent; when it is null, both the success and the error
	 * outcomes are ignored.
	 */
	public Delegate mDelegate;

	////////////////////////////////////////////////////////////////
	// Init
	////////////////////////////////////////////////////////////////
	public NotificationAccessLogRequest(Context context) {

		////////////////////////////////////////////////////////////
		// Init variable
		this.mContext = context;
	};

	////////////////////////////////////////////////////////////////
	// Connect
	////////////////////////////////////////////////////////////////
	public void Add(String sNotificationType) {
		// 준비
		ETKeyValuePairList postData = new ETKeyValuePairList();

		// Post data
		postData.add("notificationType", sNotificationType);

		// 요청
		String webServiceUrl = AppGlobal.Server_Api + "/api/NotificationAccessLog/Add";
		// The constant passed here is what the callbacks later compare connectionType against, so
		// a new kind of request needs its own constant and its own switch case.
		this.postRequestWithAuth(webServiceUrl, postData, NotificationAccessLogRequestType_Add);
	}

	////////////////////////////////////////////////////////////////
	// Connection Finished
	////////////////////////////////////////////////////////////////
	@Override
	public void didConnectionFinished(ETConnection connection, JSONObject result) {

		// 응답 구분
		int sConnectionType = ((ETUrlConnection) connection).connectionType;

		// 준비
		String sResultMessage = "";
		// These are the values the error callback receives when resultDict is absent or cannot be
		// parsed: an empty message and redirect and popup types of 0.
		int sRedirectActionType = 0;
		int sShowPopUpType = 0;
		try {

			// Data Return 확인
			if (result.has("resultDict"))
			{
				// 결과 가져오기
				JSONObject dictResult = result.getJSONObject("resultDict");
				String sResult = dictResult.optString("result", "");
				sResultMessage = dictResult.optString("message", "");
				sRedirectActionType = dictResult.optInt("redirectActionType", 0);
				sShowPopUpType = dictResult.optInt("showPopUpType", 0);
	
				// optString turns a numeric 1 into "1" as well, but "0", a missing key (giving "")
				// or any other value skips the switch and ends in the error callback with
				// DataReturnZero.
				if (sResult.equals("1"))
				{
					// 결과 구분하기
					switch (sConnectionType) {
					case NotificationAccessLogRequestType_Add:
					{
						// Delegate 호출
						if (mDelegate != null) {
							mDelegate.didNotificationAccessLogRequest_AddFinished(sResultMessage);
						}
					}
						break;
	
					}
					// Returning here keeps a successful response from also firing the error
					// callback below; a connection type with no matching case returns without
					// calling the Delegate at all.
					return;
				}
			}
		} catch (JSONException e) {
			// A parse failure is only logged, and control falls through to the error callback with
			// whatever message and types were read before the exception.
			e.printStackTrace();
		}

		// 응답 에러
		if (mDelegate != null) {
			// Server-side failures pass on the server's own message, redirectActionType and
			// showPopUpType, whereas didConnectionFailed passes a local resource string and zeros
			// for both types.
			mDelegate.didNotificationAccessLogRequest_Error(this, sConnectionType, sResultMessage, sRedirectActionType, sShowPopUpType, ConnectionErrorType.DataReturnZero);
		}
	}

	////////////////////////////////////////////////////////////////
	// Connection Error
	////////////////////////////////////////////////////////////////
	@Override
	public void didConnectionFailed(ETConnection connection, ConnectionErrorType errorType) {

		// 응답 구분
		int sConnectionType = ((ETUrlConnection) connection).connectionType;

		// 결과 메시지
		String sResultMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);

		// Delegate 호출
		if (mDelegate != null) {
			mDelegate.didNotificationAccessLogRequest_Error(this, sConnectionType, sResultMessage, 0, 0, errorType);
		}
	}

	
	////////////////////////////////////////////////////////////////
	// Delegate
	////////////////////////////////////////////////////////////////
	public interface Delegate {
		public void didNotificationAccessLogRequest_AddFinished(String sResultMessage);

		// 에러 발생 시
		public void didNotificationAccessLogRequest_Error(NotificationAccessLogRequest notificationAccessLogRequest, int connectionType,
														  String sResultMessage, int redirectActionType, int showPopUpType, ConnectionErrorType errorType);
	}
}
