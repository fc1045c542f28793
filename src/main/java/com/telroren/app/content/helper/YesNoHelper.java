/*
 * Queues the user's yes/no choices on members and sends them to the server through a YesNoRequest,
 * one at a time or as a batched comma-joined list, allowing each choice only when a cached right
 * check grants it. addYesNo checks getRightStatus, then puts a granted member either on the single
 * queue, which is sent at once through sendNext, or on the list queue, which is sent after an
 * interval or once it reaches a size limit. The request callbacks pop or clear what they sent,
 * clear the in-flight flag and call sendNext again, so the queues drain in order. Replies that
 * report unread matches queue ChatRecommendActivity intents, which are shown spaced apart using a
 * last-shown time kept in SharedPreferences. Registered delegates are told when each member's
 * choice finishes or fails.
 */
package com.telroren.app.content.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;

import com.telroren.app.R;
import com.telroren.app.content.MyApplication;
import com.telroren.app.content.activity.chat.ChatDetailActivity;
import com.telroren.app.content.activity.chat.ChatRecommendActivity;
import com.telroren.app.content.activity.managephoto.UploadPhotoActivity;
import com.telroren.app.content.activity.matchedMember.ChatMatchedMemberListActivity;
import com.telroren.app.content.activity.payment.PaymentPlanActivity;
import com.telroren.app.content.activity.userbcchat.UserBCChatActivity;
import com.telroren.app.content.global.AppBuildInType;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.module.Member;
import com.telroren.app.content.module.UserBCChat;
import com.telroren.app.framework.alertview.weDateAlertView;
import com.telroren.app.framework.connection.Connectivity;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.request.UserBCChatRequest;
import com.telroren.app.request.YesNoRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance is shared through getSharedHelper, and it registers itself as the delegate of both
 * request objects, so every server reply comes back into the did... methods below.
 */
public class YesNoHelper implements YesNoRequest.Delegate, UserBCChatRequest.Delegate {

	/**
	 * Created lazily on first use; it keeps the context passed by that first caller.
	 */
	private static YesNoHelper sYesNoHelper;

    /**
     * Returned by getRightStatus; Requesting means no right-check result has been cached yet.
     */
    public static final int kCheckRightStatus_Requesting = 0;
    public static final int kCheckRightStatus_Granted = 1;
    public static final int kCheckRightStatus_Decline = 2;

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static YesNoHelper getSharedHelper(Context context) {
        if (sYesNoHelper == null)
        	sYesNoHelper = new YesNoHelper(context);
        return sYesNoHelper;
    }
    
	/**
	 * Finished and Fail are called with the member's pkey so listeners can update that member's
	 * row.
	 */
	public interface YesNoHelperDelegate {
		void YesNoHelperAddYesNo(String pkey);
		void YesNoHelperAddYesNoFinished(Boolean isYes, String pkey);
		void YesNoHelperAddYesNoFail(String pkey);
	}

	private Context mContext;
	/**
	 * Must be set through setCurrentActivity before replies arrive, because it is used to start
	 * activities, show alerts and read preferences.
	 */
	private Activity mActivity;
	private ArrayList<YesNoHelperDelegate> mDelegates;
	private YesNoRequest mYesNoRequest;
	/**
	 * True while a single ClickYesNo request is pending; sendNext will not start another while it
	 * is set.
	 */
	private boolean mIsQueueRequesting;
	/**
	 * True while a batched ClickYesNoList request is pending.
	 */
	private boolean mIsListQueueRequesting;
	/**
	 * Stops scheduleSendYesNoList from posting a second delayed send while one is already waiting.
	 */
	private boolean mHasScheduleSendYesNo = false;
	/**
	 * The single-send queue; its head is the member whose request is in flight, and the reply
	 * handlers pop it.
	 */
	private ArrayList<Member> mMemberQueue;
	public ArrayList<String> mAddedMembers;
	/**
	 * The yes/no choice and the from flag for each queued member, keyed by the member itself.
	 */
	private Map<Member, Boolean> mYesNoQueue;
	private Map<Member, Boolean> mFromQueue;
	/**
	 * Members waiting for the next batch; after sending they move to the Sent copies, which are
	 * kept until the reply so a failure can be reported per member.
	 */
	private ArrayList<Member> mMemberListQueue;
	private ArrayList<Member> mSentMemberListQueue;
	private Map<Member, Boolean> mYesNoListQueue;
	private Map<Member, Boolean> mSentYesNoListQueue;
	/**
	 * Time when the first member of the current batch was queued; 0 means no batch is timing.
	 */
	private long mSendYesNoDate = 0;


