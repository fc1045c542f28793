/*
 * Shows one conversation with a member as a scrolling list, keeps it current by polling on a timer
 * and on chat push messages, and sends text and photo messages. onCreate reads the host activity's
 * intent and the locally stored unsent chats. onCreateView creates the request objects, binds the
 * activity's input controls and starts the first load. Every server reply comes back through a
 * delegate callback that edits mDataset and then notifies the adapter, so mDataset is the single
 * shared state that adapter positions refer to. The flags isLoadingMsg, mLoadingPreviousMsg and
 * mUploadPhotoRightStatus keep loads from overlapping and decide whether a photo flow may run.
 */
package com.telroren.app.content.activity.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telroren.app.R;
import com.telroren.app.content.activity.base.BaseFragment;
import com.telroren.app.content.activity.payment.PaymentPlanActivity;
import com.telroren.app.content.global.AppBuildInType;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.AccountHelper;
import com.telroren.app.content.helper.AnimationHelper;
import com.telroren.app.content.helper.ChatDetailStorageHelper;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.module.Chat;
import com.telroren.app.content.module.Member;
import com.telroren.app.framework.ImagePicker.ImagePicker;
import com.telroren.app.framework.alertview.weDateAlertView;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.ETUrlConnection;
import com.telroren.app.framework.connection.authorization.TokenHelper;
import com.telroren.app.framework.connection.authorization.TokenInfo;
import com.telroren.app.framework.fcm.MyFcmListenerService;
import com.telroren.app.framework.imageBrowser.ImageBrowserActivity;
import com.telroren.app.request.AccountRequest;
import com.telroren.app.request.ChatRequest;
import com.telroren.app.request.ContactInfoRequest;
import com.telroren.app.request.DataLoader;
import com.telroren.app.request.MemberRequest;
import com.telroren.app.request.ReportUserRequest;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Implements the delegate interfaces of every request object it creates, so all network results
 * arrive in the did... methods below. The chat, report, member and account request delegates are
 * cleared again in onDestroy.
 */
public class ChatDetailFragment extends BaseFragment implements ChatRequest.Delegate, ReportUserRequest.Delegate, MemberRequest.MemberEditDelegate, AccountRequest.Delegate, ImagePicker.ImagePickerListener, ContactInfoRequest.Delegate {
    /**
     * Created in onCreate, so the polling runnable runs on the thread that created the fragment.
     */
    private Handler loadMsgHandler;
    private Runnable runnable;
    /**
     * Read by the camera button click; while true, tapping the camera does nothing.
     */
    public boolean mDisablePhotoUpload;
    /**
     * Compared case-insensitively with "ChatListing" after a message is sent; any other value
     * clears the cached listing data so that list reloads.
     */
    public String mComeFrom;
    /**
     * Passed to ImagePicker.canSelectFileCount as the most files one pick may return; set to 1 in
     * the constructor.
     */
    private int SELECT_FILE_LIMIT;
    /**
     * Request code for PhoneInputPopupActivity; onActivityResult checks it before any photo
     * handling, so a phone reply never waits on the upload-right check.
     */
    private int REQUEST_CODE_PhoneInput;

    private Context mContext;
    private ChatRequest mChatRequest;
    private ReportUserRequest mReportUserRequest;
    private MemberRequest mMemberRequest;

    private LinearLayout progress_layout;
    private AccountRequest mAccountRequest;
    private ContactInfoRequest mContactInfoRequest;
    /**
     * Rows with a contact reply in flight, keyed by the position sent with the request.
     */
    private SparseArray<Chat> mReplyingChats = new SparseArray<>();

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private View view;

    private ChatDetailAdapter mChatDetailAdapter;
    /**
     * Backs the adapter, so every position an adapter callback hands back indexes this list. While
     * an older page loads it holds a null placeholder at index 0, which
     * dismissLoadPreviousProgressBar removes.
     */
    private ArrayList<Chat> mDataset;
    /**
     * Server keys already appended to mDataset. Each detail response drops chats whose key is in
     * here, so an incremental poll that repeats messages never adds them twice. Keys of the
     * generated option rows are added too.
     */
    private ArrayList<String> mDatasetAddedKey;

    /**
     * "0" marks the system conversation: it cannot be deleted, has no input bar and skips the
     * member list request. Starts as "-1" until newInstance or the intent sets it.
     */
    private String mUserKey;
    private boolean mIsSystemMsg;
    private boolean mCanUseBlock;
    private boolean isBlocked;
    private String tips;
    private boolean showHeartSymbol;
    private boolean isShowVIPAlert;
    private String replyOption1;
    private String replyOption2;
    private String replyOption3;

    private String mMemberName;
    private String mMemberPhoto;
    /**
     * While true, the poll timer and push messages skip reloading, and a loadConversation call
     * made during a load is queued rather than dropped. Cleared when a detail response arrives.
     */
    private boolean isAddingSystemMsg;
    /**
     * Guard that keeps at most one detail request from loadConversation in flight; cleared by both
     * the finish and the error callback.
     */
    private boolean isLoadingMsg;
    private boolean fromYesNo;
    /**
     * Set on the first successful detail response; the error handler checks it for command 2.
     */
    private boolean mIsLoadedFirstMsg;
    /**
     * Set by any scroll state change; while true, image-load callbacks do not jump to the bottom.
     * Only a finished photo upload resets it.
     */
    private boolean mUserScrolled;

    /**
     * Each entry stands for one deferred reload; only the count matters. The detail-finished
     * callback removes one entry and reloads once.
     */
    private ArrayList<Integer> mRequestQueue;

    private RelativeLayout chatInputContainer;
    private EditText etChatInput;
    private ImageView ivChatBtn;
    private ImageView ivCameraBtn;
    private RelativeLayout tipsLayout;
    private ImageView ivHeart;
    private TextView tvTips;

    /**
     * Local keys of messages the server has accepted. The next detail response removes the
     * matching local rows, so the server copy replaces the local one. Created lazily by whichever
     * callback needs it first.
     */
    private ArrayList<String> mBeRemoveLocalKey;
    /**
     * Chats stored locally for this member, read once in onCreate. The detail merge places each
     * one after the server message it follows and then removes it from this list, so it is
     * inserted only once.
     */
    private ArrayList<Chat> mCachedChats;

    private PopupWindow pw;

    private final static int ANIMATION_DURATION = 200;
    private LinearLayoutManager layoutManager;
    /**
     * True from the moment an older page is requested until its result or a command 6 error;
     * blocks further paging requests.
     */
    private boolean mLoadingPreviousMsg;
    /**
     * Set from the server's isLastPage flag; once true, scrolling to the top requests no more
     * pages.
     */
    private boolean mLoadPreviousMsgLastPage;

    /**
     * Written into the global member's email when a resend-confirmation call returns a token, then
     * reset to "".
     */
    private String newEmail;
    private GCMListener gcmListener;
    private ImagePicker mPicker;
    private ArrayList<File> mPickerFiles;

    private int mUploadFailureCount;
    private ArrayList<String> mUploadFailureReason;

    private int mUploadSuccessCount;
    private File mUploadingFile;
    private boolean mUploadMultiplePhoto;

    /**
     * -1 while checkUploadPhotoRight is pending, 0 when uploads are not allowed; any other value
     * lets the picker open. Holds Java's default 0 until onResume first calls
     * checkUploadPhotoRight.
     */
    private int mUploadPhotoRightStatus;
    /**
     * With status 0, 1 sends the user to the payment screen and any other value shows
     * mUploadPhotoRightRedirectMessage in an alert.
     */
    private int mUploadPhotoRightRedirectAction;
    public String mUploadPhotoRightRedirectMessage;
    public int mUploadPhotoRightRedirectDefaultPlan;
    private boolean mIsShowFailAlert;

