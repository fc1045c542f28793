/*
 * Shows another member's profile. The screen first renders preview data from a static cache keyed
 * by member key, then re-renders with the full profile, photos, latest blog and contact methods
 * when the grouped profile request returns. initVar creates several request objects and sets this
 * activity as their delegate, and onCreate registers it with the shared YesNoHelper; their
 * callbacks update views, show alerts or close the screen. Menu items and floating buttons lead to
 * chat, like, report and block actions, and the report reason comes back from a type-selection
 * screen through onActivityResult. On leaving, myFinish can hand contact statuses back to the
 * caller, and onDestroy drops the cached preview entry and the helper delegate.
 */
package com.telroren.app.content.activity.memberprofile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.TextUtils;
import android.transition.ChangeBounds;
import android.transition.ChangeImageTransform;
import android.transition.TransitionSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.telroren.app.R;
import com.telroren.app.content.ViewModule.ContactMethod;
import com.telroren.app.content.activity.chat.ChatDetailActivity;
import com.telroren.app.content.activity.contactInfo.ContactInfoFragment;
import com.telroren.app.content.activity.managephoto.MemberPhotoFragment;
import com.telroren.app.content.activity.memberprofile.edit.TypeSelectionActivity;
import com.telroren.app.content.activity.payment.PaymentPlanActivity;
import com.telroren.app.content.dialog.BlogDetailDialog;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.AnimationHelper;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.helper.YesNoHelper;
import com.telroren.app.content.module.Blog;
import com.telroren.app.content.module.Member;
import com.telroren.app.content.module.Notice;
import com.telroren.app.content.module.Photo;
import com.telroren.app.content.module.UserBCChat;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.alertview.weDateAlertView;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.authorization.TokenHelper;
import com.telroren.app.framework.connection.authorization.TokenInfo;
import com.telroren.app.request.AccountRequest;
import com.telroren.app.request.ContactInfoRequest;
import com.telroren.app.request.DataLoader;
import com.telroren.app.request.GroupedApiRequest;
import com.telroren.app.request.MemberRequest;
import com.telroren.app.request.ReportUserRequest;
import com.telroren.app.request.UserBCChatRequest;
import com.telroren.app.request.YesNoRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import org.json.JSONObject;

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator;

public class MemberProfileActivity extends AppCompatActivity implements MemberRequest.MemberEditDelegate, MemberRequest.UpdateMemberDetailDelegate, ReportUserRequest.Delegate, YesNoRequest.Delegate, UserBCChatRequest.Delegate, AccountRequest.Delegate, YesNoHelper.YesNoHelperDelegate, GroupedApiRequest.Delegate, ContactInfoRequest.Delegate
{
    /**
     * Request code for the chat detail screen. onActivityResult tests it before anything else, so
     * it must stay different from update_block (5) or report results would be read as chat
     * results.
     */
    private static final int RequestCode_ChatDetail = 100;
    /**
     * Static preview cache shared by every instance and kept between screens until an entry is
     * removed. A second put with the same key replaces the first entry, and LinkedHashMap keeps
     * insertion order.
     */
    private static Map<String, Member> tmpData = new LinkedHashMap<>();
    /**
     * Contact data from the last loaded profile. It is set in initMemberContact and read by
     * myFinish and the contact request callback, so it stays null until the full profile has
     * arrived.
     */
    private Member mContactInfo;

    /**
     * Builds a partial Member from a notice, copying only key, name, age, photo and gender, so the
     * profile can show something before the network load ends. Every other field keeps the Member
     * defaults.
     */
    public static void setTempMemberData(Notice notice)
    {
        Member tmpMember = new Member();
        tmpMember.mPkey = notice.mUserPKey;
        tmpMember.mName = notice.mName;
        tmpMember.mAge = notice.mAge;
        tmpMember.mPhoto = notice.mPhoto;
        tmpMember.mGender = notice.mGender;
        setTempMemberData(tmpMember);
    }

    /**
     * Same as the Notice overload, but copies the fields from a blog entry.
     */
    public static void setTempMemberData(Blog blog)
    {
        Member tmpMember = new Member();
        tmpMember.mPkey = blog.mUserPKey;
        tmpMember.mName = blog.mName;
        tmpMember.mAge = blog.mAge;
        tmpMember.mPhoto = blog.mPhoto;
        tmpMember.mGender = blog.mGender;
        setTempMemberData(tmpMember);
    }

    /**
     * Stores the member under its own mPkey, so the lookup in getTempMemberData must use that same
     * key.
     */
    public static void setTempMemberData(Member member) {
        tmpData.put(member.mPkey, member);
    }

    /**
     * Never returns null. An unknown key yields a new empty Member, so callers see its default
     * field values instead.
     */
    public static Member getTempMemberData(String memberKey) {
        if(tmpData.containsKey(memberKey)) return tmpData.get(memberKey);
        return new Member();
    }

    /**
     * onDestroy calls this with the screen's key, so the cache does not keep entries for profiles
     * that have been closed.
     */
    public static void removeTempMemberData(String memberKey) {
        if(tmpData.containsKey(memberKey)) tmpData.remove(memberKey);
    }

    public static void clearTempMemberData() {
        tmpData.clear();
    }

    /**
     * Chooses between own-profile handling (saving the main photo to the global member, leaving
     * the like state alone) and viewing someone else. onCreate sets it to false.
     */
    private boolean isMyProfile = false;

    /**
     * Like every request object below, it is created only when the launch intent carries a
     * userKey, and this activity is set as its delegate.
     */
    private UserBCChatRequest mUserBCChatRequest;

    /**
     * The menu item fields are filled in onCreateOptionsMenu, so they stay null until the action
     * bar menu has been created.
     */
    private Menu mMenu;
    private MenuItem mMenuActionChat;
    private MenuItem mMenuActionLike;
    private MenuItem mMenuActionOption;

    /**
     * Launch intent, cached by initVar. Extras for signup, comeFrom, position and userKey are read
     * from it.
     */
    private Intent intent;

    /**
     * True when the launch intent carries signup=true. It hides the Up arrow, replaces empty-field
     * text with the fill-in prompt, skips the photo pager and changes Back handling.
     */
    private boolean isSignup;
    private ScrollingPagerIndicator mIndicator;
    private ViewPager mPager;
    /**
     * Null until initMemberPhoto builds the pager, which is why onResume checks it before
     * refreshing.
     */
    private ImagePagerAdapter mAdapter;
    private ArrayList<Photo> arPhotos;

    /**
     * Request code for the report-reason picker opened from the options dialog. onActivityResult
     * matches it to send the report.
     */
    int update_block = 5;

    /**
     * Read in onActivityResult. When it is non-empty, an OK result that is neither chat nor report
     * shows a connection failure alert. It starts empty.
     */
    private String updatingTypeName = "";
    /**
     * Placeholder for empty profile fields. It starts as the loading text and becomes the
     * not-entered text once the full profile arrives. A field whose trimmed value already equals
     * it is treated as empty.
     */
    private String strNotDisclosed = "";
    /**
     * Shown instead of the placeholder for empty fields while isSignup is true.
     */
    private String strPlsFillIn = "";