	/**
	 * Members already counted toward today's yes total, so repeated clicks on one member count
	 * once.
	 */
	private ArrayList<Member> mCountClickYes;

	/**
	 * Filled from the right-check reply; a limit of -1 lets getRightStatus grant without comparing
	 * counts.
	 */
	private int mNumAlreadyClickToday;
	private boolean mIsUserHasRight;
	private int mMaxDailyLimitClickForNonVIP;

	private int mShowPopUpType;

	private String mRightMessage;
	private boolean mIsRightRequesting;
	private boolean mIsCheckedRight;
	private String mBecomeVIPToUseUnlimitedYesNo;
	private UserBCChatRequest mUserBCChatRequest;
	private boolean mShowChatRecommendPopup;
        
        private static final String kLastShowTimeMatchedPopup = "kLastShowTimeMatchedPopup";
        /**
         * Minimum number of seconds between two matched-member popups.
         */
        private static final int timeIntervalShowMatchedPopup = 10; // seconds

    /**
     * Pending ChatRecommendActivity intents; the head is the popup being shown or waiting to be
     * shown.
     */
    private ArrayList<Intent> mChatRecommendIntentQueue;
    /**
     * new Handler() binds to the constructing thread's Looper, so the delayed retries and popups
     * run on that thread.
     */
    private Handler mHandle;

	public YesNoHelper(Context context) {
		super();

		mContext = context;
		mYesNoRequest = new YesNoRequest(mContext);
		mYesNoRequest.mDelegate = this;
		mUserBCChatRequest = new UserBCChatRequest(mContext);
		mUserBCChatRequest.mDelegate = this;
		mDelegates = new ArrayList<YesNoHelperDelegate>();
		mMemberQueue = new ArrayList<Member>();
		mAddedMembers = new ArrayList<String>();
		mYesNoQueue = new HashMap<Member, Boolean>();
		mFromQueue = new HashMap<Member, Boolean>();
		mCountClickYes = new ArrayList<Member>();
		mMemberListQueue = new ArrayList<Member>();
		mYesNoListQueue = new HashMap<Member, Boolean>();
		mSentMemberListQueue = new ArrayList<Member>();
		mSentYesNoListQueue = new HashMap<Member, Boolean>();
		mChatRecommendIntentQueue = new ArrayList<Intent>();

		mHandle = new Handler();
	}

	/**
	 * Adding the same delegate twice is ignored, so it is never notified twice.
	 */
	public void addDelegate(YesNoHelperDelegate delegate) {
		if (!mDelegates.contains(delegate)) {
			mDelegates.add(delegate);
		}
	}

	public void removeDelegate(YesNoHelperDelegate delegate) {
		if (mDelegates.contains(delegate)) {
			mDelegates.remove(delegate);
		}
	}

