package com.telroren.app.content.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.PopupWindowCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.content.MyApplication;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.chat.ChatDetailActivity;
import com.telroren.app.content.activity.faq.UserCommentActivity;
import com.telroren.app.content.activity.main.AboutUsActivity;
import com.telroren.app.content.activity.managephoto.UploadPhotoActivity;
import com.telroren.app.content.activity.matchedMember.ChatMatchedMemberListActivity;
import com.telroren.app.content.activity.memberprofile.MemberProfileActivity;
import com.telroren.app.content.activity.memberprofile.SelfProfileActivity;
import com.telroren.app.content.activity.payment.PaymentPlanActivity;
import com.telroren.app.content.activity.setting.NotificationSettingActivity;
import com.telroren.app.content.activity.setting.SettingActivity;
import com.telroren.app.content.activity.userbcchat.UserBCChatActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.request.WebPromptRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the request's delegate: the constructor registers itself on the request, so both result
 * callbacks below land on this object.
 */
public class WebPromptHelper implements WebPromptRequest.WebPromptRequestDelegate {

	/**
	 * Reference to the most recently built popup; each showWebViewPopUp replaces it, and
	 * hiddenWebView dismisses whatever it points to.
	 */
	public PopupWindow pw;
	/**
	 * Used to inflate the layout, read strings and start activities; only setActivityContext
	 * assigns it.
	 */
	public Context mActivityContext;
	/**
	 * True from showWebViewPopUp until the popup is closed or its view detaches; while true, new
	 * requests are refused.
	 */
	private boolean mIsPopupShown;
	
	// Request Control
	private WebPromptRequest mWebPromptRequest;
	/**
	 * When set, the next readiness check fails once and resets it, so exactly one show attempt is
	 * skipped.
	 */
	public static boolean isDisabledOnce = false;
	/**
	 * Blocks a second request while one is in flight; cleared by either delegate callback.
	 */
	private boolean mIsRequesting;
	/**
	 * Set after a successful OpenApp or Login request; from then on, OpenApp actions are ignored
	 * for the life of the shared instance.
	 */
	private boolean mIsAppOpenCalled;
	/**
	 * Remembers which action the pending request was made for, so the finish callback can tell
	 * whether to set mIsAppOpenCalled.
	 */
	private int mRequestingAction;
	
	// Shared Object
	private static WebPromptHelper sWebPromptHelper;
	
	/**
	 * Action codes passed unchanged to the request.
	 */
	public static int WebPromptAction_NoSpecific = 0;
	public static int WebPromptAction_OpenApp = 1;
	public static int WebPromptAction_ReActive = 2;
	public static int WebPromptAction_Login = 3;
	
	/* ------------
	 * Construtcor
	 * ------------
	 */
	public WebPromptHelper(Context activityContext) {
		// The given context goes to the request only; mActivityContext stays null here.
		mWebPromptRequest = new WebPromptRequest(activityContext);
		mWebPromptRequest.mDelegate = this;
		mIsRequesting = false;
		mIsAppOpenCalled = false;
		mRequestingAction = WebPromptAction_NoSpecific;
	}
	
	/* -----------------
	 * Static Methods
	 * -----------------
	 */
	// 取得Singleton物件， WebPromotHelper 只存在一個
	public static WebPromptHelper SharedHelper(Context activityContext) {
		// Created lazily on first use, so the context argument matters only on that first call;
		// later calls return the existing instance and ignore it.
		if (sWebPromptHelper == null) {
			sWebPromptHelper = new WebPromptHelper(activityContext);
		}
		return sWebPromptHelper;
	}
	
	/* ---------------
	 * Public Method
	 * ---------------
	 */
	public static void setActivityContext(Context activityContext) {
		// Creates the shared instance if needed, then always replaces its context, so the popup
		// opens over whichever activity called this last.
		WebPromptHelper webPromptHelper = SharedHelper(activityContext);
		webPromptHelper.mActivityContext = activityContext;
	}
	
