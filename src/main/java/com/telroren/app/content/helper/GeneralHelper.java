/*
 * Collects static UI and session helpers: unit conversion, forced logout on token errors, reminder
 * screens and full-screen popups, the app-status alert gate, string checks, keyboard display and
 * gender-based placeholder images. The app-status gate keeps static state across calls:
 * isAppStatusAlertShown stops a second alert while one is up, and forceUpdateIgroneTime suppresses
 * the skippable update alert for a day after a skip. The registered AppStatusAlertListener is told
 * when the user skips. canUseApp feeds the same alert with type 5 while a stored block period
 * lasts. Each popup is a full-screen focusable PopupWindow, dismissed by a background tap, by
 * back, or by a close button where it has one.
 */
package com.telroren.app.content.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.telroren.app.R;
import com.telroren.app.content.MyApplication;
import com.telroren.app.content.activity.main.SplashActivity;
import com.telroren.app.content.activity.managephoto.UploadPhotoActivity;
import com.telroren.app.content.activity.memberprofile.SelfProfileActivity;
import com.telroren.app.content.activity.payment.PaymentPlanActivity;
import com.telroren.app.content.dialog.ContactFillInReminderActivity;
import com.telroren.app.content.dialog.EmailConfirmationReminderActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.module.Member;
import com.telroren.app.framework.alertview.weDateAlertView;
import com.telroren.app.framework.connection.ETConnection;

