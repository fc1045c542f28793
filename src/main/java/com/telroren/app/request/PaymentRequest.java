/*
 * Wraps three authenticated payment calls (plan listing, payment history and recurring-payment
 * cancellation) and delivers the parsed results through one GetListDelegate. Each public method
 * posts an empty form body to its endpoint, tagged with a PaymentRequestType constant.
 * didConnectionFinished reads the tag back from the ETUrlConnection, requires resultDict.result to
 * be "1", then parses that request's fields and calls the matching delegate method. A non-"1"
 * result, a missing resultDict or a parse error ends in didPaymentRequest_Error with
 * DataReturnZero, while transport failures pass their own error type; both include the
 * connection's response code.
 */
package com.telroren.app.request;

import android.content.Context;

import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.module.Payment;
import com.telroren.app.framework.connection.ConnectionBase;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.ETConnection.ConnectionErrorType;
import com.telroren.app.framework.connection.ETConnection.ETConnectionListener;
import com.telroren.app.framework.connection.ETKeyValuePairList;
import com.telroren.app.framework.connection.ETUrlConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentRequest extends ConnectionBase implements ETConnectionListener {

	////////////////////////////////////////////////////////////////
	// Define
	////////////////////////////////////////////////////////////////
	public static final int PaymentRequestType_GetList = 1;
	/**
	 * Tags the cancel call; on success this branch parses only the server message.
	 */
	public static final int PaymentRequestType_CancelRecurring = 2;
	/**
	 * Tags the plan-list call, whose branch reverses the plan order and reads the extra display
	 * options.
	 */
	public static final int PaymentRequestType_GetPlanList = 3;

	////////////////////////////////////////////////////////////////
	// Variable
	////////////////////////////////////////////////////////////////
	private Context mContext;
	/**
	 * One delegate serves all three requests, so it receives every success and error. The error
	 * paths check it for null, but the success paths call it directly, so it must be set before
	 * any response arrives.
	 */
	public GetListDelegate mGetListDelegate;

	////////////////////////////////////////////////////////////////
	// Init
	////////////////////////////////////////////////////////////////
	public PaymentRequest(Context context) {

		////////////////////////////////////////////////////////////
		// Init variable
		this.mContext = context;
	};

	////////////////////////////////////////////////////////////////
	// Connect
	////////////////////////////////////////////////////////////////
	public void getPlanList(String appVersion, String packageName) {
		// 준비
		ETKeyValuePairList postData = new ETKeyValuePairList();

		// 요청
		String webServiceUrl = AppGlobal.Server_Api + "/api/Payment/PlanListing";
		// The tag routes the response into the plan-list branch of didConnectionFinished.
		this.postRequestWithAuth(webServiceUrl, postData, PaymentRequestType_GetPlanList);
	}

	public void getList() {
		// 준비
		ETKeyValuePairList postData = new ETKeyValuePairList();

		// 요청
		String webServiceUrl = AppGlobal.Server_Api + "/api/Payment/Listing";
		// The tag routes the response into the payment-history branch, which keeps entries in
		// server order.
		this.postRequestWithAuth(webServiceUrl, postData, PaymentRequestType_GetList);
	}

	public void doCancelRecurring() {
		// 준비
		ETKeyValuePairList postData = new ETKeyValuePairList();

		// 요청
		String webServiceUrl = AppGlobal.Server_Api + "/api/Payment/CancelRecurring";
		// On success, only the server's message is passed to
		// didPaymentRequest_CancelRecurringFinished.
		this.postRequestWithAuth(webServiceUrl, postData, PaymentRequestType_CancelRecurring);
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
		// sResultMessage starts as the local failure text and is replaced by the server message
		// once resultDict is read. Any JSONException inside, for example a missing paymentDatas
		// array, abandons the partly built list and falls to the error callback.
		try {

			// Data Return 확인
			if (result.has("resultDict"))
			{
				// 결과 가져오기
				JSONObject dictResult = result.getJSONObject("resultDict");
				String sResult = dictResult.optString("result", "");
				sResultMessage = dictResult.optString("message", "");
	
				// Only the exact string "1" counts as success; all three request types share this
				// check.
				if (sResult.equals("1"))
				{
					// 결과 구분하기
					switch (sConnectionType) {
					case PaymentRequestType_GetList:
					{
						// 결과 파싱
						JSONArray arrayPaymentDatas = dictResult.getJSONArray("paymentDatas");
						// Both recurring flags default to false when the server omits them.
						boolean bHasRecurring = dictResult.optBoolean("hasRecurring", false);
						boolean bHasiTunesRecurring = dictResult.optBoolean("hasiTunesRecurring", false);
						// An absent date gives "", and any value whose text contains "null" is
						// blanked just below, so the delegate gets either a date string or "".
						String sCancelledRecurringDate = dictResult.optString("cancelledRecurringDate", "");
		
						// null 체크
						if (sCancelledRecurringDate.contains("null"))
							sCancelledRecurringDate = "";
		
						// 리턴할 리스트 만들기
						ArrayList<Payment> arrayPayments = new ArrayList<Payment>();
		
						// 정보 불러오기
						for (int i = 0; i < arrayPaymentDatas.length(); i++)
						{
							// getJSONObject throws if an entry is not an object, which sends the
							// whole response to the error callback rather than skipping that
							// entry.
							JSONObject dictPayment = arrayPaymentDatas.getJSONObject(i);
		
							// 만들기
							Payment paymentTemp = new Payment(dictPayment);
		
							// 리스트에 추가
							arrayPayments.add(paymentTemp);
						}
		
		
						////////////////////////////////////////////////
						// Delegate 호출
						mGetListDelegate.didPaymentRequest_GetListFinished(arrayPayments, bHasRecurring, bHasiTunesRecurring, sCancelledRecurringDate);
					}
						break;
	
					// No list is parsed for this type; the message read from resultDict is the
					// only result.
					case PaymentRequestType_CancelRecurring:
					{
						mGetListDelegate.didPaymentRequest_CancelRecurringFinished(sResultMessage);
					}
						break;
					case PaymentRequestType_GetPlanList:
					{
						// 결과 파싱
						int iDefaultPlanNum = dictResult.optInt("defaultPlanNum", 0);
						// Plan numbers and groupNum default to 0 when absent, so 0 means "not
						// specified" to the delegate.
						int iBestPricePlanNum = dictResult.optInt("bestPricePlanNum", 0);
						int iPopularPlanNum = dictResult.optInt("popularPlanNum", 0);
						int groupNum = dictResult.optInt("groupNum", 0);
						// Unlike the other string fields, popupTitle, popupMessage and
						// discountImage fall back to null rather than "" when missing, so the
						// delegate must expect null.
						String popupTitle = dictResult.optString("popupTitle", null);
						String popupMessage = dictResult.optString("popupMessage", null);
						String discountImage = dictResult.optString("discountImage", null);
						boolean showSelectMethodPopup = dictResult.optBoolean("showSelectMethodPopup", false);
		
		
						// If paymentPlanDatas is missing this throws, and the error callback fires
						// even though the scalar fields above were already read.
						JSONArray arrayPaymentPlanDatas = dictResult.getJSONArray("paymentPlanDatas");
		
						// 리턴할 리스트 만들기
						ArrayList<Payment> arrayPayments = new ArrayList<Payment>();
		
						// 정보 불러오기 (역순)
						for (int i = arrayPaymentPlanDatas.length() - 1; i >= 0; i--) {
							// The loop runs from the last index down to 0, so the delegate
							// receives plans in reverse server order: entries [A, B, C] arrive as
							// [C, B, A].
							JSONObject dictPayment = arrayPaymentPlanDatas.getJSONObject(i);
		
							// 만들기
							Payment paymentTemp = new Payment(dictPayment);
		
							// 리스트에 추가
							arrayPayments.add(paymentTemp);
						}
						
						
						// Retrieve available payment method
						String availablePaymentMethod = dictResult.optString("availablePaymentMethod", "");
		
		
						// Retrieve has resume purchase
						boolean hasResumePurchase = dictResult.optBoolean("hasResumePurchase", false);
						
						// Retrieve can use browse record/not
						boolean canUseBrowseRecord = dictResult.optBoolean("canUseBrowseRecord", false);
						
						// Retrieve currency
						String currency = dictResult.optString("currency", "$");
						
		
						////////////////////////////////////////////////
						// Delegate 호출
						mGetListDelegate.didPaymentRequest_GetPlanListFinished(arrayPayments, iDefaultPlanNum, iBestPricePlanNum, iPopularPlanNum, availablePaymentMethod, hasResumePurchase, canUseBrowseRecord, currency, groupNum, popupTitle, popupMessage, discountImage, showSelectMethodPopup);
					}
						break;
	
					}
					// Returning prevents the DataReturnZero error from firing after a handled
					// success.
					return;
				}
			}
		} catch (JSONException e) {
			// Only logged; execution continues to the error callback below.
			e.printStackTrace();
		}

		// 응답 에러
		if (mGetListDelegate != null) {
			// Reached when the result is not "1", resultDict is missing or parsing fails, always
			// reported as DataReturnZero with the server message when one was read.
			mGetListDelegate.didPaymentRequest_Error(this, sConnectionType, sResultMessage, ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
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
		if (mGetListDelegate != null) {
			// Transport failures always carry the local connection-failure text, along with the
			// error type supplied by the connection.
			mGetListDelegate.didPaymentRequest_Error(this, sConnectionType, sResultMessage, errorType, connection.connectionResponseCode);
		}
	}

	
	////////////////////////////////////////////////////////////////
	// Delegate
	////////////////////////////////////////////////////////////////
	public interface GetListDelegate {
		public void didPaymentRequest_GetListFinished(ArrayList<Payment> arrayPayments, boolean hasRecurring, boolean hasiTunesRecurring, String cancelledRecurringDate);

		public void didPaymentRequest_CancelRecurringFinished(String sResultMessage);

		public void didPaymentRequest_GetPlanListFinished(ArrayList<Payment> arrayPayments, int iDefaultPlanNum, int iBestPricePlanNum, int iPopularPlanNum, String availablePaymentMethod, boolean hasResumePurchase, boolean canUseBrowseRecord, String currency, int groupNum, String popupTitle, String popupMessage, String discountImage, boolean showSelectMethodPopup);

		// 에러 발생 시
		public void didPaymentRequest_Error(PaymentRequest paymentRequest, int connectionType, String sResultMessage, ConnectionErrorType errorType, int responseCode);
	}
}