	/**
	 * Starts a server request only when the helper is ready, no request is pending and no popup is
	 * showing. For example, once a Login request has succeeded, an OpenApp call returns early,
	 * while a ReActive call still sends a request.
	 */
	public static void showPromptViewWithAction(int action) {
		// 在 WebPromptHelper 存在以及打開 Flag 正常的時候才執行
		if (WebPromptHelper.isWebPromptHelperReady()) {
			// Request 沒有在執行中，POP-UP 並未在顯示中，才進行 Request
			if (sWebPromptHelper.mIsRequesting == false && sWebPromptHelper.mIsPopupShown == false) {
				// 判斷 DID-OPEN-APP 有被呼叫過，就不再進行 Request
				if (sWebPromptHelper.mIsAppOpenCalled == true && action == WebPromptAction_OpenApp) {
					return;
				}
				// The busy flag is set before the request so that a repeat call made while waiting
				// is dropped.
				sWebPromptHelper.mIsRequesting = true;
				sWebPromptHelper.mRequestingAction = action;
				sWebPromptHelper.mWebPromptRequest.requestWebPromptWithAction(action);
			}
		}
	}

	/**
	 * Skips the server request and shows the given page directly, subject to the same readiness
	 * check.
	 */
	public static void showPromptView(String title, String promptUrl) {
		if (WebPromptHelper.isWebPromptHelperReady()) {
			if (WebPromptHelper.isWebPromptHelperReady()) {
				sWebPromptHelper.showWebViewPopUp(title, promptUrl);
			}
		}
	}
	
	/**
	 * Any failing check also clears isDisabledOnce, even when the failure came from a missing
	 * helper or a missing context, so the one-time disable is used up by that call.
	 */
	public static boolean isWebPromptHelperReady() {
		if (sWebPromptHelper == null || isDisabledOnce || sWebPromptHelper.mActivityContext == null) {
			isDisabledOnce = false;
			return false;
		}
		return true;
	}
	
	public void hiddenWebView() {
		// The guard makes repeated calls harmless; the flag is cleared before dismissing.
		if (mIsPopupShown) {
			mIsPopupShown = false;
			pw.dismiss();
		}
    }