	public void setCurrentActivity(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Covers members still waiting or in flight on the single queue plus members in an unsent
	 * batch; members of a batch already sent are not included.
	 */
	public ArrayList<String> getAddedMemberPkeys() {
		ArrayList<String> pkeys = new ArrayList<String>();

		for (Member member : mMemberQueue) {
			pkeys.add(member.mPkey);
		}

		for (Member member : mMemberListQueue) {
			pkeys.add(member.mPkey);
		}

		return pkeys;
	}

	/**
	 * The single queue always goes first; the batch is looked at only when no single request can
	 * start.
	 */
	private void sendNext() {
		if (!mIsQueueRequesting && mMemberQueue.size() > 0) {
			mIsQueueRequesting = true;
			Member member = mMemberQueue.get(0);
			Boolean isYes = mYesNoQueue.get(member);
			Boolean fromYesNo = mFromQueue.get(member);

			mYesNoRequest.ClickYesNo(isYes, member.mPkey, fromYesNo);
		} else if (!mIsListQueueRequesting && mMemberListQueue.size() > 0) {
			// Gives minus the seconds since the batch started, e.g. a batch started 3 s ago gives
			// -3, and with an interval of 5, -3 > -5, so it keeps waiting; at 6 s, -6 fails the
			// test and the batch is sent.
			long timeDiff = (mSendYesNoDate - System.currentTimeMillis()) / 1000;
			// With yesNoMaxInQueue at 5, four waiting members are scheduled and a fifth forces an
			// immediate send.
			if (mMemberListQueue.size() < AppBuildInType.SharedBuildType().getIntegerValue("yesNoMaxInQueue",(Integer) 5) && timeDiff > -AppBuildInType.SharedBuildType().getIntegerValue("yesNoSendInterval", 5)) {
				scheduleSendYesNoList();
			} else {
				sendYesNoListImmediately();
			}
		} else if (mMemberQueue.size() == 0 && mMemberListQueue.size() == 0) {
			// Once both queues are empty, badges are reloaded so they show the new results.
			BadgeReloadHelper.SharedHelper(mContext).setReloadNow();
		}
	}

	/**
	 * Members A and B with yes and no produce "A,B" and "true,false"; the pending lists are then
	 * cleared and the sent copies keep them until the reply.
	 */
	public void sendYesNoListImmediately() {
		if (mMemberListQueue.size() > 0) {
			mIsListQueueRequesting = true;

			String memberList = "";
			String yesNoList = "";

			for (int i = 0; i < mMemberListQueue.size(); i++) {
				memberList += ((memberList == "") ? "" : ",")
						+ mMemberListQueue.get(i).mPkey;
				yesNoList += ((yesNoList == "") ? "" : ",")
						+ mYesNoListQueue.get(mMemberListQueue.get(i))
								.toString();
				mSentMemberListQueue.add(mMemberListQueue.get(i));
				mSentYesNoListQueue.put(mMemberListQueue.get(i),
						mYesNoListQueue.get(mMemberListQueue.get(i)));
			}

			mMemberListQueue.clear();
			mYesNoListQueue.clear();
			// Resetting to 0 makes the next added member start a new batch timer.
			mSendYesNoDate = 0;

			mYesNoRequest.ClickYesNoList(yesNoList, memberList);

		}
	}

	/**
	 * A full batch is handed to sendNext at once; otherwise a single delayed sendNext is posted
	 * after yesNoSendInterval seconds.
	 */
	private void scheduleSendYesNoList() {
		if (mMemberListQueue.size() >= AppBuildInType.SharedBuildType().getIntegerValue("yesNoMaxInQueue", 5)) {
			sendNext();
		} else if (!mHasScheduleSendYesNo) {
			mHasScheduleSendYesNo = true;
			new Handler().postDelayed(new Runnable() {
				public void run() {
					// Cleared before sendNext so a later addition can schedule a new delayed send.
					mHasScheduleSendYesNo = false;
					sendNext();
				}
			}, AppBuildInType.SharedBuildType().getIntegerValue("yesNoSendInterval", 5) * 1000);
		}
	}

	/**
	 * Defaults to the single queue, which is sent at once.
	 */
	public void addYesNo(Member member, Boolean isYes, Boolean fromYesNo) {
		addYesNo(member, isYes, fromYesNo, false);
	}

	public void addYesNo(final Member member, final Boolean isYes,
			final Boolean fromYesNo, final Boolean scheduleToSend) {
		if (member == null)
			return;
		// A member already in either queue is ignored; the check uses the Member's equals method.
		if (mMemberQueue.contains(member))
			return;
		if (mMemberListQueue.contains(member))
			return;

		int rightStatus = getRightStatus();

		if (rightStatus == kCheckRightStatus_Granted) {
			// isYes is unboxed here, so it must not be null.
			if (isYes) {
				addCountClickYes(member);
			}

			mAddedMembers.add(member.mPkey);

			if (scheduleToSend) {
				mMemberListQueue.add(member);
				mYesNoListQueue.put(member, isYes);

				// Only the first member of a batch sets the time, so the interval counts from the
				// oldest waiting member.
				if (mSendYesNoDate == 0) {
					mSendYesNoDate = System.currentTimeMillis();
				}
				scheduleSendYesNoList();

			} else {
				mMemberQueue.add(member);
				mYesNoQueue.put(member, isYes);
				mFromQueue.put(member, fromYesNo);
				sendNext();
			}

		} else if (rightStatus == kCheckRightStatus_Decline) {

			// When declined, every delegate hears of the failure before the alert is shown.
			for (YesNoHelperDelegate delegate : mDelegates) {
				delegate.YesNoHelperAddYesNoFail(member.mPkey);
			}

			if (Connectivity.isNetworkConnected(mContext)) {
				showNoRightMessage();
			} else {
				AppGlobal.showAlertConfirmOnly(
						mContext,
						mContext.getResources().getString(
								R.string.NoNetwork_Error), null);
			}
		} else {
			// Each retry calls checkYesNoRight again, which does nothing while a queue request is
			// pending, so retries repeat every second until a result is cached.
			checkYesNoRight();

			// retry once the right check has had time to complete
			mHandle.postDelayed(new Runnable() {
				public void run() {
					addYesNo(member, isYes, fromYesNo, scheduleToSend);
				}
			}, 1000);
		}
	}

	public void getUnreadMatchedUserList() {
		mYesNoRequest.getUnreadMatchedUserList();
	}

	/**
	 * Clears only the single queue; if its request is still in flight, the reply handler sees an
	 * empty queue and just calls sendNext.
	 */
	public void clearAllYesNo() {
		mMemberQueue.clear();
		mYesNoQueue.clear();
	}

	/**
	 * Skipped while any click request is pending, which is why addYesNo keeps retrying.
	 */
	public void checkYesNoRight() {
		if (!mIsQueueRequesting && !mIsListQueueRequesting) {
			mIsRightRequesting = true;
			mYesNoRequest.requestCheckYesNoRight();
		}
	}

	/**
	 * Checked, with the right, a limit of 10 and 10 yes clicks today gives Decline; a limit of -1
	 * gives Granted whatever the count; a failed check leaves the right false, so it gives
	 * Decline.
	 */
	public int getRightStatus() {
		if (mIsCheckedRight) {
			if (mIsUserHasRight) {
				if (mMaxDailyLimitClickForNonVIP == -1
						|| getClickedYesCount() < mMaxDailyLimitClickForNonVIP) {
					return kCheckRightStatus_Granted;
				}
			}
			return kCheckRightStatus_Decline;
		} else {
			return kCheckRightStatus_Requesting;
		}
	}

	private int getClickedYesCount() {
		return mNumAlreadyClickToday;
	}

	/**
	 * Only members whose mIsReplyCase is explicitly false count; null or true adds nothing.
	 */
	private void addCountClickYes(Member member) {
		if (!mCountClickYes.contains(member)) {
			if (member.mIsReplyCase != null && !member.mIsReplyCase) {
				mCountClickYes.add(member);
				mNumAlreadyClickToday++;
			}
		}
	}

	/**
	 * The upload-photo type opens an activity; any other type shows an alert whose text is the VIP
	 * message when it is non-empty, else the right-check message.
	 */
	public void showNoRightMessage() {
		if (mShowPopUpType == AppBuildInType.POPUP_UPLOAD_PHOTO_REMINDER) {
			this.showPopUpWithType(mActivity, mShowPopUpType);
		} else {
			String message = mRightMessage;

			if (mBecomeVIPToUseUnlimitedYesNo != null
					&& mBecomeVIPToUseUnlimitedYesNo.length() > 0) {
				message = mBecomeVIPToUseUnlimitedYesNo;
			}

			// Only the payment type adds a button that opens the payment plan screen.
			if (mShowPopUpType == AppBuildInType.POPUP_PAYMENT) {
				weDateAlertView alert = new weDateAlertView(mActivity);
				alert.setTitle(R.string.yes_no_check_right_alert_title);
				alert.addMessage(message);
				alert.addButton(R.string.general_cancel, null);
				alert.addButton(R.string.yes_no_alert_become_vip_title,
						new View.OnClickListener() {
							public void onClick(View view) {
								showPayment("");
							}
						});
				alert.show(mActivity);
			} else {
				weDateAlertView alert = new weDateAlertView(mActivity);
				alert.setTitle(R.string.yes_no_check_right_alert_title);
				alert.addMessage(message);
				alert.addButton(R.string.yes_no_check_right_alert_confirm,
						null);
				alert.show(mActivity);
			}
		}
	}

	private void showPayment(String desc) {
		Intent intent = new Intent(mActivity, PaymentPlanActivity.class);
		intent.putExtra("desc", desc);
		// Marks the payment screen as opened from the yes/no flow.
		intent.putExtra("comeFrom", "yesNo");
		mActivity.startActivity(intent);

		AnimationHelper.intentDialogAnimation(mActivity);
	}

	/**
	 * Only the upload-photo type does anything; any other type is ignored.
	 */
	public void showPopUpWithType(Activity activity, int popUpType) {
		if (popUpType == AppBuildInType.POPUP_UPLOAD_PHOTO_REMINDER) {
			Intent intent = new Intent(activity, UploadPhotoActivity.class);
			intent.putExtra("isPopup", true);
			activity.startActivity(intent);

			AnimationHelper.intentDialogAnimation(activity);

		}
	}

	/**
	 * Clearing mIsCheckedRight makes getRightStatus return Requesting, so the next addYesNo runs a
	 * fresh check.
	 */
	public void resetRightInfo() {
		mRightMessage = "";
		mNumAlreadyClickToday = 0;
		mMaxDailyLimitClickForNonVIP = 0;
		mBecomeVIPToUseUnlimitedYesNo = "";

		mIsCheckedRight = false;
		mIsUserHasRight = false;
		mIsRightRequesting = false;
		mShowPopUpType = 0;
	}

	public void didYesNoRequest_UnreadCountFinished(int totalUnread,
			int totalUnreadMatch, int totalUnreadChat, int totalUnreadLike) {
		// Only clears the flag set when a click reply carried error code 7.
		if (mShowChatRecommendPopup) {
			mShowChatRecommendPopup = false;
		}
	}

	public void didYesNoRequest_ClickYesNoFinished(boolean isSuccess,
			int errorCode, int totalUnreadMatch,
			ArrayList<Member> chatRecommendList, boolean canCallInApp) {
		// Assumes the reply belongs to the head of mMemberQueue; an empty queue means it was cleared.
		if (mMemberQueue.size() == 0) {
			mIsQueueRequesting = false;
			sendNext();
			return;
		}
		// The head of the queue is the member this reply belongs to; success opens a chat with
		// that member's details.
		Member member = mMemberQueue.get(0);

		if (isSuccess) {
			Intent intent = new Intent(mActivity, ChatDetailActivity.class);
			intent.putExtra("fromYesNo", true);
			intent.putExtra("memberKey", member.mPkey);
			intent.putExtra("memberPhoto", member.mPhoto);
			intent.putExtra("memberName", member.mName);
			intent.putExtra("memberAge", member.mAge);
			intent.putExtra("memberLocation", member.mLocation);
			intent.putExtra("memberIndustry", member.mIndustry);
			mActivity.startActivity(intent);

		} else {
			// On failure the member is marked as liked; error code 6 requests the fill-content
			// popup and 7 asks for unread counts.
			member.mIsLiked = true;

			if (errorCode == 6) {
				mUserBCChatRequest
						.fillContentPopUp(String
								.valueOf(0));
			} else if (errorCode == 7) {
				mShowChatRecommendPopup = true;
				mYesNoRequest.getUnreadCount();
			}
		}

		if (totalUnreadMatch > 0) {
			showUnreadMatchedPopup(totalUnreadMatch, chatRecommendList,
					canCallInApp);
		}

		for (YesNoHelperDelegate delegate : mDelegates) {
			delegate.YesNoHelperAddYesNoFinished(isSuccess, member.mPkey);
		}

		// The choice and the queue head are removed only after the delegates have been told.
		mYesNoQueue.remove(member);
		mMemberQueue.remove(0);

		// Cleared before sendNext so the next queued member can be sent.
		mIsQueueRequesting = false;

		sendNext();
	}

	public void didYesNoRequest_ClickYesNoListFinished(boolean isSuccess,
			int errorCode, int totalUnreadMatch,
			ArrayList<Member> chatRecommendList, boolean canCallInApp) {

		// A batch reply has no single member, so only the popups and the sent copies are handled
		// here.
		if (errorCode == 6) {
			mUserBCChatRequest
					.fillContentPopUp(String
							.valueOf(0));
		} else if (errorCode == 7) {
			mShowChatRecommendPopup = true;
			mYesNoRequest.getUnreadCount();
		}

		if (totalUnreadMatch > 0) {
			showUnreadMatchedPopup(totalUnreadMatch, chatRecommendList,
					canCallInApp);
		}

		// The sent copies are dropped whatever the result, because they exist only to report
		// failures.
		mSentMemberListQueue.clear();
		mSentYesNoListQueue.clear();

		mIsListQueueRequesting = false;

		sendNext();
	}

	@Override
	public void didYesNoRequest_GetListFinished(YesNoRequest request,
			ArrayList<Member> matchList) {

	}

	public void didYesNoRequest_GetUnreadMatchedUserListFinished(
			int totalUnreadMatch, ArrayList<Member> chatRecommendList,
			boolean canCallInApp) {
		if (totalUnreadMatch > 0) {
			showUnreadMatchedPopup(totalUnreadMatch, chatRecommendList,
					canCallInApp);
		}
	}

	public void clearUnreadMatchedPopupQueue(){
		mChatRecommendIntentQueue.clear();
	}

	public void showUnreadMatchedPopup(int totalUnreadMatch,
			ArrayList<Member> chatRecommendList, boolean canCallInApp) {
		// Nothing is queued while the matched-member list screen is open or when there are no
		// members to recommend.
		if (!ChatMatchedMemberListActivity.isActivityShown && chatRecommendList != null
				&& chatRecommendList.size() > 0) {

                    if (showMatchedPopupViewValidation()) {
                        
                        Intent intent = new Intent(mActivity,
                                        ChatRecommendActivity.class);
                        intent.putParcelableArrayListExtra("memberList", chatRecommendList);
                        intent.putExtra("canSentMsg", (boolean) canCallInApp);
                        intent.putExtra("totalUnreadMatchedRecord", (int) totalUnreadMatch);

                        // only start directly when no popup is already queued
                        if (mChatRecommendIntentQueue.size() <= 0) {
                            
                            long viewedTimeDiff = getMatchedPopupViewTimeDiff();
                            
                            if (viewedTimeDiff >= timeIntervalShowMatchedPopup) {
                                mActivity.startActivity(intent);
                            } else {
                                long postTime = (timeIntervalShowMatchedPopup - viewedTimeDiff);
                                mHandle.postDelayed(matchedPopupRunnable, postTime * 1000);
                            }
                        }

                        // Applied whenever an intent is accepted, even when its start is deferred.
                        AnimationHelper.intentDialogAnimation(MyApplication.getApplication().mCurrentActivity);

                        // Added even when started directly, so the head of the queue is always the
                        // popup on screen or about to be.
                        mChatRecommendIntentQueue.add(intent);
                    }
		}
	}


        /**
         * Shows the head without removing it; if the current screen blocks popups, the head is
         * dropped through showNextUnreadMatchedPopup.
         */
        private Runnable matchedPopupRunnable = new Runnable() {
            public void run() {
                
                if(mChatRecommendIntentQueue.size() > 0) {
                    
                    if (showMatchedPopupViewValidation()) {

                        Intent intent = mChatRecommendIntentQueue.get(0);
                        mActivity.startActivity(intent);
                        MyApplication.getApplication().mCurrentActivity.overridePendingTransition(R.anim.top_to_bottom, R.anim.bottom_to_top);
                        
                    } else {
                        showNextUnreadMatchedPopup();
                    }
                    
                } else {
                    showNextUnreadMatchedPopup();
                }
                
            }
        };

        
	/**
	 * Drops the current popup, stores now as the last show time and, if more remain, schedules the
	 * next after 10000 ms, the same 10 seconds as timeIntervalShowMatchedPopup.
	 */
	public void showNextUnreadMatchedPopup() {
            
                    if (mChatRecommendIntentQueue.size() > 0) {
                        mChatRecommendIntentQueue.remove(0);
                    }

                    SharedPreferences preferences = mActivity.getSharedPreferences("weDate", 0);
                    Date now = new Date();
                    preferences.edit().putLong(kLastShowTimeMatchedPopup, now.getTime()).apply();

                    if (mChatRecommendIntentQueue.size() > 0) {
                        mHandle.postDelayed(matchedPopupRunnable, 10000);
                    }
		}
        
    /**
     * Popups are held back while the payment plan or matched-member list screen is current.
     */
    private boolean showMatchedPopupViewValidation() {
        
        boolean shouldShow = true;
        
        Activity currentActivity = MyApplication.getApplication().mCurrentActivity;
        
        if (currentActivity instanceof PaymentPlanActivity) {
            shouldShow = false;
        }
            
        if (currentActivity instanceof ChatMatchedMemberListActivity) {
            shouldShow = false;
        }
        
        return shouldShow;
    }
    
    /**
     * With no stored time the default 0 makes the difference the current epoch seconds, far over
     * 10, so the first popup shows at once.
     */
    private long getMatchedPopupViewTimeDiff()
    {
        SharedPreferences preferences = mActivity.getSharedPreferences("weDate", 0);
        
        long lastShowTime = preferences.getLong(kLastShowTimeMatchedPopup, 0);
        
        Date now = new Date();
        
        long diffTime = (now.getTime() - lastShowTime) / 1000;
        
        return diffTime;
    }    

	public void sendListType(int listType) {
		mYesNoRequest.requestSaveListingType(listType);
	}

	/**
	 * A successful check always grants the right, so from then on only the daily limit decides.
	 */
	public void didYesNoRequest_CheckYesNoRight(int clickedYesCount,int maxDailyLimitClickForNonVIP,String becomeVIPToUseUnlimitedYesNo,int sectionUpgradePopUptype) {
		mIsRightRequesting = false;
		mIsCheckedRight = true;
		mIsUserHasRight = true;
		mNumAlreadyClickToday = clickedYesCount;
		mMaxDailyLimitClickForNonVIP = maxDailyLimitClickForNonVIP;
		mBecomeVIPToUseUnlimitedYesNo = becomeVIPToUseUnlimitedYesNo;
		mRightMessage = "";
		mShowPopUpType = sectionUpgradePopUptype;
	}

	public void didYesNoRequest_Error(YesNoRequest request, int requestType,
			String errorMessage, int redirectActionType,
			int sectionUpgradePopUptype, ETConnection.ConnectionErrorType errorType,
			int statusCode) {

		// A failed check is cached as checked without the right, so getRightStatus returns Decline
		// until resetRightInfo is called.
		if (requestType == YesNoRequest.YesNoRequestType_CheckYesNoRight) {
			mIsRightRequesting = false;
			mIsCheckedRight = true;
			mIsUserHasRight = false;
			mNumAlreadyClickToday = -1;
			mMaxDailyLimitClickForNonVIP = -1;
			mRightMessage = errorMessage;
			mBecomeVIPToUseUnlimitedYesNo = "";
			mShowPopUpType = sectionUpgradePopUptype;
		} else if (requestType == YesNoRequest.YesNoRequestType_ClickYesNo) {
			mIsQueueRequesting = false;

			if (mMemberQueue.size() == 0) {
				sendNext();
				return;
			}

			Member member = mMemberQueue.get(0);

			for (YesNoHelperDelegate delegate : mDelegates) {
				delegate.YesNoHelperAddYesNoFail(member.mPkey);
			}

			mYesNoQueue.remove(member);
			mMemberQueue.remove(0);

			mIsQueueRequesting = false;

			sendNext();
		} else if (requestType == YesNoRequest.YesNoRequestType_ClickYesNoList) {

			// A failed batch reports a failure for every member that was sent in it.
			for (Member sentMember : mSentMemberListQueue) {
				for (YesNoHelperDelegate delegate : mDelegates) {
					delegate.YesNoHelperAddYesNoFail(sentMember.mPkey);
				}
			}

			mSentMemberListQueue.clear();
			mSentYesNoListQueue.clear();

			mIsListQueueRequesting = false;

			sendNext();
		}
	}

	public void didUserBCChatRequest_FillContentPopUpFinished(UserBCChat chat,
			boolean notShowSelectMessage, boolean showFillContentPopUp) {

		// The chat activity opens only when the reply asks for it and the activity is not already
		// shown.
		if (showFillContentPopUp && !UserBCChatActivity.isActivityShown) {
			Intent intent = new Intent(mContext,
					UserBCChatActivity.class);
			intent.putExtra("comeFrom",
					String.valueOf(0));
			mActivity.startActivity(intent);
		}

	}

	public void didUserBCChatRequest_Error(UserBCChatRequest request,
			int requestType, String errorMessage, int redirectActionType, int showPopUpType,
			ETConnection.ConnectionErrorType errorType, int statusCode) {

		// The error alert is skipped when GeneralHelper treats the error as needing a forced
		// re-login.
		if(!GeneralHelper.isForceReLogin(mActivity, errorType, statusCode)) {
			AppGlobal.showAlertConfirmOnly(mContext, AppGlobal
					.showErrorMeesageWithType(mContext, errorMessage, errorType,
							this, request, requestType, statusCode), null);
		}
	}
}
