package com.telroren.app.request;

import android.content.Context;

import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.module.Notice;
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

/**
 * Wraps the notice endpoints; one instance serves all three request types, and the response is
 * routed by the connectionType stored on the connection, so the type constants must stay distinct
 * within this class.
 */
public class NoticeRequest extends ConnectionBase implements ETConnectionListener {

	////////////////////////////////////////////////////////////////
	// Define
	////////////////////////////////////////////////////////////////
	public static final int NoticeRequestType_GetList = 1;
	public static final int NoticeRequestType_UnreadCount = 2;
	public static final int NoticeRequestType_UpdateReadFlag = 3;

	////////////////////////////////////////////////////////////////
	// Variable
	////////////////////////////////////////////////////////////////
	private Context mContext;
	public Delegate mDelegate;
	/**
	 * Only the unread-count result goes here; on errors mDelegate takes priority, so when both are
	 * set an unread-count failure is reported to mDelegate, not this one.
	 */
	public UnreadCountDelegate mUnreadDelegate;

	////////////////////////////////////////////////////////////////
	// Init
	////////////////////////////////////////////////////////////////
	public NoticeRequest(Context context) {

		////////////////////////////////////////////////////////////
		// Init variable
		this.mContext = context;
	};

	////////////////////////////////////////////////////////////////
	// Connect
	////////////////////////////////////////////////////////////////
	public void getList() {
		// Empty firstShowTime and page ask for the first page; later pages pass back the
		// firstShowTime returned by the previous call.
		getList("", "");
	};

	public void getList(String sLastTime, String sIndex) {
		// 준비
		ETKeyValuePairList postData = new ETKeyValuePairList();
		// Post data
		postData.add("firstShowTime", sLastTime);
		postData.add("page", sIndex);

		// 요청
		String webServiceUrl = AppGlobal.Server_Api + "/api/Blog/NoticeListing";
		// The list call is sent without retry, unlike the other two calls here.
		this.postRequestWithAuthAndNoRetry(webServiceUrl, postData, NoticeRequestType_GetList);
	}

	public void getUnreadCount() {
		// 준비
		ETKeyValuePairList postData = new ETKeyValuePairList();

		// 요청
		String webServiceUrl = AppGlobal.Server_Api + "/api/Blog/GetUnreadCount";
		this.postRequestWithAuth(webServiceUrl, postData, NoticeRequestType_UnreadCount);
	};

	public void updateReadFlag(String pKey) {
		// 준비
		ETKeyValuePairList postData = new ETKeyValuePairList();

		// Post data
		postData.add("pkey", pKey);

		// 요청
		String webServiceUrl = AppGlobal.Server_Api + "/api/BlogLike/UpdateReadFlag";
		this.postRequestWithAuth(webServiceUrl, postData, NoticeRequestType_UpdateReadFlag);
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
		// Any missing resultDict, result other than "1" or JSON error falls through to the
		// DataReturnZero error path below; only a success branch returns early.
		try {

			// Data Return 확인
			if (result.has("resultDict"))
			{
				// 결과 가져오기
				JSONObject dictResult = result.getJSONObject("resultDict");
				String sResult = dictResult.optString("result", "");
				sResultMessage = dictResult.optString("message", "");
	
				// The result flag is compared as a string, so a numeric 1 only matches if
				// optString renders it as "1".
				if (sResult.equals("1"))
				{
					// 결과 구분하기
					switch (sConnectionType) {
					case NoticeRequestType_GetList:
					{
						// 결과 파싱
						JSONArray arrayNotices = dictResult.getJSONArray("blogNoticeDatas");
						// Defaults to empty when absent, which a caller feeding it back into
						// getList would treat as a fresh first page.
						String sFirstShowTime = dictResult.optString("firstShowTime", "");
						boolean bLastPage = dictResult.optBoolean("lastPage", false);
	
						// 리턴할 리스트 만들기
						ArrayList<Notice> arrayNoticeList = new ArrayList<Notice>();
	
						// 정보 불러오기
						for (int i = 0; i < arrayNotices.length(); i++) {
							// A non-object entry throws JSONException, which drops the whole page
							// into the error path rather than skipping that entry.
							JSONObject noticeResult = arrayNotices.getJSONObject(i);
	
							// 만들기
							Notice noticeTemp = new Notice(noticeResult);
	
							// 리스트에 추가
							if (noticeTemp.mName != null && noticeTemp.mDescription != null) {
								arrayNoticeList.add(noticeTemp);
							}
						}
	
						// Delegate 호출
						if (mDelegate != null) {
							mDelegate.didNoticeRequest_GetListFinished(this, arrayNoticeList, sFirstShowTime, bLastPage);
						}
					}
						break;
	
					case NoticeRequestType_UnreadCount:
					{
						// Missing count is reported as 0.
						int totalUnreadNoticeCount = dictResult.optInt("totalUnreadNoticeCount", 0);

						// Delegate 호출
						mUnreadDelegate.didNoticeRequest_UnreadCountFinished(totalUnreadNoticeCount);
					}
						break;
	
					case NoticeRequestType_UpdateReadFlag: {
						// Delegate 호출
						if (mDelegate != null) {
							mDelegate.didNoticeRequest_UpdateUnreadFinished(sResultMessage);
						}
					}
						break;
	
					}
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 응답 에러
		if (mDelegate != null) {
			// The message is the server's message when resultDict was present, otherwise the
			// localized connection-fail text.
			mDelegate.didNoticeRequest_Error(this, sConnectionType, sResultMessage, ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
		}
		else if (mUnreadDelegate != null) {
			mUnreadDelegate.didNoticeRequest_Error(this, sConnectionType, sResultMessage, ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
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
			mDelegate.didNoticeRequest_Error(this, sConnectionType, sResultMessage, errorType, connection.connectionResponseCode);
		}
		else if (mUnreadDelegate != null) {
			mUnreadDelegate.didNoticeRequest_Error(this, sConnectionType, sResultMessage, errorType, connection.connectionResponseCode);
		}
	}

	
	////////////////////////////////////////////////////////////////
	// Delegate
	////////////////////////////////////////////////////////////////
	public interface Delegate {
		// Data 받은 후
		public void didNoticeRequest_GetListFinished(NoticeRequest noticeRequest, ArrayList<Notice> arrayNoticeList, String sFirstShowTime, boolean bLastPage);
		
		public void didNoticeRequest_UpdateUnreadFinished(String sResultMessage);

		// 에러 발생 시
		public void didNoticeRequest_Error(NoticeRequest noticeRequest, int connectionType, String sResultMessage, ConnectionErrorType errorType, int responseCode);
	}
	
	public interface UnreadCountDelegate {
		public void didNoticeRequest_UnreadCountFinished(int count);

		// 에러 발생 시
		public void didNoticeRequest_Error(NoticeRequest noticeRequest, int connectionType, String sResultMessage, ConnectionErrorType errorType, int responseCode);
	}
}