	public void showWebViewPopUp(String title, String url)
    {
		// Requires mActivityContext to be set; it provides the inflater, the strings and the
		// context for the intents.
		LayoutInflater inflater = (LayoutInflater) mActivityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View mPopUpLayout = inflater.inflate(R.layout.webview_popup, null, false);
		// The popup also counts as closed when its view leaves the window, as when the activity
		// is destroyed with the popup open.
		mPopUpLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				v.removeOnAttachStateChangeListener(this);
				sWebPromptHelper.mIsPopupShown = false;
			}
		});
		// Full-screen and focusable, so the popup receives touches and keys instead of the
		// activity underneath.
		pw = new PopupWindow(mPopUpLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		PopupWindowCompat.setWindowLayoutType(pw, WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
		pw.showAtLocation(mPopUpLayout, Gravity.CENTER, 0, 0);
		ImageButton closeBtn = (ImageButton) mPopUpLayout.findViewById(R.id.btnClose);
		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hiddenWebView();
			}
		});
		
		// A tap on the dimmed background closes the popup.
		LinearLayout popup_bg = (LinearLayout) mPopUpLayout.findViewById(R.id.popup_bg);
		popup_bg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				hiddenWebView();
			}
		});
		
		LinearLayout popup_parent = (LinearLayout) mPopUpLayout.findViewById(R.id.popup_parent);
		// Setting even a null listener makes the content clickable, so taps on it are consumed and
		// do not reach the background's close handler.
		popup_parent.setOnClickListener(null);
		
		pw.getContentView().setFocusableInTouchMode(true);
		// Every key, Back included, is consumed, so the popup can be closed only by the close
		// button, a background tap or a link action.
		pw.getContentView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v,int keyCode,KeyEvent event) {
				return true;
			}
		});
		sWebPromptHelper.mIsPopupShown = true;
		
		// Read now because the error callback builds its page from these strings later.
		final String errorMsg = mActivityContext.getResources().getString(R.string.base_promptview_webview_errormsg);
		final String errorRetry = mActivityContext.getResources().getString(R.string.base_promptview_webview_retry);
		
		// Generate Title to screen
		((TextView)mPopUpLayout.findViewById(R.id.tvPopUpTitle)).setText(title);

		WebView mWebView = (WebView)mPopUpLayout.findViewById(R.id.wvContent);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		final View viewLoading = mPopUpLayout.findViewById(R.id.vLoading);
		// The empty listener makes the loading overlay swallow taps, so they cannot close the
		// popup while a page loads.
		viewLoading.setOnClickListener(new OnClickListener(){public void onClick(View view){}});
		viewLoading.setVisibility(View.VISIBLE);

		mWebView.setWebViewClient(new WebViewClient() {
		    // Replaces a failed page with a local error page whose retry link points back to the
		    // failing URL. Tapping it goes through shouldOverrideUrlLoading, which shows the
		    // loader again and reloads. A null URL becomes the text "null".
		    public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
		    {
		        super.onReceivedError(view, errorCode, description, failingUrl);
		        viewLoading.setVisibility(View.GONE);
		        
		        String errorHtml = "<html><head><meta http-equiv='Content-Type' content='text/html; charset='utf-8' />";
		        errorHtml += "<meta http-equiv='X-UA-Compatible' content='IE=edge' />";
		        errorHtml += "<meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no'>";
		        errorHtml += "</head><body style='background: #4AA0F3;'>";
		        errorHtml += "<br><br>";
		        errorHtml += "<p style='align:center;text-align:center;'><img src='file:///android_res/drawable/logo.png' width=300px /></p>";
		        errorHtml += "<p style='color: WHITE;font-size:20px;text-align:center;'>" + errorMsg + "</p>";
		        errorHtml += "<p style='color: WHITE;font-size:20px;text-align:center;'><a href='" + TextUtils.htmlEncode(String.valueOf(failingUrl)) + "'>" + errorRetry + "</a></p>";
		        errorHtml += "</body></html>";
		        view.loadDataWithBaseURL(null, errorHtml, "text/html", "utf-8", null);
		    }
		    
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				String mailto_text = "mailto";
				
		        if (url.contains(mailto_text)) {

		    		Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
		    		emailIntent.setData(Uri.parse(url));
		    		mActivityContext.startActivity(emailIntent);
		            
		            return true;
		        }
		        if (url.startsWith("action://")) {
		        	String[] parameter = url.split("action://");
		        	if (parameter.length == 2) {
		        		
		        		// Generate Parameter into a Dictionary Object
		        		String[] parameterList = parameter[1].split("&");
		        		Map<String, String> actionParameter = new HashMap<String, String>();
		        		
		        		for (String item : parameterList) {
		        			// Pieces without "=" give length 1 and are dropped; split also
		        			// discards trailing empty strings, so "key=" is dropped as well.
		        			String[] keyValue = item.split("=");
		        			// 正常狀態
		        			if (keyValue.length == 2) {
		        				// Only values are percent-decoded; keys are used as written.
		        				actionParameter.put(keyValue[0], Uri.decode(keyValue[1]));
		        			} else if (keyValue.length > 2) {
		        				// 當遇到等號的時候會被拆開
		        				ArrayList<String> keyValueList = new ArrayList<String>(Arrays.asList(keyValue)); //轉成ArrayList
		        				// Rejoins a value that itself contained "=": "custommessage=a=b"
		        				// splits into three pieces, and "a" and "b" are joined back as
		        				// "a=b" under the key "custommessage".
		        				keyValueList.remove(0); //刪掉第0條資料
		        				StringBuilder keyValueString = new StringBuilder();
		        				for (String keyValues : keyValueList) {
		            		        keyValueString.append(keyValues);
		            		        if(!keyValues.equals(keyValueList.get(keyValueList.size()-1))) {
		            		        	keyValueString.append("=");
		            		        }
		            		    }
		        				actionParameter.put(keyValue[0], Uri.decode(keyValueString.toString()));
		        			}//得到key和value
		        		}

		        		// 執行對應的反應
		        		if (doLinkAction(actionParameter)) {
		        			return true;
		        		}
		        	}
		        }

		        // Each navigation that is not intercepted shows the loader again; onPageFinished
		        // hides it.
		        viewLoading.setVisibility(View.VISIBLE);
		        return super.shouldOverrideUrlLoading(view, url);
			}
		    
		    public void onPageFinished(WebView view, String url)
		    {
		        viewLoading.setVisibility(View.GONE);
		    }
		});
		
		mWebView.loadUrl(url);
    }

	/* ------------------------------------------
	 * Delegate Method of Web Prompt Request Class
	 * ------------------------------------------
	 */
	@Override
	public void didWebPromptRequest_RequestShowWebViewFinished(int errorCode, String successMessage, String title, String url) {
		// The busy flag is cleared first. Showing then goes through the static path, so if
		// readiness now fails (for example, after a one-time disable) no popup appears, yet an
		// OpenApp or Login action is still recorded as done.
		mIsRequesting = false;
		showPromptView(title, url);
		// 判斷是由OPEN-APP Call出來的Request
		if (mRequestingAction == WebPromptAction_OpenApp || mRequestingAction == WebPromptAction_Login) {
			mIsAppOpenCalled = true;
		}
	} 	
	@Override
	public void didWebPromptRequest_Error(WebPromptRequest request, int errorCode, String errorMessage, ETConnection.ConnectionErrorType errorType, int serverErrorCode) {
		// Clears only the busy flag, so a failed OpenApp request can be retried later.
		mIsRequesting = false;
	}
	
	/* ----------------------------------
	 * Web Action Method
	 * ----------------------------------
	 */
	
	public boolean doLinkAction(Map<String, String> actionParameter) {
		
		// Returns true only when an intent was started or the main screen switched tabs in place.
		// Maps without a "type" key, and types other than "redirect", return false.
		if(actionParameter.size() == 0) {
			return false;
		}
		
		// 取得並轉換 TYPE
		if(!actionParameter.containsKey("type")) {
			return false;
		}
		String actionTypeString = actionParameter.get("type");	

		// REDIRECT TYPE 行為繼續進行
		if (actionTypeString.equalsIgnoreCase("redirect")) {

			// 取得並轉換 PAGE
			String actionString = actionParameter.get("page");
			Intent nextIntent = null;
			
			// The "page" key must be present, because switching on a null string throws
			// NullPointerException.
			switch (actionString) {
				case "becomevip":
					nextIntent = new Intent(mActivityContext, PaymentPlanActivity.class);
					// The campaign extras apply only when "comefrom" matches one of the known
					// values. Any other value, or none, still opens the payment page with no extras.
					String campaignTypeString = String.valueOf(actionParameter.get("comefrom"));

					// 轉換 Type
					if (campaignTypeString.equalsIgnoreCase("browserecord")) {
						nextIntent.putExtra("comeFrom", "browse");
					} else if (campaignTypeString.equalsIgnoreCase("blog")) {
						nextIntent.putExtra("comeFrom", "addBlog");
					} else if (campaignTypeString.equalsIgnoreCase("yesno")) {
						nextIntent.putExtra("comeFrom", "yesNo");
						String customMessage = actionParameter.get("custommessage");
						nextIntent.putExtra("desc", customMessage);
					} else if (campaignTypeString.equalsIgnoreCase("uploadphoto")) {
						nextIntent.putExtra("comeFrom", "chatPhoto");
						String customMessage = actionParameter.get("custommessage");
						String userPhoto = actionParameter.get("memberphoto");
						nextIntent.putExtra("isPopup", "1");
						nextIntent.putExtra("isUploadPhoto", true);
						nextIntent.putExtra("customMessage",customMessage);
				        nextIntent.putExtra("userPhoto",userPhoto);
					} else if (campaignTypeString.equalsIgnoreCase("chatmember")) {
						nextIntent.putExtra("comeFrom", "chatText");
						String userPhoto = actionParameter.get("memberphoto");
						String nickName = actionParameter.get("memberdisplayname");
						nextIntent.putExtra("isPopup", "1");
						nextIntent.putExtra("isUploadPhoto", false);
				        nextIntent.putExtra("userPhoto",userPhoto);
				        nextIntent.putExtra("username",nickName);
					}
					break;
					
				case "memberlisting":
					
					// If the main screen is not in front, it is launched with page 2 and index 0.
					// If it is in front, it switches tabs in place and returns at once, skipping
					// the close handling. If its static reference is null, no intent is made and
					// the method falls through to return false.
					if (MyApplication.getApplication().mCurrentActivity.getClass() != MainContentActivity.class)	{
						nextIntent = new Intent(mActivityContext, MainContentActivity.class);
						nextIntent.putExtra("page", 2); // 服務內容
						nextIntent.putExtra("index", 0); // 會員列表
					} else {
						if (MainContentActivity.sMainContentActivity != null) {
							MainContentActivity.sMainContentActivity.changeFunction(2);
							MainContentActivity.sMainContentActivity.changeYesNoListType(0);
							hiddenWebView();
							return true;
						}
					}
					break;
					
				case "yesnolisting":
					if (MyApplication.getApplication().mCurrentActivity.getClass() != MainContentActivity.class)	{
						nextIntent = new Intent(mActivityContext, MainContentActivity.class);
						nextIntent.putExtra("page", 2); // 服務內容
						nextIntent.putExtra("index", 1); // YesNo List
					} else {
						if (MainContentActivity.sMainContentActivity != null) {
							MainContentActivity.sMainContentActivity.changeFunction(2);
							MainContentActivity.sMainContentActivity.changeYesNoListType(1);
							hiddenWebView();
							return true;
						}
					}
					break;
					
				case "matchedlisting":
					// Opens the list screen with no extras.
					nextIntent = new Intent(mActivityContext, ChatMatchedMemberListActivity.class);
					break;
					
				case "chatlisting":
					if (MyApplication.getApplication().mCurrentActivity.getClass() != MainContentActivity.class)	{
						nextIntent = new Intent(mActivityContext, MainContentActivity.class);
						nextIntent.putExtra("page", 3); // 通話
					} else {
						if (MainContentActivity.sMainContentActivity != null) {
							MainContentActivity.sMainContentActivity.changeFunction(3);
							hiddenWebView();
							return true;
						}
					}
					break;
					
				case "chatdetail":
					nextIntent = new Intent(mActivityContext, ChatDetailActivity.class);
					// The member key comes from "pkey"; if that key is absent, a null extra is
					// passed.
					String memberKey = actionParameter.get("pkey");
					nextIntent.putExtra("memberKey", memberKey);
					break;
					
				case "memberprofile":
					nextIntent = new Intent(mActivityContext, MemberProfileActivity.class);
					String userKey = actionParameter.get("pkey");
					nextIntent.putExtra("userKey", userKey);
					break;

				case "editprofile":
					// Stores the current member statically before the profile screen starts.
					SelfProfileActivity.setTempMemberData(AppGlobal.mMember());
					nextIntent = new Intent(mActivityContext, SelfProfileActivity.class);
					nextIntent.putExtra("userKey", AppGlobal.mMember().mPkey);
					break;
					
				case "uploadphoto":
					nextIntent = new Intent(mActivityContext, UploadPhotoActivity.class);
					break;
					
				case "setting":
					nextIntent = new Intent(mActivityContext, SettingActivity.class);
					nextIntent.putExtra("NotificationSetting", true);
					break;
					
				case "notificationsetting":
					nextIntent = new Intent(mActivityContext, NotificationSettingActivity.class);
					nextIntent.putExtra("NotificationSetting", true);
					break;
					
				case "usercomment":
					nextIntent = new Intent(mActivityContext, UserCommentActivity.class);
					nextIntent.putExtra("comeFrom", "faq");
					break;
					
				case "userbcchat":
					nextIntent = new Intent(mActivityContext, UserBCChatActivity.class);
					nextIntent.putExtra("comeFrom", String.valueOf(-1));
					break;
					
				case "aboutus":
					nextIntent = new Intent(mActivityContext, AboutUsActivity.class);
					nextIntent.putExtra("comFrom", "landing");
					break;
					
				default:
					break;
			}
			
			// Closing is the default. Boolean.valueOf is true only for "true" in any case, so
			// close=false, close=0 or close=yes all keep the popup open.
			boolean isClose = true;
			if (actionParameter.containsKey("close")) {
				String isCloseString = actionParameter.get("close");
				isClose = Boolean.valueOf(isCloseString);
			}

			// Closing happens even when the page is unknown, so an unhandled action still
			// dismisses the popup before false is returned.
			if (isClose) {
				// 關閉頁面
				hiddenWebView();
			}
			
			// Only a built intent counts as handled; an unknown page leaves nextIntent null.
			if (nextIntent != null) {
				mActivityContext.startActivity(nextIntent);
				return true;
			}
		}

		// False tells the WebView client to load the URL itself.
		return false;
	}
}