    /**
     * Sets the key on the field and also stores it in the arguments under "userKey". onCreate
     * reads the host activity's "memberKey" extra afterwards and overrides the field when that
     * extra is present.
     */
    public static ChatDetailFragment newInstance(String memberKey) {
        ChatDetailFragment fragment = new ChatDetailFragment();
        fragment.mUserKey = memberKey;

        Bundle args = new Bundle();
        args.putString("userKey", memberKey);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Defaults used until onCreate reads the intent; a missing extra keeps these values, so the
     * key stays "-1" and photo upload stays enabled.
     */
    public ChatDetailFragment() {
        SELECT_FILE_LIMIT = 1;
        REQUEST_CODE_PhoneInput = 100;
        mChatRequest = null;
        mReportUserRequest = null;
        mDataset = new ArrayList<>();
        mDatasetAddedKey = new ArrayList<>();
        mIsSystemMsg = false;
        isBlocked = false;
        isShowVIPAlert = false;
        mUserKey = "-1";
        mMemberPhoto = "";
        mMemberName = "";
        isAddingSystemMsg = false;
        isLoadingMsg = false;
        mRequestQueue = new ArrayList<>();
        newEmail = "";
        fromYesNo = false;
        mIsLoadedFirstMsg = false;
        mComeFrom = "";
        mUserScrolled = false;
        showHeartSymbol = false;
        mDisablePhotoUpload = false;
    }

    /**
     * getIntent runs first so the cache read uses the final member key. The polling runnable is
     * only built here; onResume posts it and onPause removes it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        getIntent();
        loadMsgHandler = new Handler();
        // getStringExtra may return null, in which case the cache read is skipped and an empty
        // list is used.
        if (mUserKey != null) {
            mCachedChats = ChatDetailStorageHelper.getChatsDetail(getContext(), mUserKey);
        } else {
            mCachedChats = new ArrayList<>();
        }

        // Each run reloads unless a system message is being added, then posts itself again, so
        // polling continues even when one round is skipped. The interval is the "chatPage" build
        // value in seconds, default 15, which gives 15 * 1000 = 15000 ms.
        runnable = new Runnable() {
            public void run() {
                if (!isAddingSystemMsg) {
                    loadConversation();
                }
                loadMsgHandler.postDelayed(this, AppBuildInType.SharedBuildType().getIntegerValue("chatPage", 15) * 1000);
            }
        };

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initVar must run before initChatList, because initChatList sends requests through
        // mChatRequest and the delegates must already be set. findViewById needs the inflated view
        // stored in the field.
        view = inflater.inflate(R.layout.fragment_chat_detail, container, false);
        initVar();
        findViewById();
        initChatList(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is built once and reused, so onPause removes the same instance it
        // registered.
        if (gcmListener == null) {
            gcmListener = new GCMListener();
        }

        MyFcmListenerService.addListener(gcmListener);

        // The first poll comes one full interval after resuming; the immediate load is the one
        // started in initChatList.
        loadMsgHandler.postDelayed(runnable, AppBuildInType.SharedBuildType().getIntegerValue("chatPage", 15) * 1000);

        // Rechecked on every resume; mUploadPhotoRightStatus stays -1 until
        // didChatRequest_CheckUploadRight sets it.
        checkUploadPhotoRight();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing both the push listener and the pending runnable means no reload starts while
        // the fragment is paused.
        MyFcmListenerService.removeListener(gcmListener);

        loadMsgHandler.removeCallbacks(runnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the delegates stops late network replies from calling back into a destroyed
        // fragment.
        if (mChatRequest != null) {
            mChatRequest.mDelegate = null;
        }

        if (mReportUserRequest != null) {
            mReportUserRequest.mDelegate = null;
        }

        if (mMemberRequest != null) {
            mMemberRequest.mEditDelegate = null;
        }

        if (mAccountRequest != null) {
            mAccountRequest.mDelegate = null;
        }
    }

    /**
     * mCanUseBlock comes from the latest detail response, which calls invalidateOptionsMenu so
     * this method runs again with the new value.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_chat_detail, menu);
        MenuItem block = menu.findItem(R.id.action_block);
        MenuItem delete = menu.findItem(R.id.action_delete);

        if (mCanUseBlock) {
            block.setVisible(true);
        } else {
            block.setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Block consumes the event and returns true; delete breaks out and lets the superclass
        // report the result.
        switch (item.getItemId()) {
            case R.id.action_block:
                blockUser();
                return true;
            case R.id.action_delete:
                if (!mUserKey.equals("0")) { //select the system msg not allow delete
                    deleteUser();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The order of the branches matters: a phone-input result is handled first; any other result
     * waits while the upload right is still loading (-1), is redirected when there is no right
     * (0), and only otherwise reaches the image picker for codes 4001 and 4002.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_PhoneInput) {
            if (resultCode == Activity.RESULT_OK) {
                // These extras come from PhoneInputPopupActivity; option and position are the
                // values this fragment sent out in didContactInfoRequest_Error, so the reply goes
                // back to the same row.
                String countryCode = data.getStringExtra("countryCode");
                String phone = data.getStringExtra("phone");
                int option = data.getIntExtra("option", 0);
                int position = data.getIntExtra("position", 0);
                replyContact(option, position, phone, countryCode);
            }
        } else if (mUploadPhotoRightStatus == -1) {
            //-1: Loading, retry once the upload right is known
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onActivityResult(requestCode, resultCode, data);
                }
            }, 100);
        } else if (mUploadPhotoRightStatus == 0) {
            //0: No Right
            if (mUploadPhotoRightRedirectAction == 1) {
                //1: Go to Payment
                Intent intent = new Intent(getContext(), PaymentPlanActivity.class);
                intent.putExtra("isPopup", true);
                intent.putExtra("username", mMemberName);
                intent.putExtra("userPhoto", mMemberPhoto);
                intent.putExtra("comeFrom", "chatPhoto");

                intent.putExtra("isUploadPhoto", true);
                intent.putExtra("customMessage", mUploadPhotoRightRedirectMessage);
                intent.putExtra("customDefaultPlan", mUploadPhotoRightRedirectDefaultPlan);
                getContext().startActivity(intent);

                getActivity().overridePendingTransition(R.anim.slide_up_enter, R.anim.stay);
            } else {
                weDateAlertView alertView = new weDateAlertView(getActivity());
                alertView.setTitle(getContext().getResources().getString(R.string.Activity_Msg_Alert_Title));
                alertView.addMessage(mUploadPhotoRightRedirectMessage);
                alertView.addButton(R.string.general_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Confirming starts a new right check, which sets the status back to -1
                        // until the server replies.
                        checkUploadPhotoRight();
                    }
                });

                alertView.setCancelable(false);
                alertView.show(getActivity());
            }
        } else if (requestCode == ImagePicker.RequestCode_Camera || requestCode == ImagePicker.RequestCode_Album) {
            // Same lazy setup as selectImage, so the result can still be read when this instance
            // never opened the picker.
            if (mPicker == null) {
                mPicker = new ImagePicker();
                mPicker.canSelectFileCount = SELECT_FILE_LIMIT;
                mPicker.mListener = this;
            }

            ArrayList<File> files = mPicker.onActivityResult(getActivity(), requestCode, resultCode, data);

            if (files != null && files.size() > 0) {
                // The server key of the newest entry not flagged as non-sent is passed to each new
                // Chat as lastMessageKey; it stays null when the list is empty or holds only
                // non-sent entries.
                String lastMessageKey = null;
                if (mDataset.size() > 0) {
                    for (int i = mDataset.size() - 1; i >= 0; i--) {
                        if (mDataset.get(i) != null && !mDataset.get(i).mIsNonSentMessage) {
                            lastMessageKey = mDataset.get(i).mPkey;
                            break;
                        }
                    }
                }

                Chat chat = null;
                // Each file is added to the list and to local storage before its upload starts, so
                // the row is still there after a restart. When getFileData returns null no upload
                // starts and mSending stays false.
                for (File file : files) {
                    chat = new Chat("", lastMessageKey, "image");
                    chat.mTempImageUrl = file.getAbsolutePath();
                    mDataset.add(chat);
                    ChatDetailStorageHelper.addChatDetail(getContext(), mUserKey, chat);

                    Object requestObj = chat.getFileData(getContext(), file);
                    if (requestObj != null) {
                        chat.mSending = true;
                        mChatRequest.AddPhoto(requestObj, chat.mLocalKey);
                    }

                    // The insertion is announced before scrolling, so the scroll target already
                    // exists in the adapter.
                    mChatDetailAdapter.notifyItemInserted(mDataset.size() - 1);
                    if (mDataset != null && mDataset.size() > 0) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        layoutManager.scrollToPosition(mDataset.size() - 1);
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the host activity's intent, not the fragment arguments; an extra that is missing
     * leaves the constructor default in place.
     */
    private void getIntent() {
        Intent intent = getActivity().getIntent();

        if (intent.hasExtra("memberKey")) {
            mUserKey = intent.getStringExtra("memberKey");
            // The key "0", compared ignoring case, marks the system conversation and is passed on
            // to the adapter.
            mIsSystemMsg = mUserKey.equalsIgnoreCase("0");
        }

        if (intent.hasExtra("memberPhoto")) {
            mMemberPhoto = intent.getStringExtra("memberPhoto");
        }

        if (intent.hasExtra("memberName")) {
            mMemberName = intent.getStringExtra("memberName");
        }

        if (intent.hasExtra("fromYesNo")) {
            fromYesNo = intent.getBooleanExtra("fromYesNo", false);
        }

        if (intent.hasExtra("isBlocked")) {
            isBlocked = intent.getBooleanExtra("isBlocked", false);
        }
    }

    /**
     * Each request object gets this fragment as its delegate, so its results arrive in the did...
     * callbacks. mContext is the host activity and is later cast to Activity and
     * ChatDetailActivity.
     */
    private void initVar() {
        mContext = getActivity();

        mChatRequest = new ChatRequest(getContext());
        mChatRequest.mDelegate = this;

        mReportUserRequest = new ReportUserRequest(getContext());
        mReportUserRequest.mDelegate = this;

        mMemberRequest = new MemberRequest(getContext());
        mMemberRequest.mEditDelegate = this;

        mAccountRequest = new AccountRequest(getContext());
        mAccountRequest.mDelegate = this;

        mContactInfoRequest = new ContactInfoRequest(getContext());
        mContactInfoRequest.mDelegate = this;
    }

    /**
     * The input bar, send and camera buttons and the tips bar belong to ChatDetailActivity, not to
     * this fragment's layout. Under any other host these fields stay null; initChatList
     * null-checks only the two buttons.
     */
    private void findViewById() {
        progress_layout = (LinearLayout) view.findViewById(R.id.progress_layout);
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.sl);

        if (mContext instanceof ChatDetailActivity) {
            ChatDetailActivity activity = (ChatDetailActivity) mContext;
            tipsLayout = activity.getTipsLayout();
            ivHeart = activity.getIvTipsIcon();
            tvTips = activity.getTvTips();
            etChatInput = activity.getEtChatInput();
            ivChatBtn = activity.getIvChatBtn();
            ivCameraBtn = activity.getIvCameraBtn();
            chatInputContainer = activity.getChatInputContainer();
        }

    }