    private Member mMember;
    private YesNoRequest mYesNoRequest;

    private GroupedApiRequest mGroupedApiRequest;
    private MemberRequest mUpdateMemberRequest;

    private ReportUserRequest mReportUserRequest;
    private AccountRequest mAccountRequest;
    private String mMemberKey;
    /**
     * URLs of the approved photos, in the same order as arPhotos. The pager hands the whole list
     * to each photo page.
     */
    private ArrayList<String> urls;

    /**
     * Overlay faded in by showProgress while a contact request is running and faded out by either
     * contact callback.
     */
    private LinearLayout progressSubmittingLayout;
    private LinearLayout contactInfoContainer;
    private HorizontalScrollView contactMethodScrollContainer;
    private ArrayList<ContactMethod> contactMethods;

    private ContactInfoRequest mContactInfoRequest;
    private ImageView fab_chat, fab_like;

    /**
     * Order matters here. The private findViewById() must run before initVar, because the preview
     * render in initVar uses dialogBlog, rlBlog, mIndicator and the floating buttons it looks up.
     * The loading view stays visible until didGroupedApiRequestGetMemberProfileFinished swaps it
     * for the content view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        findViewById();
        initVar();

        setupAppBar();
        setupListener();
        // Registers for like results from the shared helper. onDestroy removes the registration so
        // the helper stops calling into this screen.
        YesNoHelper.getSharedHelper(this).addDelegate(this);

        isMyProfile = false;

        fab_like.setVisibility(View.VISIBLE);
        fab_chat.setVisibility(View.VISIBLE);
        findViewById(R.id.profileLoadingView).setVisibility(View.VISIBLE);
        findViewById(R.id.profileContentView).setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_member_profile, menu);
        // Items are taken by position, so the menu resource must list like, chat and options in
        // that order. The floating buttons pass these same objects to onOptionsItemSelected.
        mMenuActionLike = menu.getItem(0);
        mMenuActionChat = menu.getItem(1);
        mMenuActionOption = menu.getItem(2);
        mMenu = menu;

        // The like and chat items are hidden, and the floating buttons made visible in onCreate
        // act in their place.
        mMenuActionChat.setVisible(false);
        mMenuActionLike.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        { //Respond to the action bar's Up/Home button
            // When hasInvalidField returns true it has already shown an alert, and the screen
            // stays open.
            if(!hasInvalidField())
            {
                myFinish();
            }
            return true;
        }
        else if (id == R.id.action_chat)
        {
            // The extras come from mMember, which holds only the preview fields until the full
            // profile has loaded.
            Intent chatDetailIntent = new Intent(MemberProfileActivity.this, ChatDetailActivity.class);
            chatDetailIntent.putExtra("memberKey", mMember.mPkey);
            chatDetailIntent.putExtra("memberPhoto", mMember.mPhoto);
            chatDetailIntent.putExtra("memberName", mMember.mName);
            chatDetailIntent.putExtra("memberAge", mMember.mAge);
            chatDetailIntent.putExtra("memberLocation", mMember.mLocation);
            chatDetailIntent.putExtra("memberIndustry", mMember.mIndustry);
            startActivityForResult(chatDetailIntent, RequestCode_ChatDetail);
            return true;
        }
        else if (id == R.id.action_like)
        {
            // Only a member not yet liked is sent. The shared helper reports back through
            // YesNoHelperAddYesNoFinished or YesNoHelperAddYesNoFail, and those update the icon.
            if(mMember != null && !mMember.mIsLiked)
            {
                YesNoHelper.getSharedHelper(MemberProfileActivity.this).addYesNo(mMember, true, false);
            }
            return true;
        }
        else if (id == R.id.action_options)
        {
            // The second option's label follows the current block state, so index 1 always leads
            // to blockUser, which toggles whichever way applies.
            String blockUser = getResources().getString(R.string.member_profile_option_block);
            if(mMember != null && mMember.mIsBlocked)
            {
                blockUser = getResources().getString(R.string.member_profile_option_unblock);
            }

            String[] dialogItems = {getResources().getString(R.string.member_profile_option_report), blockUser};
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialog);
            builder.setTitle("");

            // Index 0 opens the reason picker, whose result comes back under update_block and is
            // sent as a report in onActivityResult. Index 1 blocks or unblocks.
            builder.setItems(dialogItems, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case 0: // Report
                                    Intent i = new Intent(MemberProfileActivity.this, TypeSelectionActivity.class);
                                    // The lowercased key is "reportuserreason", which the
                                    // selection screen receives as typeName.
                                    i.putExtra("typeName", "reportUserReason".toLowerCase());
                                    i.putExtra("typeTitle", getResources().getString(R.string.member_profile_block_reason));
                                    startActivityForResult(i, update_block);
                                    break;
                                case 1: // Block / unblock
                                    blockUser();
                                    break;
                            }
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick (DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The liked state also disables the menu item so the action cannot be started again. Each
     * target is null-checked because profile data can arrive before the menu exists.
     */
    public void setMenuItemLiked(boolean isLiked)
    {
        if(isLiked)
        {
            if(mMenuActionLike != null)
            {
                mMenuActionLike.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_like_action_bar_selected));
                mMenuActionLike.setEnabled(false);
            }
            if(fab_like != null)
            {
                fab_like.setImageDrawable(getResources().getDrawable(R.drawable.ic_like_white_selected));
            }
        }
        else
        {
            if(mMenuActionLike != null)
            {
                mMenuActionLike.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_like_action_bar));
                mMenuActionLike.setEnabled(true);
            }
            if(fab_like != null)
            {
                fab_like.setImageDrawable(getResources().getDrawable(R.drawable.ic_like_white));
            }
        }
    }

    /**
     * Neither branch does anything until the user confirms. The delegate is cleared before
     * sending, which detaches this activity from that request's callbacks until onActivityResult
     * sets it again for a report. The local block flag flips at once, without waiting for the
     * server.
     */
    private void blockUser()
    {
        if(mMember.mIsBlocked)
        {
            new weDateAlertView(this)
                    .setTitle(R.string.chat_unblock_user_title)
                    .addMessage(R.string.chat_unblock_user_msg)
                    .addButton(R.string.general_cancel, null)
                    .addButton(R.string.general_confirm, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            mReportUserRequest.mDelegate = null;
                            mReportUserRequest.removeReportUser(mMember.mPkey);
                            mMember.mIsBlocked = false;
                        }
                    })
                    .show(this);
        }
        else
        {
            new weDateAlertView(this)
                    .setTitle(R.string.chat_block_user_title)
                    .addMessage(R.string.chat_block_user_msg)
                    .addButton(R.string.general_cancel, null)
                    .addButton(R.string.general_confirm, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            mReportUserRequest.mDelegate = null;
                            mReportUserRequest.addReportUser(mMember.mPkey, "0");
                            mMember.mIsBlocked = true;
                        }
                    })
                    .show(this);
        }
    }

    /**
     * Only RESULT_OK results are handled. The chat screen may send back an updated block state,
     * and other request codes read an optional typeKey that defaults to empty.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK)
        {
            if(requestCode == RequestCode_ChatDetail)
            {
                if(intent.hasExtra("isBlocked")) mMember.mIsBlocked = intent.getBooleanExtra("isBlocked", false);
            }
            else
            {
                String selected_key = "";
                if(intent.hasExtra("typeKey"))
                {
                    selected_key = intent.getStringExtra("typeKey");

                }else
                {
                    selected_key = "";
                }

                if(requestCode == update_block)
                {
                    // An empty key means no reason was picked, so no report is sent.
                    if(!selected_key.isEmpty())
                    {
                        // The delegate is set again here because blockUser may have cleared it.
                        // The success alert then comes from didReportUserRequest_AddFinished.
                        mReportUserRequest.mDelegate = this;

                        mReportUserRequest.addReportUser(mMemberKey, selected_key);
                    }

                }
                else if(!updatingTypeName.isEmpty())
                {
                    new weDateAlertView(this)
                            .setTitle(R.string.Activity_Msg_Alert_Title)
                            .addMessage(R.string.Connection_Fail_Message_TryLater)
                            .addButton(R.string.general_confirm, null)
                            .show(this);
                }
            }
        }
    }

    /**
     * Makes this screen the helper's current activity, asks the helper to check the user's like
     * allowance, and asks the photo pager to refresh after returning from another screen.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        AppPixel.setScreenName(this, "MemberProfileActivity");
        YesNoHelper.getSharedHelper(this).setCurrentActivity(this);
        YesNoHelper.getSharedHelper(this).checkYesNoRight();
        if(mAdapter!=null) mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        YesNoHelper.getSharedHelper(this).removeDelegate(this);
        // mMemberKey is null when the screen was started without a userKey extra, and then this
        // removes whatever entry sits under a null key.
        removeTempMemberData(mMemberKey);
    }

    private boolean _canExitApp = false;
    /**
     * Display name, or the blank-name text when the profile name is not a valid string. Set in
     * initMemberProfile.
     */
    private String mTitle = "";
    /**
     * Whether the latest blog had non-blank content. Set in initMemberLatestBlog.
     */
    private boolean hasBlog = false;
    public TextView dialogBlog;
    public FrameLayout rlBlog;
    private ImageView ivBlogArrow;
    /**
     * Ignores taps on contact icons while a contact request is running. Both the success callback
     * and the error callback reset it.
     */
    private boolean isRequesting = false;

    /**
     * During signup the first Back press only arms _canExitApp and shows a toast; the second one
     * sends the user to the home screen. The flag is never reset, so every later press leaves too.
     * Outside signup Back closes the screen through myFinish.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(hasInvalidField()) return false;

        if(isSignup)
        {
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                if(_canExitApp)
                {
                    try
                    {
                        Intent startMain = new Intent();
                        startMain.setAction(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startActivity(startMain);
                    }
                    catch (Exception e)
                    {
                        // If the home intent cannot be started, the process is ended instead.
                        System.exit(0);
                    }
                }
                else
                {
                    _canExitApp = true;
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.Alert_Message_Close_App), Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            else
            {
                // Outside Back, keys during signup get the default handling.
                return super.onKeyDown(keyCode, event);
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            myFinish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds a one-second shared-element enter transition that animates image matrix and bounds
     * together. It applies only to transitions that start after it is set on the window.
     */
    private void setupTransition() {

        Window window = getWindow();

        TransitionSet transitionSet = new TransitionSet();
        transitionSet.addTransition(new ChangeImageTransform());
        transitionSet.addTransition(new ChangeBounds());
        transitionSet.setDuration(1000);
        window.setSharedElementEnterTransition(transitionSet);
    }

    /**
     * Reads the launch extras and creates the request objects only when a userKey is present. It
     * then starts the full profile load and renders the cached preview at once.
     */
    private void initVar()
    {
        intent  = getIntent();
        // A missing signup extra reads as false, because of the hasExtra check and the false
        // default.
        isSignup = (intent.hasExtra("signup") && intent.getBooleanExtra("signup", false));

        comeFrom = intent.getStringExtra("comeFrom");
        position = intent.getIntExtra("position",-1);
        // comeFrom becomes "" when absent so myFinish can call equals on it safely. position falls
        // back to -1.
        if(comeFrom == null) comeFrom = "";

        if(intent.hasExtra("userKey") && intent.getStringExtra("userKey") != null)
        {
            mMember = new Member();
            mMemberKey = intent.getStringExtra("userKey");

            mUpdateMemberRequest = new MemberRequest(this);
            mUpdateMemberRequest.mUpdateDelegate = this;

            mGroupedApiRequest = new GroupedApiRequest(MemberProfileActivity.this);
            mGroupedApiRequest.mDelegate = MemberProfileActivity.this;
            // The load is asynchronous. Its result arrives in
            // didGroupedApiRequestGetMemberProfileFinished, after the preview below has already
            // been drawn.
            mGroupedApiRequest.doGetMemberProfile(mMemberKey);

            mReportUserRequest = new ReportUserRequest(this);
            mReportUserRequest.mDelegate = this;

            mYesNoRequest = new YesNoRequest(this);
            mYesNoRequest.mDelegate = this;

            mUserBCChatRequest = new UserBCChatRequest(this);
            mUserBCChatRequest.mDelegate = this;

            mAccountRequest = new AccountRequest(this);
            mAccountRequest.mDelegate = this;

            mContactInfoRequest = new ContactInfoRequest(this);
            mContactInfoRequest.mDelegate = this;
        }

        strNotDisclosed = getResources().getString(R.string.profile_not_disclosed_loading);
        strPlsFillIn = getResources().getString(R.string.profile_fill_in);

        // show the cached preview data until the full profile is loaded
        Member tmpMember = getTempMemberData(mMemberKey);
        // Builds a one-photo list from the cached photo URL, swapping "_s2." for "_s1." (for
        // example "a_s2.jpg" becomes "a_s1.jpg"). The photo is marked approved and main so
        // initMemberPhoto keeps it.
        ArrayList<Photo>  arrPhotos = new ArrayList<>();
        Photo photo = new Photo();
        photo.mPkey = "0";
        photo.mPhotoURL = tmpMember.mPhoto.replace("_s2.", "_s1.");
        photo.mApprovalStatus = "1";
        photo.mMainPhoto = true;
        photo.mCreatedDate = null;
        arrPhotos.add(photo);

        if(tmpMember != null)
        {
            ArrayList<String> noticePhotos = new ArrayList<>();
            noticePhotos.add(tmpMember.mPhoto);
            // The preview render uses an empty Blog, which hides the blog box, and passes no
            // second member.
            initMemberProfile(tmpMember, null, new Blog(), arrPhotos);
        }

        // set tool bar title
        TextView toolbarTitle = (TextView) findViewById(R.id.my_toolbar_title);
        // The toolbar title is the formatted title string built around getNameNoBlank of the
        // cached member.
        toolbarTitle.setText(getResources().getString(R.string.member_profile_toolbar_title, tmpMember.getNameNoBlank(this)));
    }

    /**
     * Private no-argument helper that caches the views used by listeners and by later render
     * passes. It must run before any of them is used.
     */
    private void findViewById()
    {
        dialogBlog = (TextView) findViewById(R.id.dialog_bottom);
        rlBlog = (FrameLayout) findViewById(R.id.rl_blog);
        ivBlogArrow = (ImageView) findViewById(R.id.ivBlogArrow);

        mIndicator = (ScrollingPagerIndicator) findViewById(R.id.indicator);

        fab_chat = (ImageView) findViewById(R.id.iv_chat);
        fab_like = (ImageView) findViewById(R.id.iv_like);
        contactInfoContainer = (LinearLayout) findViewById(R.id.contactInfoContainer);
        contactMethodScrollContainer = (HorizontalScrollView) findViewById(R.id.contactMethodScrollContainer);

        progressSubmittingLayout = (LinearLayout) findViewById(R.id.progress_submitting);

        ivArrowLeft = (ImageView) findViewById(R.id.ivArrowLeft);
        ivArrowRight = (ImageView) findViewById(R.id.ivArrowRight);
    }

    private ImageView ivArrowLeft, ivArrowRight;

    /**
     * The built-in title is turned off because the layout's own toolbar title view shows the name.
     * The Up arrow appears only outside signup, so during signup leaving goes through the
     * double-Back path in onKeyDown.
     */
    private void setupAppBar(){
        getWindowManager().getDefaultDisplay();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        if(!isSignup)actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void setupListener(){
        // View scroll listeners need API 23, so on older devices both arrows stay visible all the
        // time.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            contactMethodScrollContainer.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Child 0 is the scroll view's content row. max is how far the row can scroll.
                    int contentWidth = contactMethodScrollContainer.getChildAt(0).getMeasuredWidth();
                    int deltaX = contactMethodScrollContainer.getMeasuredWidth();

                    final int max = contentWidth - deltaX;
                    Log.d("DEBUG","maxsxrollX:" + max + "scrollX:" + scrollX + " scrollY:" + scrollY + "oldScrollX:" + oldScrollX+" oldScrollY:" + oldScrollY);

                    // Each arrow hides within 30 px of its end. For example, with content 800 and
                    // view 500, max is 300, so at scrollX 280 the right arrow hides (280 ≥ 270)
                    // and the left one shows.
                    if(scrollX <= 30) {
                        ivArrowLeft.setVisibility(View.GONE);
                    } else {
                        ivArrowLeft.setVisibility(View.VISIBLE);
                    }

                    if(scrollX >= max - 30) {
                        ivArrowRight.setVisibility(View.GONE);
                    } else {
                        ivArrowRight.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            ivArrowLeft.setVisibility(View.VISIBLE);
            ivArrowRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the contact row from scratch on every call, so a second call after a status change
     * replaces the old icons. It also keeps the data in mContactInfo for myFinish and the request
     * callback.
     */
    private void initMemberContact(Member contactInfo)
    {
        mContactInfo = contactInfo;
        contactInfoContainer.removeAllViews();
        for(int i=0; i< contactInfo.getArDisplayContactInArr().length; i++)
        {
            final String contactType = contactInfo.getArDisplayContactInArr()[i];
            int viewSize = (int) getResources().getDimension(R.dimen.contact_icon_profile_size);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(viewSize, viewSize);

            // The first and last icons get no side margin and middle icons get 5 dp on each side,
            // while all icons get 5 dp at top and bottom. A single icon takes the i == 0 branch.
            int intMarginLeft = 5;
            int intMarginRight = 5;
            if(i == 0)
            {
                intMarginLeft = 0;
                intMarginRight = 0;
            }else if(i == contactInfo.getArDisplayContactInArr().length -1)
            {
                intMarginLeft = 0;
                intMarginRight = 0;
            }else
            {
                intMarginLeft = 5;
                intMarginRight = 5;
            }

            params.setMargins(GeneralHelper.convertDp2Px(this, intMarginLeft), GeneralHelper.convertDp2Px(this, 5), GeneralHelper.convertDp2Px(this, intMarginRight), GeneralHelper.convertDp2Px(this, 5));

            View contactView = LayoutInflater.from(this).inflate(R.layout.item_view_contact,null);
            contactInfoContainer.addView(contactView, params);

            HashMap<String,String> map = contactInfo.getContactDataMap();

            // The icon is found by resource name: type "Line" gives "ic_line_square". An unknown
            // name returns 0, and the icon is then left unloaded.
            int photoResourceId = getResources().getIdentifier("ic_" + contactType.toLowerCase() + "_square", "drawable", getPackageName());

            final ImageView iv_photo = (ImageView) contactView.findViewById(R.id.ivContactIcon);
            final ImageView iv_lock = (ImageView) contactView.findViewById(R.id.ivContactIndicator);

            if (photoResourceId > 0)
                Picasso.with(this).load(photoResourceId)
                        .transform(new RoundedCornersTransformation(GeneralHelper.convertDp2Px(this, 10), 0))
                        .into(iv_photo);

            // A type missing from the status map is treated as status "1".
            String status = map.get(contactType);
            if(status == null)
            {
                status = "1";
            }

            // Set layout contact method
            int statusTypes = -1;
            switch (status){
                case "1":
                    statusTypes = 0;
                    break;
                case "2":
                    statusTypes = 1;
                    break;
                case "3":
                    statusTypes = 2;
                    break;
            }
            switch (statusTypes){
                case 0:
                    iv_photo.setColorFilter(null);
                    iv_lock.setVisibility(View.GONE);
                    break;
                case 1:
                    iv_photo.setColorFilter(ContextCompat.getColor(this, R.color.photo_semi_dark_mask), PorterDuff.Mode.SRC_ATOP);
                    iv_lock.setVisibility(View.GONE);
                    break;
                case 2:
                    iv_photo.setColorFilter(ContextCompat.getColor(this, R.color.photo_semi_dark_mask), PorterDuff.Mode.SRC_ATOP);
                    iv_lock.setVisibility(View.VISIBLE);
                    break;
                default:
                    iv_photo.setColorFilter(null);
                    iv_lock.setVisibility(View.VISIBLE);
                    break;
            }

            // Status "2" icons get no click handler. The success callback sets that same status
            // and rebuilds the row, so an icon stops responding once its request succeeds.
            if(status.equals("2"))
            {
                iv_photo.setOnClickListener(null);
            }
            else
            {
                iv_photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!isRequesting)
                        {
                            isRequesting = true;
                            // Requests with verification code 0. The guard is set first, so a
                            // second tap before the callback does nothing.
                            requestContact(contactType, mMemberKey, 0);
                        }
                    }
                });
            }
        }

        // wait for the contact row to be measured, then hide the right arrow if nothing is scrollable
        final Handler handler = new Handler();
        // Polls every 200 ms until the row has been measured. Once it has, the right arrow hides
        // if the content fits inside the container, and later changes come from the scroll
        // listener.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                int contentWidth = contactMethodScrollContainer.getChildAt(0).getMeasuredWidth();

                if(contentWidth <= 0)
                {
                    handler.postDelayed(this, 200);
                }
                else
                {
                    contentWidth = contactMethodScrollContainer.getChildAt(0).getMeasuredWidth();
                    int deltaX = contactMethodScrollContainer.getMeasuredWidth();

                    if(contentWidth <= deltaX) {
                        ivArrowRight.setVisibility(View.GONE);
                    }
                }
            }
        };

        handler.postDelayed(runnable, 200);

    }

    /**
     * Normally runs twice, first with the cached preview from initVar and then with the full
     * profile. The early return skips views whose fragment manager is already destroyed, such as
     * when a network result lands after the screen has gone. Profile fields are copied into
     * mMember through setProfileInfo with mode 2.
     */
    private void initMemberProfile(Member profile, Member myMember, Blog BlogContent, ArrayList  <Photo> arrPhoto)
    {
        if(getSupportFragmentManager().isDestroyed()) return;

        mMember.setProfileInfo(profile, 2);

        mTitle = "";
        if(GeneralHelper.isValidString(profile.mName))
        {
            mTitle = profile.mName;
        }
        else
        {
            mTitle = getResources().getString(R.string.member_profile_name_blank);
        }

        TextView tvNameAndAge = (TextView) findViewById(R.id.tvNameAndAge);
        tvNameAndAge.setText(mTitle);

        LinearLayout layoutLocation = (LinearLayout)findViewById(R.id.layoutLocation);
        // The location row hides when the value is null, blank or already equal to the
        // placeholder.
        layoutLocation.setVisibility((profile.mLocation == null || profile.mLocation.trim().isEmpty() || profile.mLocation.trim().equals(strNotDisclosed))?View.GONE:View.VISIBLE);

        TextView tvAge = (TextView) findViewById(R.id.tvAge);
        // Age is shown through the general_x_age format only when it is present.
        if(profile.mAge != null)
        {
            tvAge.setVisibility(View.VISIBLE);
            tvAge.setText(String.format(getResources().getString(R.string.general_x_age), profile.mAge));
        }
        else
        {
            tvAge.setVisibility(View.GONE);
        }

        TextView tvLocation = (TextView) findViewById(R.id.tvLocation);
        // Every text field below follows the same rule. A null or blank value, or one equal to the
        // placeholder, shows strPlsFillIn during signup and strNotDisclosed otherwise. Anything
        // else is shown trimmed, so "  Teacher " becomes "Teacher".
        tvLocation.setText((profile.mLocation==null || profile.mLocation.trim().isEmpty() || profile.mLocation.trim().equals(strNotDisclosed))?(isSignup?strPlsFillIn:strNotDisclosed):profile.mLocation.trim());

        TextView tvOccupation = (TextView) findViewById(R.id.tvOccupation);
        tvOccupation.setText((profile.mIndustry==null || profile.mIndustry.trim().isEmpty() || profile.mIndustry.trim().equals(strNotDisclosed))?(isSignup?strPlsFillIn:strNotDisclosed):profile.mIndustry.trim());

        TextView tvEducation = (TextView) findViewById(R.id.tvEducation);
        tvEducation.setText((profile.mEducationLevel==null || profile.mEducationLevel.trim().isEmpty() || profile.mEducationLevel.trim().equals(strNotDisclosed))?(isSignup?strPlsFillIn:strNotDisclosed):profile.mEducationLevel.trim());

        TextView tvHeight = (TextView) findViewById(R.id.tvHeight);
        tvHeight.setText((profile.mHeight==null || profile.mHeight.trim().isEmpty() || profile.mHeight.trim().equals(strNotDisclosed))?(isSignup?strPlsFillIn:strNotDisclosed):profile.mHeight.trim());

        TextView tvPersonality = (TextView) findViewById(R.id.tvPersonality);
        tvPersonality.setText((profile.mPersonality==null || profile.mPersonality.trim().isEmpty()  || profile.mPersonality.trim().equals(strNotDisclosed))?(isSignup?strPlsFillIn:strNotDisclosed):profile.mPersonality.trim());

        TextView tvStar = (TextView) findViewById(R.id.tvStar);
        tvStar.setText((profile.mStar==null || profile.mStar.trim().isEmpty()  || profile.mStar.trim().equals(strNotDisclosed))?(isSignup?strPlsFillIn:strNotDisclosed):profile.mStar.trim());

        TextView tvBloodType = (TextView) findViewById(R.id.tvBloodType);
        tvBloodType.setText((profile.mBloodType==null || profile.mBloodType.trim().isEmpty()  || profile.mBloodType.trim().equals(strNotDisclosed))?(isSignup?strPlsFillIn:strNotDisclosed):profile.mBloodType.trim());

        TextView tvSmoke = (TextView) findViewById(R.id.tvSmoke);
        tvSmoke.setText((profile.mSmoke==null || profile.mSmoke.trim().isEmpty() || profile.mSmoke.trim().equals(strNotDisclosed))?(isSignup?strPlsFillIn:strNotDisclosed):profile.mSmoke.trim());

        TextView tvReligion = (TextView) findViewById(R.id.tvReligion);
        tvReligion.setText((profile.mReligion==null || profile.mReligion.trim().isEmpty() || profile.mReligion.trim().equals(strNotDisclosed))?(isSignup?strPlsFillIn:strNotDisclosed):profile.mReligion.trim());

        TextView tvInterest = (TextView) findViewById(R.id.tvInterest);
        tvInterest.setText((profile.mInterest==null || profile.mInterest.trim().isEmpty() || profile.mInterest.trim().equals(strNotDisclosed))?(isSignup?strPlsFillIn:strNotDisclosed):profile.mInterest.trim());

        TextView tvRelationship = (TextView) findViewById(R.id.tvRelationship);
        tvRelationship.setText((profile.mRelationship==null || profile.mRelationship.trim().isEmpty() || profile.mRelationship.trim().equals(strNotDisclosed))?(isSignup?strPlsFillIn:strNotDisclosed):profile.mRelationship.trim());

        // Gender becomes "female" when it matches the localized female string or "female"
        // (trimmed, any case). Any other non-null value becomes "male", and null leaves
        // mMember.mGender as setProfileInfo set it.
        if(profile.mGender != null)
        {
            if(profile.mGender.equals(getResources().getString(R.string.general_female))
                        || profile.mGender.trim().toLowerCase().equals("female"))
            {
                mMember.mGender = "female";
            }
            else
            {
                mMember.mGender = "male";
            }
        }
        // During signup the pager is skipped, and with it the floating button handlers, which only
        // initMemberPhoto attaches.
        if(!isSignup) initMemberPhoto(arrPhoto);
        // The blog is handled after the photos because it reads the indicator's visibility, which
        // initMemberPhoto sets.
        initMemberLatestBlog(BlogContent);
        if (!isMyProfile)
        {
            setMenuItemLiked(profile.mIsLiked);
        }
    }

    /**
     * Keeps photos whose approval status is not "0" (null counts as approved) and records their
     * URLs in urls in the same order. It then builds one pager page per kept photo, using a fixed
     * placeholder photo when nothing is left.
     */
    private void initMemberPhoto(final ArrayList<Photo> arrPhoto)
    {
        ArrayList<Photo> arrPhoto_temp = arrPhoto;

        if (arrPhoto_temp.size() == 0)
        {
            if (arrPhoto_temp == null) arrPhoto_temp = new ArrayList<Photo>();

            Photo photo = new Photo();
            photo.mPkey = "11526";
            photo.mPhotoURL = "/MemberImages/Profile/965000/964448/8a183171-4e1f-4fb0-91a8-8e89f.jpg";
            photo.mApprovalStatus = "1";
            photo.mMainPhoto = false;
            photo.mCreatedDate = null;
            arrPhoto_temp.add(photo);
        }

        this.arPhotos = arrPhoto_temp;

        if(arrPhoto_temp != null && arrPhoto_temp.size() > 0)
        {
            ArrayList  <Photo> arrPhoto_Approved = new ArrayList<Photo>();

            urls = new ArrayList<>();
            for(int i=0;i<arrPhoto_temp.size();i++)
            {
                if(arrPhoto_temp.get(i).mApprovalStatus == null || !arrPhoto_temp.get(i).mApprovalStatus.equals("0"))
                {
                    arrPhoto_Approved.add(arrPhoto_temp.get(i));
                    urls.add(arrPhoto_temp.get(i).mPhotoURL);
                }
            }

            // arPhotos and arrPhoto_Approved are the same list object from here on, so a
            // placeholder added below is also counted in the adapter size.
            arPhotos = arrPhoto_Approved;
            if(this.arPhotos.size() == 0)
            {
                Photo photo = new Photo();
                photo.mPkey = "11526";
                photo.mPhotoURL = "/MemberImages/Profile/965000/964448/8a183171-4e1f-4fb0-91a8-8e89f.jpg";
                photo.mApprovalStatus = "1";
                photo.mMainPhoto = false;
                photo.mCreatedDate = null;
                arPhotos.add(photo);
            }

            mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), arrPhoto_Approved.size());

            mPager = (ViewPager) findViewById(R.id.VPMemberPhoto);
            mPager.setAdapter(mAdapter);
            // Keeps two pages on each side of the current one alive.
            mPager.setOffscreenPageLimit(2);
            mPager.setAlpha(0.9f);

            mIndicator = (ScrollingPagerIndicator) findViewById(R.id.indicator);
            // The indicator appears only for two or more photos. INVISIBLE keeps its space in the
            // layout.
            if (arrPhoto_Approved.size() > 1)
            {
                mIndicator.setVisibility(View.VISIBLE);
                mIndicator.attachToPager(mPager);
            }
            else
            {
                mIndicator.setVisibility(View.INVISIBLE);
            }
        }

        // The member's photo becomes the first kept photo, which initMemberPhoto always supplies,
        // either real or placeholder.
        if(arPhotos.size() > 0)
        {
            mMember.mPhoto = arPhotos.get(0).mPhotoURL;
        }
        else
        {
            mMember.mPhoto = "";
        }

        // For one's own profile, the first photo marked main is written to the global member with
        // "_s2." swapped for "_s1." and saved. With no main photo the stored photo is cleared.
        if(isMyProfile)
        {
            boolean hasMainPhoto = false;
            for(int i=0;i<arrPhoto.size();i++)
            {
                if(arrPhoto.get(i).mMainPhoto)
                {
                    hasMainPhoto = true;
                    AppGlobal.mMember().mPhoto = arrPhoto.get(i).mPhotoURL.replace("_s2.", "_s1.");
                    Member.SaveProfile(this, AppGlobal.mMember());
                    break;
                }
            }

            if(!hasMainPhoto)
            {
                AppGlobal.mMember().mPhoto = "";
                Member.SaveProfile(this, AppGlobal.mMember());
            }
        }
        else
        {
            // The floating buttons reuse the menu handlers by passing the menu items, so both
            // paths run the same chat and like logic.
            fab_chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(mMenuActionChat);
                }
            });

            fab_like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(mMenuActionLike);
                }
            });
        }
    }

    /**
     * Shows the trimmed blog text. After layout, an ellipsized last line makes the box open the
     * full text in BlogDetailDialog, and otherwise the arrow is hidden. When the blog has no valid
     * name, the dialog uses "she" if the current user is male and "he" otherwise.
     */
    private void initMemberLatestBlog(final Blog blog)
    {
        TextView tvBlog = (TextView)findViewById(R.id.tvBlog);

        if(blog.mBlogContent != null && !blog.mBlogContent.trim().isEmpty())
        {
            hasBlog = true;
            dialogBlog.setText(blog.mBlogContent.trim());
            rlBlog.setVisibility(View.VISIBLE);
            ViewTreeObserver blogTreeObserver = dialogBlog.getViewTreeObserver();
            blogTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Layout layout = dialogBlog.getLayout();
                    if(layout!=null){
                        int line=layout.getLineCount();
                        if(line>0){
                            if(layout.getEllipsisCount(line - 1) > 0){
                                rlBlog.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        String blogName = blog.mName;
                                        if(!GeneralHelper.isValidString(blogName))
                                        {
                                            if(AppGlobal.mMember().isMale())
                                                blogName = getResources().getString(R.string.general_she);
                                            else
                                                blogName = getResources().getString(R.string.general_he);
                                        }
                                        BlogDetailDialog blogDetail = BlogDetailDialog.newInstance(blogName, blog.mBlogContent.trim());
                                        blogDetail.show(getFragmentManager().beginTransaction(), "Dialog_Blog_Detail");
                                    }
                                });
                            }
                            else
                            {
                                ivBlogArrow.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });
            // Extra top padding clears the blog box when the indicator is shown. At density 2.0 it
            // is 35 × 2 + 0.5 = 70.5, cast to 70 px.
            if (mIndicator.getVisibility() == View.VISIBLE)
            {
                // Set padding for space
                final float scale = getResources().getDisplayMetrics().density;
                int pixels = (int) (35 * scale + 0.5f);
                mIndicator.setPadding(0,pixels,0,0);
            }
        }
        else
        {
            hasBlog = false;
            // INVISIBLE rather than GONE, so the blog box keeps its space.
            rlBlog.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * When alertMsg is non-empty, shows it in an alert and returns true, and callers then keep the
     * screen open.
     */
    private boolean hasInvalidField()
    {
        String alertMsg = "";

        if(!alertMsg.isEmpty())
        {
            new weDateAlertView(MemberProfileActivity.this)
                    .setTitle(R.string.Activity_Msg_Alert_Title)
                    .addMessage(alertMsg)
                    .addButton(R.string.general_confirm, null)
                    .show(MemberProfileActivity.this);
            return true;
        }

        return false;
    }

    /**
     * Reads the platform's status bar height dimension. It returns 0 when that resource cannot be
     * found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }



    /**
     * Shows the progress overlay before sending. Both contact callbacks hide it again.
     */
    private void requestContact(String type, String userKey, int verificationCode)
    {
        showProgress();
        mContactInfoRequest.requestContact(type, userKey, verificationCode);
    }

    private void showProgress(){
        AnimationHelper.animateFadeIn(progressSubmittingLayout, 200);
    }

    private void hideProgress(){
        AnimationHelper.animateFadeOut(progressSubmittingLayout, 200);
    }

    private String comeFrom = "";
    private int position;
    /**
     * When opened from ContactInfoFragment with contact data loaded, returns the row position plus
     * one string extra per contact type holding its status, so the caller can update that row. It
     * then finishes, with the shared-element return transition if there is one.
     */
    private void myFinish(){

        if(comeFrom.equals(ContactInfoFragment.class.getSimpleName()) && mContactInfo!= null){

            Intent aIntent = new Intent();
            aIntent.putExtra("position", position);
            Map<String, String> mapContact = mContactInfo.getContactDataMap();
            Set set = mapContact.keySet();
            // The map's keys are strings, so each key is both the extra name and the lookup key.
            for(Object aSet : set){
                aIntent.putExtra(String.valueOf(aSet), mapContact.get((String)aSet));
            }
            setResult(RESULT_OK, aIntent);
        }
        supportFinishAfterTransition();
    }

    @Override
    public void didMemberRequest_UpdateMemberDetailFinished() {
    }

    @Override
    public void didMemberRequest_UpdateMemberDetail_Error(MemberRequest request, int reqType, String message, ETConnection.ConnectionErrorType errorType, int httpCode) {
    }

    @Override
    public void didContactInfoRequest_AskForContactFinishe(String message, String contactType, int indexPosition) {

        // The guard and progress are reset first, so later taps work whatever follows.
        isRequesting = false;
        hideProgress();

        String defaultMessage = getResources().getString(R.string.contact_exchange_request_success);
        // A null or empty server message is replaced by the default success text.
        if(TextUtils.isEmpty(message)) message = defaultMessage;
        weDateAlertView alertView = new weDateAlertView(this);
        alertView.setTitle(getResources().getString(R.string.Activity_Msg_Alert_Title));
        alertView.addMessage(message);
        alertView.addButton(getResources().getString(R.string.general_confirm), null);
        alertView.show(this);
        // Marks the type as status "2" and rebuilds the row so its icon dims and stops taking
        // taps. Then drops the chat listing data cached under that key.
        mContactInfo.updateContactStatusWWithType(contactType, "2");
        initMemberContact(mContactInfo);
        DataLoader.SharedLoader(this).clearDataWithKey("kType_ChatListing_AllMember");
    }

    @Override
    public void didContactInfoRequest_Error(ContactInfoRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int responseCode, int redirectActionType, String contactType, int indexPosition, int isAnswerYes, String apiKeyCountryCode, boolean apiKeyCanChangeCountryCode) {
        // Resetting here too keeps contact icons usable after a failed request.
        isRequesting = false;
        hideProgress();

        // isForceReLogin handles session errors itself. Only other errors reach the payment screen
        // or the alert.
        if(!GeneralHelper.isForceReLogin(this, errorType, responseCode))
        {
            // Redirect action 1 opens the payment plans as a popup instead of an alert.
            if(redirectActionType == 1) // Payment
            {
                Intent intent = new Intent(this, PaymentPlanActivity.class);
                intent.putExtra("isPopup", true);
                intent.putExtra("comeFrom", "contact");
                startActivity(intent);
                // Applies the dialog-style animation to the payment screen just started.
                AnimationHelper.intentDialogAnimation(MemberProfileActivity.this);

            } else {
                AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, message, errorType, this, request, requestType, responseCode), null);
            }
        }
    }

    /**
     * Reached only for reports, because blockUser clears the delegate before block and unblock
     * calls. A null or blank message falls back to the default success text.
     */
    @Override
    public void didReportUserRequest_AddFinished(String msg)
    {
        String defaultMessage = getResources().getString(R.string.member_profile_report_user_success_msg);
        if(msg == null || msg.trim().isEmpty())
        {
            msg = defaultMessage;
        }

        new weDateAlertView(this)
                .setTitle(R.string.Activity_Msg_Alert_Title)
                .addMessage(msg)
                .addButton(R.string.general_confirm, null)
                .show(this);
    }

    @Override
    public void didReportUserRequest_RemoveFinished(String msg)
    {
    }

    @Override
    public void didReportUserRequest_Error(ReportUserRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int responseCode)
    {
        // Session errors are left to isForceReLogin, and the rest appear in a confirm-only alert
        // worded by showErrorMeesageWithType.
        if(!GeneralHelper.isForceReLogin(this, errorType, responseCode))
            AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, message, errorType, this, request, requestType, responseCode), null);
    }

    /**
     * The YesNoRequest callbacks are empty. This screen takes like results through the YesNoHelper
     * delegate methods further down.
     */
    @Override
    public void didYesNoRequest_GetListFinished(YesNoRequest yesNoRequest, ArrayList<Member> memberArrayList)
    {
    }

    @Override
    public void didYesNoRequest_GetUnreadMatchedUserListFinished(int totalUnreadMatch, ArrayList<Member> chatRecommendList, boolean canCallInApp)
    {
    }

    @Override
    public void didYesNoRequest_ClickYesNoListFinished(boolean isSuccess, int errorCode, int totalUnreadMatch, ArrayList<Member> chatRecommendList, boolean canCallInApp)
    {
    }

    @Override
    public void didYesNoRequest_ClickYesNoFinished(boolean isSuccess, int errorCode, int totalUnreadMatch, ArrayList<Member> chatRecommendList, boolean canCallInApp)
    {
    }

    @Override
    public void didYesNoRequest_UnreadCountFinished(int totalUnread, int totalUnreadMatch, int totalUnreadChat, int totalUnreadLike)
    {
    }

    @Override
    public void didYesNoRequest_CheckYesNoRight(int clickedYesCountToday, int maxDailyLimitForNonVIP, String becomeVIPMessage, int showPopUpType)
    {
    }

    @Override
    public void didYesNoRequest_Error(YesNoRequest request, int requestType, String message, int redirectActionType, int showPopUpType, ETConnection.ConnectionErrorType errorType, int responseCode)
    {
    }

    /**
     * The UserBCChat callbacks do nothing apart from the error handler.
     */
    @Override
    public void didUserBCChatRequest_GetSettingFinished(UserBCChat appSetting)
    {
    }

    @Override
    public void didUserBCChatRequest_GetTemplatesFinished(UserBCChat appSetting)
    {
    }

    @Override
    public void didUserBCChatRequest_FillContentPopUpFinished(UserBCChat appSetting, boolean notShowSelectMessage, boolean showFillContentPopUp)
    {
    }

    @Override
    public void didUserBCChatRequest_UpdateDetailFinished(String msg)
    {
    }

    @Override
    public void didUserBCChatRequest_SendNoRecordBCMsgFinished(String msg)
    {
    }

    /**
     * Same error handling as for report requests: session errors go to isForceReLogin, others to a
     * confirm-only alert.
     */
    @Override
    public void didUserBCChatRequest_Error(UserBCChatRequest request, int requestType, String message, int redirectActionType, int showPopUpType, ETConnection.ConnectionErrorType errorType, int responseCode)
    {
        if(!GeneralHelper.isForceReLogin(this, errorType, responseCode))
            AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, message, errorType, this, request, requestType, responseCode), null);
    }

    /**
     * The account callbacks are empty, except the confirmation resend and the error handler.
     */
    @Override
    public void didAccountRequest_LoginFinished(TokenInfo ti) {
    }

    @Override
    public void didAccountRequest_SignUpFinished(String msg) {
    }

    @Override
    public void didAccountRequest_ResetPasswordFinished(String msg, TokenInfo ti) {
    }

    @Override
    public void didAccountRequest_ChangePasswordFinished(String msg) {
    }

    @Override
    public void didAccountRequest_ForgetPasswordFinished(String msg) {
    }

    @Override
    public void didAccountRequest_RemoveAccFinished(String reason) {
    }

    @Override
    public void didAccountRequest_ChangeEmailFinished(String message, TokenInfo ti) {
    }

    /**
     * Always shows the message. With a token whose access token is non-empty, it writes newEmail
     * and the token to the global member, makes the token the selected one and saves it, then
     * saves the profile and clears newEmail.
     */
    @Override
    public void didAccountRequest_ResendEmailConfirmationFinished(String message, TokenInfo ti) {

        Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();

        if(ti != null && !ti.mAccessToken.isEmpty())
        {
            AppGlobal.mMember().mEmail = newEmail;
            AppGlobal.mMember().mTokenInfo = ti;
            TokenHelper.Selected_TokenInfo = ti;
            TokenHelper.SaveSelectedToken(getApplicationContext());
            Member.SaveProfile(getApplicationContext(), AppGlobal.mMember());

            newEmail = "";
        }
    }

    /**
     * Email copied into the global member when a confirmation resend returns a usable token, then
     * cleared.
     */
    private String newEmail = "";

    @Override
    public void didAccountRequest_UpdateLoginRecordFinished(Member member, String message, boolean showDailyPromote, int showPopUpType) {
    }

    @Override
    public void didAccountRequest_Error(AccountRequest request, int connectionType, String message, ETConnection.ConnectionErrorType errorType, int connectionResponseCode) {
        if(!GeneralHelper.isForceReLogin(this, errorType, connectionResponseCode))
            AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, message, errorType, this, request, connectionType, connectionResponseCode), null);
    }

    /**
     * A missing profile, or a missing second profile when isMyProfile is true, shows the error and
     * closes the screen on confirm. Otherwise the loading views give way to the content, the full
     * data is rendered, and the contact row is built.
     */
    @Override
    public void didGroupedApiRequestGetMemberProfileFinished(String errorMessage, Member myProfile, Member commentToMeProfile,
                                                             Blog blog, ArrayList<Photo> arrPhotos, Member contactInfo)
    {
        if(myProfile == null || (isMyProfile && commentToMeProfile == null))
        {
            AppGlobal.showAlertConfirmOnly(this, errorMessage, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MemberProfileActivity.this.finish();
                }
            });
        }
        else
        {
            findViewById(R.id.profileLoadingView).setVisibility(View.GONE);
            findViewById(R.id.rlProfileLoadingView).setVisibility(View.GONE);
            findViewById(R.id.profileContentView).setVisibility(View.VISIBLE);

            // Must run before initMemberProfile so empty fields now show the not-entered text
            // instead of the loading text.
            strNotDisclosed = getResources().getString(R.string.profile_not_enter);

            initMemberProfile(myProfile, commentToMeProfile, blog, arrPhotos);

            // Contacts are built after the profile render, so mContactInfo is set only once the
            // full data is on screen.
            initMemberContact(contactInfo);
        }
    }

    @Override
    public void didGroupedApiRequestError(GroupedApiRequest request, int callApiType, String message, ETConnection.ConnectionErrorType errorType, int httpResponseCode) {
        if(!GeneralHelper.isForceReLogin(this, errorType, httpResponseCode)) {
            // Only request type 3 errors are shown, and they close the screen. Other request types are
            // ignored.
            if(callApiType == GroupedApiRequest.GroupedApiRequestType_GetMemberProfile) {
                // Closing on confirm leaves the screen, which has no profile data to show.
                AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, message, errorType, this, request, callApiType, httpResponseCode), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MemberProfileActivity.this.finish();
                    }
                });
            }
        }
    }

    @Override
    public void didGroupedApiRequestAfterLoginFinished(boolean isSuccess, String errorMesage, JSONObject jsonResult)
    {
    }

    @Override
    public void didGroupedApiRequestReopenFinished(boolean isSuccess, String errorMsg, JSONObject jsonResult)
    {
    }

    @Override
    public void didGroupedApiRequestCheckAutoLogin(String errorMessage, TokenInfo tokenInfo)
    {
    }

    @Override
    public void didMemberRequest_GetMemberDetailFinished(Member member, int reqType) {
    }
    /**
     * MemberRequest errors also close the screen when confirmed, unless isForceReLogin has already
     * handled them.
     */
    @Override
    public void didMemberRequest_Error(MemberRequest request, int reqType, String message, ETConnection.ConnectionErrorType errorType, int statusCode) {
        if(!GeneralHelper.isForceReLogin(this, errorType, statusCode))
            AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, message, errorType, this, request, reqType, statusCode), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MemberProfileActivity.this.finish();
                }
            });
    }
    /**
     * Ignores results for other members. A finished like marks the member liked, whether or not
     * it made a match (isYes true).
     */
    @Override
    public void YesNoHelperAddYesNoFinished(Boolean isYes, String pkey)
    {
        if(!pkey.equalsIgnoreCase(mMember.mPkey)) return;
        mMember.mIsLiked = true;
        setMenuItemLiked(mMember.mIsLiked);
    }

    @Override
    public void YesNoHelperAddYesNo(String pkey)
    {
    }

    /**
     * A failure for this member reverts to not liked and re-enables the like action; failures
     * for other members, such as the cards of a failed batch, are ignored.
     */
    @Override
    public void YesNoHelperAddYesNoFail(String pkey)
    {
        if(!pkey.equalsIgnoreCase(mMember.mPkey)) return;
        mMember.mIsLiked = false;
        setMenuItemLiked(mMember.mIsLiked);
    }

    /**
     * The page count is fixed at construction. Pages are built lazily, each getting its Photo by
     * position from arPhotos and the whole urls list.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        private final int mSize;

        public ImagePagerAdapter(FragmentManager supportFragmentManager, int size)
        {
            super(supportFragmentManager);
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {

            // arPhotos is read when each page is created, so the list current at that moment
            // decides what a new page shows.
            return MemberPhotoFragment.newInstance(position, arPhotos.get(position), urls);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }
}
