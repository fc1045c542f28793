package com.telroren.app.content.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.telroren.app.content.MyApplication;
import com.telroren.app.content.global.AppBuildInType;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.authorization.TokenHelper;
import com.telroren.app.request.UnreadCountRequest;

import java.util.ArrayList;

/**
 * Polls the member's unread counts (chat, who viewed me, matches, notices) for the badges. The poll
 * runs every "otherPage" seconds while a member is logged in and sStopReloadBadge is false, and at
 * once on setReloadNow(). Delegates hear the new total, and which kind of unread item went up
 * since the last poll so they can reload that listing.
 */
public class BadgeReloadHelper implements UnreadCountRequest.Delegate {

    /**
     * Set while the app is in the background or an app-status check is pending; polls are skipped
     * until it is false again.
     */
    public static boolean sStopReloadBadge = false;

    // Kinds passed to didReceiveNewMessage (the listing to reload).
    private static final int MessageType_BrowseRecord = 1;
    private static final int MessageType_YesNo = 2;
    private static final int MessageType_Chat = 3;
    private static final int MessageType_Notice = 4;

    public interface BadgeReloadHelperDelegate {
        /**
         * The unread count of this kind went up since the last poll: 1 who viewed me, 2 yes/no
         * matches, 3 chat, 4 blog-like notices.
         */
        void didReceiveNewMessage(int messageType);

        /**
         * A poll finished; badgeNumber is the total unread count.
         */
        void didBadgeReloaded(int badgeNumber);
    }

    private static final long kRequestTimeout = 120 * 1000L;

    private static BadgeReloadHelper sBadgeReloadHelper;

    /**
     * The shared helper; the first call starts the poll timer. Delegates stay registered for the
     * life of the process.
     */
    public static BadgeReloadHelper SharedHelper(Context context) {
        if (sBadgeReloadHelper == null) {
            if (context == null) {
                context = MyApplication.getApplication();
            }
            sBadgeReloadHelper = new BadgeReloadHelper(context);
        }
        return sBadgeReloadHelper;
    }

    private Context mContext;
    private ArrayList<BadgeReloadHelperDelegate> mDelegates;
    private UnreadCountRequest mUnreadCountRequest;
    private Handler mHandler;
    private boolean mIsRequesting = false;
    private long mRequestStartTime = 0;
    private boolean mReloadAfterRequest = false;

    // Counts of the last poll; -1 until the first poll for mCountsOwnerKey came back.
    private String mCountsOwnerKey = null;
    private int mChatUnreadCount = -1;
    private int mBrowseRecordUnreadCount = -1;
    private int mYesNoUnreadCount = -1;
    private int mNoticeUnreadCount = -1;

    private final Runnable mReloadRunnable = new Runnable() {
        @Override
        public void run() {
            reloadBadge();
            scheduleNextReload();
        }
    };

    private BadgeReloadHelper(Context context) {
        super();
        mContext = context != null && context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        mDelegates = new ArrayList<BadgeReloadHelperDelegate>();
        mUnreadCountRequest = new UnreadCountRequest(mContext);
        mUnreadCountRequest.mDelegate = this;
        mHandler = new Handler(Looper.getMainLooper());

        scheduleNextReload();
    }

    public void addDelegate(BadgeReloadHelperDelegate delegate) {
        if (delegate != null && !mDelegates.contains(delegate)) {
            mDelegates.add(delegate);
        }
    }

    /**
     * Polls now instead of waiting for the timer (e.g. after items were marked read); the timer
     * restarts from now.
     */
    public void setReloadNow() {
        mHandler.removeCallbacks(mReloadRunnable);
        mHandler.post(mReloadRunnable);
    }

    private void scheduleNextReload() {
        int seconds = AppBuildInType.SharedBuildType()
                .getIntegerValue(AppBuildInType.RefreshType_BadgeReload, 60);
        // A zero or negative setting would poll without pause.
        if (seconds < 5) {
            seconds = 5;
        }
        mHandler.removeCallbacks(mReloadRunnable);
        mHandler.postDelayed(mReloadRunnable, seconds * 1000L);
    }

    private void reloadBadge() {
        if (sStopReloadBadge || !isLoggedIn()) {
            return;
        }
        // One poll at a time; ask again as soon as this one is back. A poll with no answer after
        // two minutes is given up.
        if (mIsRequesting && System.currentTimeMillis() - mRequestStartTime < kRequestTimeout) {
            mReloadAfterRequest = true;
            return;
        }
        mIsRequesting = true;
        mRequestStartTime = System.currentTimeMillis();
        mReloadAfterRequest = false;
        mUnreadCountRequest.getUnreadCount();
    }

    private boolean isLoggedIn() {
        return TokenHelper.Selected_TokenInfo != null && !TextUtils.isEmpty(AppGlobal.LoginUserPkey);
    }

    private void requestFinished() {
        mIsRequesting = false;
        if (mReloadAfterRequest) {
            setReloadNow();
        }
    }

    @Override
    public void didUnreadCountRequest_GetUnreadCountFinished(UnreadCountRequest request, int totalUnreadCount,
                                                             int chatUnreadCount, int browseRecordUnreadCount,
                                                             int yesNoUnreadCount, int noticeUnreadCount) {
        // Counts of another (or no) account are not compared: the first poll of a login only
        // sets the badges.
        String ownerKey = AppGlobal.LoginUserPkey;
        boolean isFirstPoll = mCountsOwnerKey == null || !mCountsOwnerKey.equals(ownerKey);

        ArrayList<Integer> newMessageTypes = new ArrayList<Integer>();
        if (!isFirstPoll) {
            if (browseRecordUnreadCount > mBrowseRecordUnreadCount) {
                newMessageTypes.add(MessageType_BrowseRecord);
            }
            if (yesNoUnreadCount > mYesNoUnreadCount) {
                newMessageTypes.add(MessageType_YesNo);
            }
            if (chatUnreadCount > mChatUnreadCount) {
                newMessageTypes.add(MessageType_Chat);
            }
            if (noticeUnreadCount > mNoticeUnreadCount) {
                newMessageTypes.add(MessageType_Notice);
            }
        }

        mCountsOwnerKey = ownerKey;
        mChatUnreadCount = chatUnreadCount;
        mBrowseRecordUnreadCount = browseRecordUnreadCount;
        mYesNoUnreadCount = yesNoUnreadCount;
        mNoticeUnreadCount = noticeUnreadCount;

        // A copy, so a delegate may register another one while being called.
        ArrayList<BadgeReloadHelperDelegate> delegates = new ArrayList<BadgeReloadHelperDelegate>(mDelegates);
        for (Integer messageType : newMessageTypes) {
            for (BadgeReloadHelperDelegate delegate : delegates) {
                delegate.didReceiveNewMessage(messageType);
            }
        }
        for (BadgeReloadHelperDelegate delegate : delegates) {
            delegate.didBadgeReloaded(Math.max(0, totalUnreadCount));
        }

        requestFinished();
    }

    @Override
    public void didUnreadCountRequest_Error(UnreadCountRequest request, int requestType, String message,
                                            ETConnection.ConnectionErrorType errorType, int responseCode) {
        // The badges keep their last counts; the next tick tries again. Token errors are handled
        // by the screens' own requests, which lead to the login again.
        requestFinished();
    }
}