    /**
     * Uses reflection to find the field named "mPopup" on the PopupMenu's runtime class, then
     * calls setForceShowIcon(true) on the helper it holds so menu icons are drawn. Any failure is
     * printed and ignored, leaving the menu unchanged.
     */
    public static void setForceShowIcon(PopupMenu popupMenu) {
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Whether block or unblock is offered depends on isBlocked. Confirming only sends the request;
     * the icon and top alert change later, in didReportUserRequest_AddFinished or
     * didReportUserRequest_RemoveFinished.
     */
    private void blockUser() {
        if (isBlocked) {
            weDateAlertView view = new weDateAlertView(getActivity());
            view.setTitle(R.string.chat_unblock_user_title);
            view.addMessage(R.string.chat_unblock_user_msg);
            view.addButton(R.string.general_cancel, null);
            view.addButton(R.string.general_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mReportUserRequest.removeReportUser(mUserKey);
                }
            });
            view.show(getActivity());
        } else {
            weDateAlertView view = new weDateAlertView(getActivity());
            view.setTitle(R.string.chat_block_user_title);
            view.addMessage(R.string.chat_block_user_msg);
            view.addButton(R.string.general_cancel, null);
            view.addButton(R.string.general_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mReportUserRequest.addReportUser(mUserKey, "0");
                }
            });
            view.show(getActivity());
        }
    }

    /**
     * Confirming sends removeConversation; on success didChatRequest_RemoveConversationFinished
     * returns a result to the caller and closes the activity.
     */
    private void deleteUser() {
        weDateAlertView view = new weDateAlertView(getActivity());
        view.setTitle(R.string.chat_remove_all_msg_title);
        view.addMessage(R.string.chat_remove_all_msg_msg);
        view.addMessage(R.string.chat_remove_all_msg_msg2);
        view.addButton(R.string.general_cancel, null);
        view.addButton(R.string.general_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mChatRequest.removeConversation(mUserKey);
            }
        });
        view.show(getActivity());
    }

    /**
     * Blocked state outranks tips: when blocked, the bar always shows the block icon tinted black
     * with the blocked text. Otherwise tips from the last detail response are shown, with the
     * heart only when showHeartSymbol is set, and an empty or invalid tip fades the bar out.
     */
    private void setTopAlert() {
        if (isBlocked) {
            AnimationHelper.animateFadeIn(tipsLayout, ANIMATION_DURATION);

            ivHeart.setVisibility(View.VISIBLE);
            ivHeart.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.ic_block));
            ivHeart.setColorFilter(mContext.getResources().getColor(R.color.black_color));
            tvTips.setText(mContext.getResources().getString(R.string.chat_top_alert_user_blocked));
        } else {
            if (GeneralHelper.isValidString(tips)) {
                ivHeart.setVisibility(showHeartSymbol ? View.VISIBLE : View.GONE);

                tvTips.setText(tips);

                AnimationHelper.animateFadeIn(tipsLayout, ANIMATION_DURATION);
            } else {
                AnimationHelper.animateFadeOut(tipsLayout, ANIMATION_DURATION);
            }
        }
    }

    private void initChatList(View view) {

        // One listener serves both buttons; it tells them apart by comparing the clicked view.
        IVOnClickListener listener = new IVOnClickListener();
        if (ivChatBtn != null) {
            ivChatBtn.setOnClickListener(listener);
        }

        if (ivCameraBtn != null) {
            ivCameraBtn.setOnClickListener(listener);
        }

        // When the VIP alert flag is set, touching the input opens the payment prompt and consumes
        // the touch, so no text can be typed.
        etChatInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && isShowVIPAlert) {
                    showVipPromptView(false);
                    return true;
                }
                return false;
            }
        });

        // Stays visible until the first detail response hides it.
        progress_layout.setVisibility(View.VISIBLE);

        recyclerView.setHasFixedSize(false);

        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setStackFromEnd(false); //set all child top align
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            private int visibleItemCount;
            private int totalItemCount;
            private int firstVisibleItem;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Fires on any state change, including the return to idle, so a single fling keeps
                // auto-scroll off until the next photo upload finishes.
                mUserScrolled = true;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // Pages back once the first visible row is within the first six and at least five
                // rows exist; for example, with 30 rows and row 4 at the top an older page is
                // requested.
                if (firstVisibleItem <= 5 && mDataset.size() >= 5) {
                    tryPreviousMsg();
                }
            }

            public void tryPreviousMsg() {
                // Also needs a dated sent message at the top, whose date is the paging cursor. The
                // null added at index 0 is a placeholder row that dismissLoadPreviousProgressBar
                // removes before the older chats are inserted.
                if (!mLoadingPreviousMsg && !mLoadPreviousMsgLastPage && GetFirstDateTime().length() > 0) {
                    mChatRequest.getChatPreviousConversation(mUserKey, GetFirstDateTime());

                    mDataset.add(0, null);
                    mChatDetailAdapter.notifyDataSetChanged();
                    mLoadingPreviousMsg = true;
                }
            }
        });


        // The member list result is searched for this member to set the blocked state and refresh
        // the photo; the system conversation has no member, so it is skipped.
        if (!mUserKey.equals("0")) {
            mChatRequest.getChatList("3", "", "", mUserKey);
        }

        // Only this first load passes the intent's fromYesNo value; timer, push and post-send
        // reloads pass false.
        loadConversation(fromYesNo);
        swipeRefreshLayout.setEnabled(false); //currently not allow pull down to refresh list
    }

    /**
     * Walks back from the newest row and returns the first chat without a local key, meaning one
     * that came from the server. Returns null when the list is empty or holds only local rows.
     */
    public Chat GetLatestMsgDetails() {
        if (mDataset != null && mDataset.size() > 0) {
            for (int i = mDataset.size() - 1; i >= 0; i--) {
                Chat chat = mDataset.get(i);
                if (chat != null && (chat.mLocalKey == null || chat.mLocalKey.length() <= 0)) {
                    return chat;
                }
            }
        }
        return null;
    }

    private void loadConversation() {
        loadConversation(false);
    }

    /**
     * With rows present it asks only for messages after the newest sent message's date ("true"
     * plus the date); with none it loads the whole conversation ("false" and ""). A call made
     * while a load is running is dropped unless a system message is being added, in which case one
     * reload is queued.
     */
    private void loadConversation(boolean fromYesNo) {
        if (!isLoadingMsg) {
            isLoadingMsg = true;

            if (mDataset != null && mDataset.size() > 0) {
                mChatRequest.getChatDetailConversation(mUserKey, "true", getLatestDateTime(), String.valueOf(fromYesNo));
            } else {
                mChatRequest.getChatDetailConversation(mUserKey, "false", "", String.valueOf(fromYesNo));
            }
        } else {
            if (isAddingSystemMsg) {
                mRequestQueue.add(1);
            }
        }
    }

    /**
     * The status is set to -1 before the request, so onActivityResult holds picker results until
     * didChatRequest_CheckUploadRight replies.
     */
    public void checkUploadPhotoRight() {
        mUploadPhotoRightStatus = -1;
        mChatRequest.checkUploadPhotoRight();
    }

    /**
     * Blank text is ignored and the rest is sent trimmed under the new chat's local key. The Chat
     * object is not added to mDataset here; after didChatRequest_AddMsgFinished that local key is
     * queued for removal and the conversation reloads, so the message appears from the server.
     */
    public void sendMessage(String message, String type) {
        if (!message.trim().isEmpty()) {
            String lastMessageKey = null;
            if (mDataset.size() > 0) {
                for (int i = mDataset.size() - 1; i >= 0; i--) {
                    if (mDataset.get(i) != null && !mDataset.get(i).mIsNonSentMessage) {
                        lastMessageKey = mDataset.get(i).mPkey;
                        break;
                    }
                }
            }

            Chat chat = new Chat(message.trim(), lastMessageKey, type);
            chat.mSending = true;

            mChatRequest.addMsg(mUserKey, message.trim(), "", chat.mLocalKey, type);

            if (mDataset != null && mDataset.size() > 0) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                layoutManager.scrollToPosition(mDataset.size() - 1);
            }
        }
    }

    /**
     * Stores the state before redrawing, because setTopAlert reads the field.
     */
    private void setBlockIcon(boolean isBlocked) {

        this.isBlocked = isBlocked;
        setTopAlert();
    }

    /**
     * The comeFrom extra is "chatPhoto" or "chatText" depending on the flag, and the server's
     * custom message and default plan from the upload-right check are passed to the payment
     * screen.
     */
    private void showVipPromptView(boolean isUploadPhoto) {
        Intent intent = new Intent(getContext(), PaymentPlanActivity.class);
        intent.putExtra("isPopup", true);
        intent.putExtra("username", mMemberName);
        intent.putExtra("userPhoto", mMemberPhoto);
        intent.putExtra("comeFrom", isUploadPhoto ? "chatPhoto" : "chatText");

        intent.putExtra("isUploadPhoto", isUploadPhoto);
        intent.putExtra("customMessage", mUploadPhotoRightRedirectMessage);
        intent.putExtra("customDefaultPlan", mUploadPhotoRightRedirectDefaultPlan);

        mContext.startActivity(intent);

        AnimationHelper.intentDialogAnimation(getActivity());
    }

    /**
     * position indexes mDataset, which shifts when an older page is prepended, so nothing is sent
     * while one is loading. The position travels with the request and comes back in both the
     * finish and the error callback.
     */
    private void replyContact(int option, int position, String input, String code) {
        if (!mLoadingPreviousMsg) {
            Chat oriChat = mDataset.get(position);
            oriChat.mSending = true;
            mReplyingChats.put(position, oriChat);

            mContactInfoRequest.replyContact(option, oriChat.mPkey, input, code, oriChat.msgFunction, position);
            mChatDetailAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes the option row the reply came from, then reloads so the server's answer appears.
     */
    @Override
    public void didContactInfoRequest_ReplyFinished(String result, String type, int position) {
        Chat repliedChat = mReplyingChats.get(position);
        mReplyingChats.remove(position);
        int index = repliedChat != null ? mDataset.indexOf(repliedChat) : -1;
        if (index >= 0) {
            mDataset.remove(index);
            mChatDetailAdapter.notifyItemRemoved(index);
        }
        loadConversation(false);
    }

    /**
     * The row's sending flag is cleared before any branch. Unless a forced re-login takes over,
     * action 1 opens payment, while the message "No contact info" asks for the missing value: a
     * phone number through PhoneInputPopupActivity, other types through an alert with a text
     * field. Any other message shows the standard error alert.
     */
    @Override
    public void didContactInfoRequest_Error(ContactInfoRequest request, int requestType, String message,
                                            ETConnection.ConnectionErrorType errorType, int responseCode, int redirectActionType, final String contactType
            , final int position, final int option, String defCode, boolean canEditCountryCode) {
        Chat replyingChat = mReplyingChats.get(position);
        if (replyingChat != null)
            replyingChat.mSending = false;
        mChatDetailAdapter.notifyDataSetChanged();

        if (!GeneralHelper.isForceReLogin(getContext(), errorType, responseCode)) {
            if (redirectActionType == 1) {
                //Buy Vip
                Intent intent = new Intent(getContext(), PaymentPlanActivity.class);
                intent.putExtra("isPopup", true);
                intent.putExtra("comeFrom", "contact");
                mContext.startActivity(intent);

                AnimationHelper.intentDialogAnimation(getActivity());
            } else if (!TextUtils.isEmpty(message)) {
                if (message.equals("No contact info")) {
                    if (contactType.equals("phone")) {
                        Intent intent = new Intent(mContext, PhoneInputPopupActivity.class);
                        intent.putExtra("defCode", defCode);
                        intent.putExtra("option", option);
                        intent.putExtra("position", position);
                        intent.putExtra("canEditCountryCode", canEditCountryCode);

                        ((Activity) mContext).startActivityForResult(intent, REQUEST_CODE_PhoneInput);
                        AnimationHelper.intentEnterSlideDown(mContext);
                    } else {
                        // The contact type is lowercased and used as a string resource name;
                        // getIdentifier returns 0 when no such resource exists, so the raw type is
                        // shown instead. For example "Email" looks up a string named "email".
                        String translateKey = contactType.toLowerCase();
                        int resourceID = mContext.getResources().getIdentifier(translateKey, "string", mContext.getPackageName());
                        String contactName = contactType;
                        if (resourceID > 0) {
                            contactName = mContext.getResources().getString(resourceID);
                        }

                        final String finalContactName = contactName;

                        final weDateAlertView alertView = new weDateAlertView(getActivity());
                        alertView.setTitle(getResources().getString(R.string.contact_input_popip_title, finalContactName));
                        alertView.setHorizontal(true);
                        alertView.addMessage(finalContactName);
                        alertView.addEditText("input");
                        // setBackground needs API 16; older versions use setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT >= 16) {
                            alertView.getEditText("input").setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_edit_text));
                        } else {
                            alertView.getEditText("input").setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.bg_edit_text));
                        }

                        // Only the "whatsApp" type switches the field to the phone keypad.
                        if (contactType.equals("whatsApp")) {
                            alertView.getEditText("input").setInputType(InputType.TYPE_CLASS_PHONE);
                        }

                        alertView.addButton(getResources().getString(R.string.general_cancel), null);
                        alertView.addButton(getResources().getString(R.string.general_confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The typed text is sent with an empty country code for the same
                                // option and row.
                                EditText editText = alertView.getEditText("input");
                                String input = editText.getText().toString();
                                replyContact(option, position, input, "");
                            }
                        });
                        alertView.show(getActivity());
                    }
                } else {
                    AppGlobal.showAlertConfirmOnly(getContext(),
                            AppGlobal.showErrorMeesageWithType(getContext(), message, errorType, this, request, requestType, responseCode), null);

                }
            }
        }
    }

    @Override
    public void didReportUserRequest_AddFinished(String message) {
        // The block icon changes only after the server confirms the request.
        setBlockIcon(true);
    }

    @Override
    public void didReportUserRequest_RemoveFinished(String message) {
        setBlockIcon(false);
    }

    @Override
    public void didReportUserRequest_Error(ReportUserRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int responseCode) {

        if (!GeneralHelper.isForceReLogin(getContext(), errorType, responseCode)) {
            AppGlobal.showAlertConfirmOnly(getContext(),
                    AppGlobal.showErrorMeesageWithType(getContext(), message, errorType, this, request, requestType, responseCode), null);
        }

    }

    @Override
    public void didMemberRequest_GetMemberDetailFinished(Member member, int reqType) {
    }

    @Override
    public void didMemberRequest_Error(MemberRequest request, int reqType, String message,
                                       ETConnection.ConnectionErrorType errorType, int statusCode) {
        if (!GeneralHelper.isForceReLogin(getContext(), errorType, statusCode)) {
            AppGlobal.showAlertConfirmOnly(getContext(),
                    AppGlobal.showErrorMeesageWithType(getContext(), message, errorType, this, request, reqType, statusCode), null);
        }
    }

    /**
     * A toast shows the server message in every case. Only a returned token with a non-empty
     * access token updates the global member's email and token, saves both, and resets newEmail.
     */
    @Override
    public void didAccountRequest_ResendEmailConfirmationFinished(String message, TokenInfo infoObject) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

        if (infoObject != null && !infoObject.mAccessToken.isEmpty()) {
            AppGlobal.mMember().mEmail = newEmail;
            AppGlobal.mMember().mTokenInfo = infoObject;
            TokenHelper.Selected_TokenInfo = infoObject;
            TokenHelper.SaveSelectedToken(getContext());
            Member.SaveProfile(getContext(), AppGlobal.mMember());
            newEmail = "";
        }
    }

    @Override
    public void didAccountRequest_Error(AccountRequest request, int connectionType, String message,
                                        ETConnection.ConnectionErrorType errorType, int connectionResponseCode) {
        if (!GeneralHelper.isForceReLogin(getContext(), errorType, connectionResponseCode)) {
            AppGlobal.showAlertConfirmOnly(getContext(),
                    AppGlobal.showErrorMeesageWithType(getContext(), message, errorType, this, request, connectionType, connectionResponseCode), null);
        }
    }

    // Starts photo selection, or logs out when there is no token.
    private void startUploadPhoto() {
        if (TokenHelper.Selected_TokenInfo != null) {
            selectImage();
        } else {
            // Checked because getActivity is null once the fragment is detached; in that case no
            // toast is shown and no logout happens.
            if (isAdded()) {
                Toast.makeText(getActivity(), R.string.syncToServerError, Toast.LENGTH_LONG).show();
                AccountHelper.SharedHelper(getActivity()).doLogout(getActivity());
            }
        }
    }

    /**
     * Fetches messages after the newest sent message's date, calling the request directly without
     * setting isLoadingMsg.
     */
    public void doFinishedUploadPhoto() {
        mChatRequest.getChatDetailConversation(mUserKey, "true",
                getLatestDateTime(), String.valueOf(fromYesNo));
    }

    /**
     * With status 0 the user is sent to payment or shown the reason. Any other status, including
     * -1 while the check is still pending, opens the picker; onActivityResult then waits for the
     * status.
     */
    private void selectImage() {
        if (mPicker == null) {
            mPicker = new ImagePicker();
            mPicker.canSelectFileCount = SELECT_FILE_LIMIT;
            mPicker.mListener = this;
        }

        if (isAdded()) {
            if (mUploadPhotoRightStatus == 0) {
                //0: No Right
                if (mUploadPhotoRightRedirectAction == 1) {
                    showVipPromptView(true);
                } else {
                    weDateAlertView alertView = new weDateAlertView(getActivity());
                    alertView.setTitle(getContext().getResources().getString(R.string.Activity_Msg_Alert_Title));
                    alertView.addMessage(mUploadPhotoRightRedirectMessage);
                    alertView.addButton(R.string.general_confirm, null);

                    alertView.setCancelable(false);
                    alertView.show(getActivity());
                }
            } else {
                mPicker.showAlertPicker(getActivity(), 0, getResources().getString(R.string.photo_manage_upload_photo));
            }
        }
    }

    @Override
    public void didImagePickerChooseCamera(ImagePicker picker) {

    }

    @Override
    public void didImagePickerChooseAlbum(ImagePicker picker) {

    }

    @Override
    public void didImagePickerCancelled(ImagePicker picker) {

    }

    /**
     * The lifecycle guard drops results that arrive after the view is gone. The uploaded photo's
     * row is found by local key, ignoring case, and its trimmed result is sent as an image message
     * under the same key, so the message-finished callback later replaces the local row.
     */
    @Override
    public void didChatRequest_AddPhotoFinished(String result, String localKey) {
        if (isRemoving() || getActivity() == null || isDetached() || !isAdded() || getView() == null) {
            return;
        }

        Chat targetChat = null;
        for (int i = 0; i < mDataset.size(); i++) {
            Chat chat = mDataset.get(i);
            if (chat != null && chat.mLocalKey != null && chat.mLocalKey.equalsIgnoreCase(localKey)) {
                targetChat = chat;
                break;
            }
        }

        if (targetChat != null) {
            mChatRequest.addMsg(mUserKey, result.trim(), "", targetChat.mLocalKey, "image");

            // Reset so the image-load callbacks scroll the new photo into view again.
            mUserScrolled = false;
        }
    }

    @Override
    public void didChatRequest_UnreadCountFinished(int count) {

    }

    /**
     * Matches the trimmed member key and stops at the first match. The photo is only replaced when
     * it is non-empty, not the literal "null", and differs, ignoring case and spaces, from the
     * photo passed in the intent; the new photo then goes to the adapter and the activity header.
     */
    @Override
    public void didChatRequest_GetMemberListFinished(ChatRequest request, ArrayList<Member> members, String firstShowTime,
                                                     boolean isLastPage, String tips, boolean isEmptyMemberList) {
        if (members != null && members.size() > 0) {
            for (int i = 0; i < members.size(); i++) {
                if (members.get(i).mPkey.trim().equals(mUserKey.trim())) {
                    setBlockIcon(members.get(i).mIsBlocked);

                    if (members.get(i).mPhoto != null && !members.get(i).mPhoto.isEmpty() && !members.get(i).mPhoto.equals("null")) {
                        if (!getActivity().getIntent().hasExtra("memberPhoto") ||
                                !getActivity().getIntent().getStringExtra("memberPhoto").trim().toLowerCase()
                                        .equals(members.get(i).mPhoto.trim().toLowerCase())) {

                            mMemberPhoto = members.get(i).mPhoto;
                            if (mChatDetailAdapter != null) {
                                mChatDetailAdapter.mUserPhoto = mMemberPhoto;
                            }

                            FragmentActivity activity = getActivity();
                            if (activity instanceof ChatDetailActivity) {
                                ChatDetailActivity cActivity = (ChatDetailActivity) activity;
                                cActivity.setMemberInfo(members.get(i));
                            }
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * The placeholder is removed first, so inserting at index 0 puts the older chats above the
     * first real row.
     */
    @Override
    public void didChatRequest_GetPreviousConversationFinished(ArrayList<Chat> chats, boolean isLastPage) {
        dismissLoadPreviousProgressBar();

        mDataset.addAll(0, chats);
        mChatDetailAdapter.notifyItemRangeInserted(0, chats.size());

        mLoadPreviousMsgLastPage = isLastPage;
        mLoadingPreviousMsg = false;
    }

    /**
     * Merges a detail response into mDataset in four steps: drop confirmed local rows, drop
     * duplicates and add reply-option rows, slot in cached unsent chats, then append. The UI state
     * (menu, tips, input bar, adapter) is refreshed afterwards and one queued reload is run.
     */
    @Override
    public void didChatRequest_GetDetailConversationFinished(ArrayList<Chat> chats, boolean isLastPage,
                                                             String tips, boolean canUseBlock, boolean showHeartSymbol,
                                                             boolean isShowVIPAlert, String replyOption1, String replyOption2, String replyOption3) {
        this.replyOption1 = replyOption1;
        this.replyOption2 = replyOption2;
        this.replyOption3 = replyOption3;

        mIsLoadedFirstMsg = true;
        if (mBeRemoveLocalKey == null) {
            mBeRemoveLocalKey = new ArrayList<>();
        }

        // Removes local rows whose key the server has accepted, from the list and from storage;
        // i-- keeps the next row from being skipped after a removal.
        for (int i = 0; i < mDataset.size(); i++) {
            Chat chat = mDataset.get(i);
            if (chat != null && chat.mLocalKey != null) {
                if (mBeRemoveLocalKey.contains(chat.mLocalKey)) {
                    mDataset.remove(i);
                    ChatDetailStorageHelper.removeChatDetail(getContext(), mUserKey, chat);
                    i--;
                }
            }
        }

        // Keys are indexes in the deduplicated response. An option row is built for each shown
        // message needing a reply whose mSender is not 1.
        SparseArray<Chat> optionList = new SparseArray<Chat>();
        for (int i = 0; i < chats.size(); i++) {
            Chat chat = chats.get(i);
            if (mDatasetAddedKey.contains(chat.mPkey)) {
                chats.remove(i);
                i--;
            } else {
                if (chat.mIsNeedReply && chat.mSender != 1 && !chat.mIsHide) { // show the option
                    Chat optionChat = new Chat();
                    optionChat.setOptionChat(chat);
                    optionList.put(i, optionChat);
                }

                mDatasetAddedKey.add(chat.mPkey);
            }
        }

        // Each insertion shifts later messages down by one, so the offset grows by one per option.
        // For example, with messages 0 to 4 and options for 1 and 3, the first goes to 2 (1 + 1)
        // and the second to 5 (3 + 2), right after message 3, which now sits at 4. SparseArray
        // returns keys in ascending order, so this works.
        int optionIndex = 1;
        for (int i = 0; i < optionList.size(); i++) {
            int key = optionList.keyAt(i);
            Chat chat = optionList.valueAt(i);
            chats.add(key + optionIndex, chat);
            mDatasetAddedKey.add(chat.mPkey);

            optionIndex = optionIndex + 1;
        }

        // A cached chat is placed right after the response chat whose key its mAfterKey contains,
        // and j++ steps past it. For image chats a file check on the cached chat's mTempImageUrl
        // decides between inserting the cached chat and deleting it from storage. Either way it
        // leaves mCachedChats, so it is only placed once.
        if (mCachedChats.size() > 0) {
            for (int j = 0; j < chats.size(); j++) {
                Chat chat = chats.get(j);
                for (int i = 0; i < mCachedChats.size(); i++) {
                    Chat cachedChat = mCachedChats.get(i);
                    if (cachedChat.mAfterKey.contains(chat.mPkey)) {
                        if (cachedChat.mType.equalsIgnoreCase("image")) {
                            File file = new File((cachedChat.mTempImageUrl));

                            if (file.exists()) {
                                chats.add(j + 1, cachedChat);
                                j++;
                            } else {
                                ChatDetailStorageHelper.removeChatDetail(getContext(), mUserKey, cachedChat);
                            }
                        } else {
                            chats.add(j + 1, cachedChat);
                            j++;
                        }

                        mCachedChats.remove(i);
                        i--;
                    }
                }
            }
        }

        mDataset.addAll(chats);
        this.mCanUseBlock = canUseBlock;
        // Rebuilds the options menu so the block item follows the new mCanUseBlock value.
        getActivity().invalidateOptionsMenu();

        this.tips = tips;
        this.showHeartSymbol = showHeartSymbol;
        this.isShowVIPAlert = isShowVIPAlert;

        setTopAlert();

        // The system conversation never shows the input bar.
        if (mUserKey.equals("0")) {
            this.chatInputContainer.setVisibility(View.GONE);
        } else {
            this.chatInputContainer.setVisibility(View.VISIBLE);
        }

        // Only scrolls when the response added rows, so an empty poll leaves the reading position
        // alone.
        if (mDataset != null && mDataset.size() > 0 && chats != null && chats.size() > 0) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            layoutManager.scrollToPosition(mDataset.size() - 1);
        }

        // The adapter is created on the first response and receives the mDataset list itself.
        // Later responses only notify it, so the reply option strings it holds stay those of the
        // first response.
        if (mChatDetailAdapter == null) {
            mChatDetailAdapter = new ChatDetailAdapter(getContext(), mDataset, replyOption1, replyOption2, replyOption3);
            mChatDetailAdapter.mActivity = getActivity();

            mChatDetailAdapter.mIsSystemMsg = mIsSystemMsg;
            mChatDetailAdapter.mUserPhoto = mMemberPhoto;
            mChatDetailAdapter.mUserName = mMemberName;

            mChatDetailAdapter.setOnReplyOptionClickListener(new ChatDetailAdapter.OnReplyOptionClickListener() {
                @Override
                public void onReplyOptionClick(View view, int action, int position) {
                    replyContact(action, position, "", "");
                }
            });

            mChatDetailAdapter.setOnImageLoadListener(new ChatDetailAdapter.OnImageLoadListener() {
                @Override
                public void onImageMessageLoaded(View view, int position) {
                    // Auto-scroll to the newest row after an image loads is skipped once the user
                    // has scrolled, and otherwise runs after 150 ms.
                    if (mUserScrolled) {
                        return;
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.scrollToPosition(mDataset.size() - 1);
                        }
                    }, 150);
                }
            });

            mChatDetailAdapter.setOnItemClickListener(new ChatDetailAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                }

                @Override
                public void onItemLongClick(View view, int position) {

                }

                // The guards cover a detached fragment, an empty list and the null placeholder
                // row. The alert title is the image's stored error, a photo-not-uploaded text, or
                // a generic title for other types.
                @Override
                public void onResendClick(View view, final int position) {
                    if (isRemoving() || getActivity() == null || isDetached()
                            || !isAdded() || getView() == null || mDataset == null || mDataset.size() == 0) {
                        return;
                    }

                    if (mDataset.get(position) == null) {
                        return;
                    }
                    final Chat chat = mDataset.get(position);

                    String message = getContext().getResources().getString(R.string.Activity_Msg_Alert_Title);
                    if (chat.mType.equalsIgnoreCase("image")) {
                        if (chat.mTempImageUrlError != null && chat.mTempImageUrlError.length() > 0) {
                            message = chat.mTempImageUrlError;
                        } else {
                            message = getContext().getResources().getString(R.string.chat_photo_not_uploaded);
                        }
                    }

                    weDateAlertView alertView = new weDateAlertView(getContext());
                    alertView.setTitle(message);
                    if (chat.mType.equalsIgnoreCase("image")) {
                        // When the stored error is the file-not-found text no resend is offered,
                        // because the local file cannot be read again; only delete and cancel
                        // remain.
                        if (!message.equalsIgnoreCase(getContext().getResources().getString(R.string.photo_upload_failure_reason_file_not_found))) {
                            alertView.addButton(R.string.chat_option_resend_msg, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Object requestObj = chat.getFileData(getContext(), new File(chat.mTempImageUrl));

                                    if (requestObj != null) {
                                        chat.mSending = true;
                                        mChatRequest.AddPhoto(requestObj, chat.mLocalKey);
                                        mChatDetailAdapter.notifyItemChanged(position);
                                    }
                                }
                            });
                        }
                    } else {
                        alertView.addButton(R.string.chat_option_resend_msg, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                chat.mSending = true;
                                // Resends under the same local key, so the finish or error
                                // callback finds this same row.
                                mChatRequest.addMsg(mUserKey, chat.mMessage.trim(), "", chat.mLocalKey, chat.mType);
                                mChatDetailAdapter.notifyItemChanged(position);
                            }
                        });
                    }

                    alertView.addButton(R.string.chat_option_delete_msg, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Deletes the row from the list and from local storage, so it does not
                            // come back on the next cache merge.
                            Chat removedChat = mDataset.remove(position);
                            mChatDetailAdapter.notifyItemRangeRemoved(position, 1);
                            mChatDetailAdapter.notifyItemChanged(position, mDataset.size());
                            ChatDetailStorageHelper.removeChatDetail(getContext(), mUserKey, removedChat);
                        }
                    });
                    alertView.addButton(R.string.general_cancel, null);
                    alertView.setIsList(true);
                    alertView.show(getActivity());
                }

                @Override
                public void onPhotoClick(View view, int position) {
                    // Collects the URLs of server image messages (rows without a local key) with
                    // "_s2" replaced by "_s1". The start index is where the clicked message's text
                    // matches, the last match if several do. For example, with images at rows 2, 5
                    // and 9 and row 5 clicked, the list has 3 URLs and starts at 1. Without a
                    // match nothing opens.
                    ArrayList<String> urls = new ArrayList<String>();
                    String messagePic = "";
                    if (mDataset.get(position).mMessage != null) {
                        messagePic = mDataset.get(position).mMessage;
                    }
                    int startPostion = -1;
                    for (int i = 0; i < mDataset.size(); i++) {
                        Chat chatTmp = mDataset.get(i);

                        if (chatTmp != null && (chatTmp.mLocalKey == null || chatTmp.mLocalKey.length() <= 0)) {
                            String url = "";
                            if (chatTmp.mType.equalsIgnoreCase("image")) { //load picture
                                url = chatTmp.mMessage;
                                if (url.toLowerCase().contains("_s2")) {
                                    url = url.replace("_s2", "_s1");
                                }

                                if (chatTmp.mMessage.equalsIgnoreCase(messagePic)) {
                                    startPostion = urls.size();
                                }

                                urls.add(url);
                            }
                        }
                    }

                    if (startPostion >= 0 && urls.size() > 0) {
                        Intent intent = new Intent(getContext(), ImageBrowserActivity.class);
                        intent.putStringArrayListExtra("photoUrlArrayList", urls);
                        intent.putExtra("position", startPostion);
                        intent.putExtra("placeholderImage", R.drawable.empty_photo_placeholder);
                        intent.putExtra("errorImage", R.drawable.empty_photo_placeholder);

                        mContext.startActivity(intent);
                    }
                }
            });
            recyclerView.setAdapter(mChatDetailAdapter);
        } else {
            mChatDetailAdapter.notifyDataSetChanged();
        }

        // Flags are cleared before the queued request runs, so that loadConversation is not
        // dropped by its own guard.
        if (isAddingSystemMsg) {
            isAddingSystemMsg = false;
        }
        if (isLoadingMsg) {
            isLoadingMsg = false;
        }

        LinearLayout progress_layout = (LinearLayout) view.findViewById(R.id.progress_layout);
        progress_layout.setVisibility(View.GONE);

        if (mRequestQueue.size() > 0) {
            mRequestQueue.remove(0);
            loadConversation();
        }
    }

    /**
     * Clears the cached listing unless this screen was opened from the listing. The sent message's
     * local key is queued for removal and the conversation reloaded, so the server copy replaces
     * the local row.
     */
    @Override
    public void didChatRequest_AddMsgFinished(boolean showUpgradeMessage, boolean cannotSentExcessMax, String msgLocalKey) {
        if (mBeRemoveLocalKey == null) {
            mBeRemoveLocalKey = new ArrayList<>();
        }

        if (!mComeFrom.equalsIgnoreCase("ChatListing")) {
            DataLoader.SharedLoader(getActivity()).clearDataWithKey("kType_ChatListing_AllMember");
        }

        mBeRemoveLocalKey.add(msgLocalKey);
        loadConversation();

        // When an upgrade is required the typed text stays in the input and the payment popup
        // opens after the keyboard is hidden; otherwise the input is cleared.
        if (showUpgradeMessage) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

            Intent intent = new Intent(getContext(), PaymentPlanActivity.class);
            intent.putExtra("isPopup", true);
            intent.putExtra("username", mMemberName);
            intent.putExtra("userPhoto", mMemberPhoto);
            intent.putExtra("comeFrom", "chatText");
            getContext().startActivity(intent);

            AnimationHelper.intentDialogAnimation(getActivity());
        } else {
            etChatInput.setText("");
        }
    }

    /**
     * Tells the caller which member's conversation was removed, through memberKey and action
     * "RemoveConversation", before closing the host activity.
     */
    @Override
    public void didChatRequest_RemoveConversationFinished(String result) {
        Intent intent = new Intent();
        intent.putExtra("memberKey", mUserKey);
        intent.putExtra("action", "RemoveConversation");
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public void didChatRequest_CheckUploadRight(ChatRequest request, int status, int action,
                                                String message, int defaultPlanNum) {
        // Only stores the values; flows that wait on the status read it when they next run.
        this.mUploadPhotoRightStatus = status;  //-1: Loading, 0: No Right
        this.mUploadPhotoRightRedirectAction = action;  //0: Alert Reason, 1: Go to Payment
        this.mUploadPhotoRightRedirectMessage = message;
        this.mUploadPhotoRightRedirectDefaultPlan = defaultPlanNum;
    }

    /**
     * The lifecycle guard drops errors that arrive after the view is gone. Rows are matched when
     * the request's localKey parameter contains their local key. isLoadingMsg is always cleared,
     * so the next poll can run.
     */
    @Override
    public void didChatRequest_Error(ChatRequest request, ETConnection connection, int requestType, String message, int redirectActionType, int showPopUpType, ETConnection.ConnectionErrorType errorType, int responseCode) {
        if (isRemoving() || getActivity() == null || isDetached() || !isAdded() || getView() == null) {
            return;
        }

        // Request type 3: an image row is removed from the list and storage; a text row is removed when
        // flagged non-sent and otherwise has mSending cleared so its resend option appears. Action
        // 1 then opens payment, and any other action shows the message when it is non-empty.
        if (requestType == ChatRequest.ChatRequestType_AddMsg) {
            ETUrlConnection urlConnection = (ETUrlConnection) connection;
            if (urlConnection.keyPairValues.get("type").value.toString().equalsIgnoreCase("image")) {
                String localKey = urlConnection.keyPairValues.get("localKey").value.toString();
                if (localKey != null) {
                    for (int i = 0; i < mDataset.size(); i++) {
                        Chat chat = mDataset.get(i);
                        if (chat != null && chat.mLocalKey != null) {
                            if (localKey.contains(chat.mLocalKey)) {
                                Chat removedChat = mDataset.remove(i);
                                mChatDetailAdapter.notifyItemRangeRemoved(i, 1);
                                mChatDetailAdapter.notifyItemChanged(i, mDataset.size());
                                ChatDetailStorageHelper.removeChatDetail(getContext(), mUserKey, removedChat);
                                break;
                            }
                        }
                    }
                    mChatDetailAdapter.notifyDataSetChanged();
                }
            } else {
                String localKey = urlConnection.keyPairValues.get("localKey").value.toString();
                if (localKey != null) {
                    for (int i = 0; i < mDataset.size(); i++) {
                        Chat chat = mDataset.get(i);
                        if (chat != null && chat.mLocalKey != null) {
                            if (localKey.contains(chat.mLocalKey)) {
                                if (chat.mIsNonSentMessage) {
                                    Chat removedChat = mDataset.remove(i);
                                    mChatDetailAdapter.notifyItemRangeRemoved(i, 1);
                                    mChatDetailAdapter.notifyItemChanged(i, mDataset.size());
                                    ChatDetailStorageHelper.removeChatDetail(getContext(), mUserKey, removedChat);
                                } else {
                                    chat.mSending = false;
                                }
                                break;
                            }
                        }
                    }
                    mChatDetailAdapter.notifyDataSetChanged();
                }
            }

            if (redirectActionType == 1) {
                Intent intent = new Intent(getContext(), PaymentPlanActivity.class);
                intent.putExtra("isPopup", true);
                mContext.startActivity(intent);
                AnimationHelper.intentDialogAnimation(getActivity());
            } else {
                if (message.length() > 0) {
                    weDateAlertView alertView = new weDateAlertView(mContext);
                    alertView.setTitle(mContext.getResources().getString(R.string.Activity_Msg_Alert_Title));
                    alertView.addMessage(message);
                    alertView.addButton(R.string.general_confirm, null);
                    alertView.show((Activity) mContext);
                }
            }
        } else if (requestType == ChatRequest.ChatRequestType_AddPhoto) {
            ETUrlConnection urlConnection = (ETUrlConnection) connection;
            String localKey = urlConnection.keyPairValues.get("localKey").value.toString();
            if (localKey != null) {
                for (int i = 0; i < mDataset.size(); i++) {
                    Chat chat = mDataset.get(i);
                    if (chat != null && chat.mLocalKey != null) {
                        if (localKey.contains(chat.mLocalKey)) {
                            chat.mSending = false;
                            mChatDetailAdapter.notifyItemChanged(i);
                            break;
                        }
                    }
                }
                mChatDetailAdapter.notifyDataSetChanged();
            }

            if (redirectActionType == 1) {
                Intent intent = new Intent(getContext(), PaymentPlanActivity.class);
                intent.putExtra("isPopup", true);
                intent.putExtra("username", mMemberName);
                intent.putExtra("userPhoto", mMemberPhoto);
                intent.putExtra("comeFrom", "chatPhoto");
                mContext.startActivity(intent);
                AnimationHelper.intentDialogAnimation(getActivity());
            }
        }

        // Removes the paging placeholder and allows paging again.
        if (requestType == ChatRequest.ChatRequestType_GetPreviousConversation) {
            dismissLoadPreviousProgressBar();
            mLoadingPreviousMsg = false;
        }

        if (isLoadingMsg) {
            isLoadingMsg = false;
        }
        if (requestType == ChatRequest.ChatRequestType_GetDetailConversation && mIsLoadedFirstMsg) {
            return;
        }
        if (requestType == ChatRequest.ChatRequestType_GetPreviousConversation) {

            return;
        }
    }

    /**
     * Does nothing unless row 0 is the null placeholder; then removes null rows, stepping back
     * after each removal so neighbouring nulls are not skipped.
     */
    private void dismissLoadPreviousProgressBar() {
        if (mDataset != null && mChatDetailAdapter != null && mDataset.size() > 0) {
            if (mDataset.get(0) == null) {
                for (int i = 0; i < mDataset.size() - 1; i++) {
                    if (mDataset.get(i) == null) {
                        mDataset.remove(i);
                        mChatDetailAdapter.notifyItemRangeRemoved(i, 1);
                        i--;
                    }
                }
            }
        }
    }

    /**
     * Walks back from the end to the newest message not flagged non-sent and returns its date, the
     * cursor for incremental loads; returns "" when none is found.
     */
    private String getLatestDateTime() {
        for (int i = mDataset.size() - 1; i >= 0; i--) {
            Chat chat = mDataset.get(i);
            if (chat != null && !chat.mIsNonSentMessage) {
                return chat.mDate;
            }
        }
        return "";
    }

    /**
     * Skips the null placeholder and non-sent rows. An empty result stops tryPreviousMsg from
     * asking for older messages.
     */
    private String GetFirstDateTime() {
        for (int i = 0; i < mDataset.size(); i++) {
            Chat chat = mDataset.get(i);
            if (chat != null && !chat.mIsNonSentMessage) {
                return chat.mDate;
            }
        }
        return "";
    }

    public boolean isBlocked() {
        return this.isBlocked;
    }

    @Override
    public void goToTop() {
    }

    /**
     * Registered only between onResume and onPause. Only bundles with the "isChatNotification" key
     * trigger a reload, and none while a system message is being added.
     */
    class GCMListener implements MyFcmListenerService.PlayServiceGCMReceiverListener {

        @Override
        public void didPlayServiceReceiverReceiveMessage(Bundle data) {
            if (data.containsKey("isChatNotification") && !isAddingSystemMsg) {
                loadConversation();
            }
        }
    }

    class IVOnClickListener implements View.OnClickListener {

        /**
         * Sending is replaced by the payment prompt while the VIP alert flag is set, and blank
         * text is not sent. Either button hides the keyboard afterwards, even when nothing was
         * sent.
         */
        @Override
        public void onClick(View view) {
            String message = String.valueOf(etChatInput.getText());

            if (view == ivChatBtn) { // Send chat message
                if (isShowVIPAlert) {
                    showVipPromptView(false);
                } else {
                    if (message.trim().length() > 0) {
                        sendMessage(message, "text");
                    }
                }
            } else if (view == ivCameraBtn) {
                if (!mDisablePhotoUpload) {
                    startUploadPhoto();
                }
            }
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }
}
