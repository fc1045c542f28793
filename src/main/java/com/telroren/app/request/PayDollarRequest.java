/*
 * Asks the server to prepare a PayDollar checkout for a plan and hands the returned fields to a
 * Delegate as a string map. doPreCheckout posts planNum through postRequestWithAuth, tagged with
 * PayDollarRequestType_PreCheckout. didConnectionFinished then checks resultDict.result, copies
 * every key of payDollarData into a HashMap and calls the Map overload of
 * didPayDollarRequest_PreCheckoutFinished. Failures of either kind go to didPayDollarRequest_Error
 * together with the connection's response code.
 */
package com.telroren.app.request;

import android.content.Context;

import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.module.PayDollar;
import com.telroren.app.framework.connection.ConnectionBase;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.ETConnection.ConnectionErrorType;
import com.telroren.app.framework.connection.ETConnection.ETConnectionListener;
import com.telroren.app.framework.connection.ETKeyValuePairList;
import com.telroren.app.framework.connection.ETUrlConnection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayDollarRequest extends ConnectionBase implements ETConnectionListener {

	////////////////////////////////////////////////////////////////
	// Define
	////////////////////////////////////////////////////////////////
	public static final int PayDollarRequestType_PreCheckout = 1;

	////////////////////////////////////////////////////////////////
	// Variable
	////////////////////////////////////////////////////////////////
	private Context mContext;
	/**
	 * Assign this before a successful response can arrive, because the success path calls it
	 * directly; the two error paths skip it when it is null.
	 */
	public Delegate mDelegate;

	////////////////////////////////////////////////////////////////
	// Init
	////////////////////////////////////////////////////////////////
	public PayDollarRequest(Context context) {

		////////////////////////////////////////////////////////////
		// Init variable
		this.mContext = context;
	};

	////////////////////////////////////////////////////////////////
	// Connect
	////////////////////////////////////////////////////////////////
	public void doPreCheckout(String sPlanNum) {
		// 준비
		ETKeyValuePairList postData = new ETKeyValuePairList();

		// Post data
		postData.add("planNum", sPlanNum);

		// 요청
		String webServiceUrl = AppGlobal.Server_Api + "/api/PayDollar/PreCheckout";
		// The tag passed here is read back as connectionType in both callbacks to pick the parsing
		// branch.
		this.postRequestWithAuth(webServiceUrl, postData, PayDollarRequestType_PreCheckout);
	}

	////////////////////////////////////////////////////////////////
	// Connection Finished
	////////////////////////////////////////////////////////////////
	@Override
	public void didConnectionFinished(ETConnection connection, JSONObject result) {

		// 응답 구분
		int sConnectionType = ((ETUrlConnection) connection).connectionType;

		// 준비
		String sResultMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);
		// sResultMessage starts as the local connection-failure text, so a response without
		// resultDict reports that text. Once resultDict is read, the server's message (or "" if it
		// has none) replaces it.
		try {

			// Data Return 확인
			if (result.has("resultDict"))
			{
				// 결과 가져오기
				JSONObject dictResult = result.getJSONObject("resultDict");
				String sResult = dictResult.optString("result", "");
				sResultMessage = dictResult.optString("message", "");
	
				// Only the exact string "1" counts as success; any other value goes to the error
				// callback with the server's message.
				if (sResult.equals("1"))
				{
					// 결과 구분하기
					switch (sConnectionType) {
					case PayDollarRequestType_PreCheckout:
					{
						// getJSONObject throws when payDollarData is missing or is not an object.
						// Control then goes through the catch to the error callback, carrying the
						// message already read.
						JSONObject dictData = dictResult.getJSONObject("payDollarData");

						Map<String, String> data = new HashMap<>();
						Iterator<String> iter = dictData.keys();
						while (iter.hasNext())
						{
							String key = iter.next();
							// Each value is flattened to its string form, with "" as the fallback.
							// For example {"amount":10,"ref":"A1"} becomes amount→"10" and
							// ref→"A1", and keys are copied as they come from the iterator.
							data.put(key, dictData.optString(key, ""));
						}
						
						////////////////////////////////////////////////
						// Delegate 호출
						mDelegate.didPayDollarRequest_PreCheckoutFinished(data);
					}
						break;
	
					}
					// Skips the error callback once the success branch has run.
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 응답 에러
		if (mDelegate != null) {
			// A response that arrived but whose result is not "1" is still reported with the
			// connection's response code, under DataReturnZero.
			mDelegate.didPayDollarRequest_Error(this, sConnectionType, sResultMessage, ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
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
			mDelegate.didPayDollarRequest_Error(this, sConnectionType, sResultMessage, errorType, connection.connectionResponseCode);
		}
	}

	
	////////////////////////////////////////////////////////////////
	// Delegate
	////////////////////////////////////////////////////////////////
	public interface Delegate {
		public void didPayDollarRequest_PreCheckoutFinished(PayDollar payDollar);

        /**
         * This class calls only this Map overload; the PayDollar overload above is never invoked
         * here.
         */
        public void didPayDollarRequest_PreCheckoutFinished(Map<String, String> payDollarData);
		
		// 에러 발생 시
		public void didPayDollarRequest_Error(PayDollarRequest payDollarRequest, int connectionType, String sResultMessage, ConnectionErrorType errorType, int responseCode);
	}
}