import java.util.ArrayList;
import java.util.Calendar;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class GeneralHelper {

	/**
	 * Length of the skip window in seconds, 86,400; the skip button adds it to the current time to
	 * set forceUpdateIgroneTime.
	 */
	private final static int Force_Update_Igrone_Second = 60*60*24; // one day

	/**
	 * End of the skip window for type 2 alerts; null until the first skip, after which
	 * isPassAppStatusChecking returns true for type 2 until this time passes.
	 */
	private static Calendar forceUpdateIgroneTime;

	/**
	 * Set true once an app-status alert is shown, and reset in this class only by the skip button,
	 * so while it is true every later check that is not type 0 returns false without showing
	 * another alert.
	 */
	public static boolean isAppStatusAlertShown = false;

	/**
	 * Callback run when the user taps the skip button of a type 2 alert, after the skip window has
	 * been set.
	 */
	public interface AppStatusAlertListener{
		public void didAppStatusAlertCancel();
	}

	/**
	 * Single listener slot that setListener replaces; when it is null, a skip notifies no one.
	 */
	private static AppStatusAlertListener appStatusAlertListener;


    /**
     * dp is conver to px
     * @param context
     * @param dp
     * @return
     */
	public static int convertDp2Px(Context context, double dp){
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel: 3 dp at
		// density 2.625 gives 7.875, then 8.375, then 8 rather than the truncated 7.
		int px = (int) ((dp * scale) + 0.5);
		return px;
	}
	
	
	/**
	 * sp is convert to px
	 * @param sp
	 * @param context
	 * @return
	 */
	public static int convertSp2Px(float sp,Context context){
	   // Get the screen's scaled density
	   final float scale = context.getResources().getDisplayMetrics().scaledDensity;
	   // Convert the sps to pixels, based on scaled density
	   return (int) (sp * scale);
	}
	
	/**
	 * Delegates with isForceLogOut false, so only the TokenMissing and TokenRefreshError error
	 * types cause a logout.
	 */
	public static boolean isForceReLogin(Context context,ETConnection.ConnectionErrorType connectionErrorType, int httpStatusCode){
		
		return isForceReLogin(context, connectionErrorType, false);
		
	}
	
	/**
	 * Log out and ask for a new login when forced or on a token error.
	 * @param context
     * @return whether the user was logged out
     */
	public static boolean isForceReLogin(Context context,ETConnection.ConnectionErrorType connectionErrorType, boolean isForceLogOut){

		// Returns false with no side effects unless logout is forced or the error is one of the
		// two token errors; a null error type with no force also returns false.
		if(!isForceLogOut && (connectionErrorType==null || ( connectionErrorType!=ETConnection.ConnectionErrorType.TokenMissing && connectionErrorType!=ETConnection.ConnectionErrorType.TokenRefreshError))) return false;
			
		// The relogin toast is queued before doLogout runs on the shared AccountHelper; both
		// happen on every path that returns true.
		Toast.makeText(context, context.getResources().getString(R.string.Connection_Fail_Message_ReLogin), Toast.LENGTH_LONG).show();

		AccountHelper.SharedHelper(context).doLogout();

		return true;
	}

    /**
     * Show the email confirmation reminder unless it is already the current activity.
     * @param context
     */
	public static void showEmailConfirmationPopIp(Context context){
		// Checks the activity the application records as current, so repeated calls while the
		// reminder is on top start nothing; REORDER_TO_FRONT brings an existing instance in the
		// task forward instead of stacking a second one.
		if(!(MyApplication.getApplication().mCurrentActivity instanceof EmailConfirmationReminderActivity)){
			Intent intent = new Intent(context, EmailConfirmationReminderActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(intent);
			AnimationHelper.intentDialogAnimation(context);
		} 
	}
	
	/**
	 * Same guard and launch steps as the email reminder, applied to the contact fill-in reminder.
	 */
	public static void showContactFillInPopUp(Context context){
		if(!(MyApplication.getApplication().mCurrentActivity instanceof ContactFillInReminderActivity)){
			Intent intent = new Intent(context, ContactFillInReminderActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(intent);
			AnimationHelper.intentDialogAnimation(context);
		} 
	}
	

	/**
	 * The view a popup is shown over: the given one, else the activity's window, so a null anchor
	 * still has a window token.
	 */
	private static View popupAnchor(Context context, View view, View popupView) {
		if (view != null)
			return view;
		// With no view and a context that is not an Activity, the popup's own view, not yet
		// attached, is used.
		return context instanceof Activity ? ((Activity) context).getWindow().getDecorView() : popupView;
	}

	/**
	 * Inflates the upload-photo reminder into a full-screen popup. The upload button opens
	 * UploadPhotoActivity with NEW_TASK, which lets it start from a context that is not an
	 * Activity, then dismisses. Close, a background tap and back also dismiss.
	 */
	@Deprecated
	public static void showUploadPhotoReminderPopUp(final Context context,View view) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View popupView = inflater.inflate(R.layout.popup_upload_photo_reminder_2date, null, false);
		
		// The final true makes the window focusable, which it needs to receive the back key
		// handled below.
		final PopupWindow pw = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,true);
		pw.showAtLocation(popupAnchor(context, view, popupView), Gravity.CENTER, 0, 0);
		
		Button btnUploadPhoto = (Button)popupView.findViewById(R.id.btnUploadPhoto);
		btnUploadPhoto.setFocusable(true);
		btnUploadPhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(),UploadPhotoActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				v.getContext().startActivity(intent);
				pw.dismiss();
			}
		});
		popupView.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pw.dismiss();
			}
		});
		popupView.findViewById(R.id.popup_bg).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pw.dismiss();
			}
		});
		// setOnClickListener marks the view clickable even with a null listener, so taps on the
		// panel are consumed by it rather than passing to views behind it, such as the dismissing
		// background.
		popupView.findViewById(R.id.popup_parent).setOnClickListener(null);
		
		// Being focusable in touch mode lets the content view hold focus, so the key listener
		// below receives events.
		pw.getContentView().setFocusableInTouchMode(true);
		pw.getContentView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ( keyCode == KeyEvent.KEYCODE_BACK ) {
					pw.dismiss();
				}
				// Returns true for every key, so all key events are consumed while the popup has
				// focus, and only back acts.
				return true;
			}
		});
	}

	/**
	 * Show Photo Popup for full screen displaying
	 * @param view (can be null)
	 * @param context
	 * @param photoUrl  Photo Url
	 */
	@Deprecated
	public static void showPhotoPopUp(final Context context, View view, String photoUrl) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View popupView = inflater.inflate(R.layout.photo_popup, null, false);
		
		final PopupWindow pw = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,true);
		pw.showAtLocation(popupAnchor(context, view, popupView), Gravity.CENTER, 0, 0);
		
		ImageView ivImage = (ImageView)popupView.findViewById(R.id.ivImage);
		// The path is resolved through AppGlobal.getPhotoUrl, with empty_photo as both placeholder
		// and error image; the context tag lets that context's requests be paused or cancelled as
		// a group.
		Picasso.with(context) //
				.load(AppGlobal.getPhotoUrl(photoUrl)) //
				.placeholder(R.drawable.empty_photo) //
				.error(R.drawable.empty_photo) //
				.tag(context) //
				.into(ivImage);
		
		// Only a background tap or back closes this popup; it has no close button.
		popupView.findViewById(R.id.popup_bg).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pw.dismiss();
			}
		});
		
		pw.getContentView().setFocusableInTouchMode(true);
		pw.getContentView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ( keyCode == KeyEvent.KEYCODE_BACK ) {
					pw.dismiss();
				}
				return true;
			}
		});
	}

	/**
	 * Full-screen popup asking the member to complete the profile. The enter button opens
	 * SelfProfileActivity for the current member; close, a background tap and back dismiss it.
	 */
	@Deprecated
	public static void showFillinProfileReminderPopUp(final Context context,View view) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View popupView = inflater.inflate(R.layout.popup_fill_in_profile_reminder, null, false);
		
		final PopupWindow pw = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,true);
		pw.showAtLocation(popupAnchor(context, view, popupView), Gravity.CENTER, 0, 0);
		
		Button btnEnterInformation = (Button)popupView.findViewById(R.id.btnEnterInformation);
		btnEnterInformation.setFocusable(true);
		btnEnterInformation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// The member data is stored on SelfProfileActivity before the start call, so it is
				// in place when that activity is created; the member key also goes into the intent
				// as userKey.
				SelfProfileActivity.setTempMemberData(AppGlobal.mMember());

				Intent intent = new Intent(v.getContext(),SelfProfileActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("userKey", AppGlobal.mMember().mPkey);
				v.getContext().startActivity(intent);
				pw.dismiss();
			}
		});
		popupView.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pw.dismiss();
			}
		});
		popupView.findViewById(R.id.popup_bg).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pw.dismiss();
			}
		});
		popupView.findViewById(R.id.popup_parent).setOnClickListener(null);
		
		pw.getContentView().setFocusableInTouchMode(true);
		pw.getContentView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ( keyCode == KeyEvent.KEYCODE_BACK ) {
					pw.dismiss();
				}
				return true;
			}
		});
	}
	

	/**
	 * Full-screen popup for pending chat messages, showing up to four pending members' photos and
	 * a button leading to the payment plan screen.
	 */
	@Deprecated
	public static void showPendingChatMsgReminderPopUp(final Context context,View view,ArrayList<Member> pendingMembers) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View popupView = inflater.inflate(R.layout.popup_pending_chat_message_reminder, null, false);
		
		final PopupWindow pw = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,true);
		pw.showAtLocation(popupAnchor(context, view, popupView), Gravity.CENTER, 0, 0);
		
		TextView tvContent = (TextView)popupView.findViewById(R.id.tvContent);
		// Uses general_he when the current member's gender, trimmed and lowercased, is female, and
		// general_she otherwise, including a null gender. The result is formatted into the content
		// string.
		tvContent.setText( context.getResources().getString(R.string.pending_msg_popup_content1,(AppGlobal.mMember().mGender!=null&&AppGlobal.mMember().mGender.trim().toLowerCase().equals("female")?context.getResources().getString(R.string.general_he):context.getResources().getString(R.string.general_she))) );
		
		// Show at most four pending members' photos
		for(int i=0;i<pendingMembers.size();i++){
			
			// Each index fills its own ImageView and makes it visible; slots past the list's size
			// keep their layout visibility, so an empty list shows no photos. Photos are cropped
			// to circles with the opposite-gender placeholder.
			if(i==0){
				Picasso.with(context) //
						.load(AppGlobal.getPhotoUrl(pendingMembers.get(i).mPhoto)) //
						.transform(new CropCircleTransformation()) //
						.placeholder(getEmptyCircleProfileResInv()) //
						.error(getEmptyCircleProfileResInv()) //
						.tag(context) //
						.into((ImageView)popupView.findViewById(R.id.ivUserProfilePic1));
				popupView.findViewById(R.id.ivUserProfilePic1).setVisibility(View.VISIBLE);
			} else if(i==1){
				Picasso.with(context) //
						.load(AppGlobal.getPhotoUrl(pendingMembers.get(i).mPhoto)) //
						.transform(new CropCircleTransformation()) //
						.placeholder(getEmptyCircleProfileResInv()) //
						.error(getEmptyCircleProfileResInv()) //
						.tag(context) //
						.into((ImageView)popupView.findViewById(R.id.ivUserProfilePic2));
				popupView.findViewById(R.id.ivUserProfilePic2).setVisibility(View.VISIBLE);
			} else if(i==2){
				Picasso.with(context) //
						.load(AppGlobal.getPhotoUrl(pendingMembers.get(i).mPhoto)) //
						.transform(new CropCircleTransformation()) //
						.placeholder(getEmptyCircleProfileResInv()) //
						.error(getEmptyCircleProfileResInv()) //
						.tag(context) //
						.into((ImageView)popupView.findViewById(R.id.ivUserProfilePic3));
				popupView.findViewById(R.id.ivUserProfilePic3).setVisibility(View.VISIBLE);
			} else if(i==3){
				Picasso.with(context) //
						.load(AppGlobal.getPhotoUrl(pendingMembers.get(i).mPhoto)) //
						.transform(new CropCircleTransformation()) //
						.placeholder(getEmptyCircleProfileResInv()) //
						.error(getEmptyCircleProfileResInv()) //
						.tag(context) //
						.into((ImageView)popupView.findViewById(R.id.ivUserProfilePic4));
				popupView.findViewById(R.id.ivUserProfilePic4).setVisibility(View.VISIBLE);
				// Stops after the fourth photo; a list of seven members fills slots one to four
				// and ignores the rest.
				break;
			}
			
		}

		
		Button btnBecomeVIP = (Button)popupView.findViewById(R.id.btnBecomeVIP);
		btnBecomeVIP.setFocusable(true);
		btnBecomeVIP.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(),PaymentPlanActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				v.getContext().startActivity(intent);
				// The dialog transition runs after the payment screen starts and before the popup
				// is dismissed.
				AnimationHelper.intentDialogAnimation(v.getContext());
				pw.dismiss();
			}
		});
		popupView.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pw.dismiss();
			}
		});
		popupView.findViewById(R.id.popup_bg).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pw.dismiss();
			}
		});
		popupView.findViewById(R.id.popup_parent).setOnClickListener(null);
		
		pw.getContentView().setFocusableInTouchMode(true);
		pw.getContentView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ( keyCode == KeyEvent.KEYCODE_BACK ) {
					pw.dismiss();
				}
				return true;
			}
		});
	}
	
	
	/**
	 * Stores the listener in the single static slot, replacing any earlier one.
	 */
	public static void setListener(AppStatusAlertListener listener){
		GeneralHelper.appStatusAlertListener = listener;
	}
	
	/**
	 * Check whether the app is no longer blocked by a busy status.
	 * @param context context
	 * @return pass check
	 */
	public static boolean canUseApp(Context context){

		// An empty stored start time means no block is active, and the check passes at once.
		// Otherwise the value must parse as epoch milliseconds, or Long.parseLong throws
		// NumberFormatException.
		String startBlockUseTime = AppGlobal.getSharedAppStatus(context,AppGlobal.AppStatus_StartBlockUseTime);
		
		if(!startBlockUseTime.isEmpty()){
			
			String reconnectInterval = AppGlobal.getSharedAppStatus(context,AppGlobal.AppStatus_ReConnectInterval);

			// Seconds from now to the stored time, negative once it has passed; the division by
			// 1000 truncates toward zero.
			long resetMillisecond = (Long.parseLong(startBlockUseTime)-System.currentTimeMillis())/1000;
			
			// Blocks until the stored time is more than the reconnect interval, in seconds, in the
			// past; an empty interval counts as 0. Example: stored 10 seconds ago with interval 30
			// gives -10 > -30, so blocked. At 40 seconds ago it gives -40 > -30, false, so the
			// start time is cleared and the check passes.
			if(resetMillisecond > -Integer.parseInt( reconnectInterval.isEmpty() ? "0" : reconnectInterval ) ){
				
				//Show Alert
				isPassAppStatusChecking(context, 5, "" , "");
				
				return false;
				
			} else {
				// Clearing the start time makes later calls take the empty branch and pass without
				// parsing.
				AppGlobal.setSharedAppStatus(context, AppGlobal.AppStatus_StartBlockUseTime,"");
			}
		}
		return true;
	}
	
	
	/**
	 * check App status
	 * @param context context
	 * @param appStatusType type
	 * @param errorMessage error message
	 * @param forceUpdateURL force update url
	 * @return true if status ok, else false
     */
	public static boolean isPassAppStatusChecking(Context context,int appStatusType, final String errorMessage , final String forceUpdateURL ){
		
		// Type 0 passes before any state is read, even while an alert is showing.
		if(appStatusType==0){
			return true;
		}
		
		if(isAppStatusAlertShown)
			return false;

		final Activity activity;
		
		// When no current activity is recorded, falls back to casting the given context, which
		// must then be an Activity.
		if( MyApplication.getApplication().mCurrentActivity == null){
			activity = (Activity)context;
		} else {
			activity = MyApplication.getApplication().mCurrentActivity;
		}
		
		// A type 2 alert skipped less than a day ago passes without showing anything; the skip
		// window does not affect other types.
		if(appStatusType == 2 && forceUpdateIgroneTime!=null && forceUpdateIgroneTime.getTimeInMillis() > Calendar.getInstance().getTimeInMillis() ){
			return true;
		}
		
		// Defaults for a type that matches no branch below: the confirm label and the caller's
		// message unchanged.
		String updateBtnText = context.getResources().getString(R.string.general_confirm);
		String ignoreForceUpdateBtnText = context.getResources().getString(R.string.general_skip);
		
		String message=errorMessage;

		// Types 1 and 2 use the update-now label. Type 3 shows a maintenance message with the app
		// name unless a message is given, and type 5 shows the busy retry message unless one is
		// given; both use the close label.
		if(appStatusType == 1 || appStatusType == 2){
			
			updateBtnText = context.getResources().getString(R.string.alert_update_confirm_now);
			
		} else if(appStatusType == 3){
			
			updateBtnText = context.getResources().getString(R.string.general_close);
			
			if(errorMessage!=null && errorMessage.length()>0){
				
				message = errorMessage;
				
			} else {

				String appName = activity.getResources().getString(R.string.app_name);

				message = activity.getResources().getString(R.string.Alert_Message_Maintenance, appName);

			}
			
		} else if(appStatusType == 5){

			updateBtnText = context.getResources().getString(R.string.general_close);
			
			if(errorMessage!=null && errorMessage.length()>0){
				
				message = errorMessage;

			} else {

				message = context.getResources().getString(R.string.DataLoader_Retry_Busy);
			}
		}

		// The alert is built on the chosen activity rather than the passed context, so it attaches
		// to the recorded current activity when there is one.
		weDateAlertView alertView = new weDateAlertView(activity);
		alertView.setTitle( activity.getResources().getString(R.string.Activity_Msg_Alert_Title));
		alertView.addMessage(message);
		
		
		// Only type 2 gets a skip button. It clears the shown flag, opens a one-day skip window
		// and then notifies the listener.
		if(appStatusType == 2){
			alertView.addButton(ignoreForceUpdateBtnText, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isAppStatusAlertShown = false;

					forceUpdateIgroneTime = Calendar.getInstance();
					forceUpdateIgroneTime.add(Calendar.SECOND, Force_Update_Igrone_Second);

					if(appStatusAlertListener!=null)	appStatusAlertListener.didAppStatusAlertCancel();
				}
			});

		}
		
		final int status = appStatusType;

		final Activity mActivity = activity;
		// For types 1 and 2 the button opens the store page for this package, or forceUpdateURL
		// when that is not blank; forceUpdateURL must not be null for these types, since it is
		// trimmed here. The shown flag is not reset on this path. Every other type calls
		// System.exit(1).
		alertView.addButton(updateBtnText, new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (status == 1 || status == 2) {
					Intent intent = new Intent(Intent.ACTION_VIEW);

					String url = "market://details?id=" + mActivity.getPackageName();

					if (forceUpdateURL.trim().length() > 0)
						url = forceUpdateURL;

					intent.setData(Uri.parse(url));

					mActivity.startActivity(intent);

				} else {

					System.exit(1);

					Intent i = new Intent(mActivity, SplashActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("isQuitApp", "true");
					mActivity.startActivity(i);
				}
			}
		});

		// Not cancelable, so back or an outside tap cannot close it; only its buttons act.
		alertView.setCancelable(false);
		
		alertView.show(activity);

		// Set after show; the false return tells the caller the status check failed while the
		// alert is up.
		isAppStatusAlertShown = true;
		
		return false;
	}
	
	/**
	 * Assert input string is valid
	 * @param target
	 * @return whether target string is valid.
     */
	public static boolean isValidString( String target ){
		// Rejects null, blank text and the exact text "null"; the literal check is not trimmed, so
		// " null " is accepted while "null" is rejected.
		return target != null && !target.trim().isEmpty() && !target.equals("null");
	}
	
	/**
	 * Show keyboard
	 * @param context
     */
	public static void showKeyboard( Context context ){
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) 
		{
			// With a focused text field the keyboard is shown directly. Otherwise SHOW_FORCED
			// toggles the keyboard, so calling this while the keyboard is visible hides it.
			View focus = context instanceof Activity ? ((Activity)context).getCurrentFocus() : null;
			if (focus != null && focus.onCheckIsTextEditor())
				imm.showSoftInput(focus, InputMethodManager.SHOW_FORCED);
			else
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}	
	}
	
	//region Profile Photo Image

	public static int getEmptyProfileRes(){
		// Placeholder for the current member's own gender; each of these four methods reads
		// AppGlobal.mMember() on every call.
		return AppGlobal.mMember().isFemale() ? R.drawable.empty_profile_photo_female : R.drawable.empty_profile_photo_male;
	}

	public static int getEmptyCircleProfileRes(){
		return AppGlobal.mMember().isFemale() ? R.drawable.empty_circle_photo_female : R.drawable.empty_circle_photo_male;
	}

	/**
	 * The Inv variants return the placeholder of the opposite gender, as used for other members'
	 * photos in the pending-message popup.
	 */
	public static int getEmptyProfileResInv(){
		return AppGlobal.mMember().isFemale() ? R.drawable.empty_profile_photo_male : R.drawable.empty_profile_photo_female;
	}

	public static int getEmptyCircleProfileResInv(){
		return AppGlobal.mMember().isFemale() ? R.drawable.empty_circle_photo_male : R.drawable.empty_circle_photo_female;
	}

	//endregion
}
