/*
 * Shows a one-to-one chat screen for the member described by the launching Intent's extras,
 * hosting a ChatDetailFragment for the conversation itself. onCreate copies the extras into
 * fields, builds a partial Member from them for the toolbar, optionally pre-fills a template
 * message, requests the member's detail, and wires the toolbar photo and title to open
 * MemberProfileActivity. The input bar and tips views are looked up here and handed out through
 * getters. Both the Up button and the back key go through finishReturnData, which reads the
 * fragment's latest message and block state into a RESULT_OK reply for the caller.
 */
package com.telroren.app.content.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telroren.app.R;
import com.telroren.app.content.activity.memberprofile.MemberProfileActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.module.Chat;
import com.telroren.app.content.module.Member;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.request.MemberRequest;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class ChatDetailActivity extends AppCompatActivity implements MemberRequest.Delegate {
    /**
     * Defaults to the string "-1" when no memberKey extra is given; all the other extras fall back
     * to empty strings.
     */
    private String mMemberKey = -1 + "";
    private String mMemberPhoto = "";
    private String mMemberName = "";
    private String mMemberAge = -1 + "";
    private String mMemberLocation = "";
    private String mMemberIndustry = "";
    private String mComeFrom = "";
    private String mTemplateMsg = "";

    public boolean mDisablePhotoUpload = false;

    private Member member;

    private FrameLayout fragmentContainer;
    private RelativeLayout tipsLayout;
    private ImageView ivTipsIcon;
    private TextView tvTips;
    private RelativeLayout chatInputContainer;
    private EditText etChatInput;
    private ImageView ivChatBtn;
    private ImageView ivCameraBtn;
    private MemberRequest mMemberRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent.hasExtra("memberKey")) {
            mMemberKey = intent.getStringExtra("memberKey");
        }
        // Each optional extra is copied only when present and non-null, so these fields stay
        // non-null and later trim/isEmpty calls on them cannot see null.
        if (intent.hasExtra("memberPhoto") && intent.getStringExtra("memberPhoto") != null) {
            mMemberPhoto = intent.getStringExtra("memberPhoto");
        }
        if (intent.hasExtra("memberName") && intent.getStringExtra("memberName") != null) {
            mMemberName = intent.getStringExtra("memberName");
        }
        if (intent.hasExtra("memberAge") && intent.getStringExtra("memberAge") != null) {
            mMemberAge = intent.getStringExtra("memberAge");
        }
        if (intent.hasExtra("memberLocation") && intent.getStringExtra("memberLocation") != null) {
            mMemberLocation = intent.getStringExtra("memberLocation");
        }
        if (intent.hasExtra("memberIndustry") && intent.getStringExtra("memberIndustry") != null) {
            mMemberIndustry = intent.getStringExtra("memberIndustry");
        }
        if (intent.hasExtra("comefrom") && intent.getStringExtra("comefrom") != null) {
            mComeFrom = intent.getStringExtra("comefrom");
        }
        if (intent.hasExtra("templateMsg") && intent.getStringExtra("templateMsg") != null) {
            mTemplateMsg = intent.getStringExtra("templateMsg");
        }

        setContentView(R.layout.activity_chat_detail);
        fragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);

        tipsLayout = (RelativeLayout) findViewById(R.id.tips_layout);
        ivTipsIcon = (ImageView) findViewById(R.id.ivHeart);
        tvTips = (TextView) findViewById(R.id.tvTips);

        chatInputContainer = (RelativeLayout) findViewById(R.id.chatInputContainer);
        etChatInput = (EditText) findViewById(R.id.etChatInput);
        ivChatBtn = (ImageView) findViewById(R.id.ivChatBtn);
        ivCameraBtn = (ImageView) findViewById(R.id.ivCameraBtn);

        // Only key, photo, name and age are copied into this Member; location and industry stay in
        // their own fields, so the profile screen receives a Member without them.
        member = new Member();

        member.mPkey = mMemberKey;
        member.mPhoto = mMemberPhoto;
        member.mName = mMemberName;
        member.mAge = mMemberAge;

        setMemberInfo(member);

        if (mDisablePhotoUpload){
            ivCameraBtn.setVisibility(View.GONE);
            ivChatBtn.setVisibility(View.VISIBLE);
            ivChatBtn.setAlpha(1f);
        }

        // The template message, detail request and profile click handlers all apply only when the
        // key is not "0"; with a key of "0" the screen still shows the toolbar and the chat
        // fragment.
        if (!mMemberKey.equals("0")) {
            //Set Template message
            if (!TextUtils.isEmpty(mTemplateMsg)){
                etChatInput.setText(mTemplateMsg);
                // Focus and the keyboard are deferred 100 ms so they run after the view has been
                // laid out and attached rather than during onCreate.
                etChatInput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        etChatInput.requestFocus();
                        GeneralHelper.showKeyboard(ChatDetailActivity.this);
                    }
                },100);
            }

            // Registering this activity as delegate means the result comes back through
            // didMemberRequest_GetMemberDetailFinished or didMemberRequest_Error.
            mMemberRequest = new MemberRequest(this);
            mMemberRequest.mDelegate = this;
            mMemberRequest.getMemberDetail(mMemberKey);


            if (mMemberLocation != null && !mMemberLocation.isEmpty() && !mMemberLocation.equals("null")) {
            }

            if (mMemberIndustry != null && !mMemberIndustry.isEmpty() && !mMemberIndustry.equals("null")) {
            }


            ImageView profile_photo = (ImageView) findViewById(R.id.toolbar_profile_photo);
            profile_photo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The Member is handed over through a static setter while only the key travels
                    // as the userKey extra; the photo and title listeners do the same thing.
                    MemberProfileActivity.setTempMemberData(member);

                    Intent intent = new Intent(getApplicationContext(), MemberProfileActivity.class);

                    intent.putExtra("userKey", mMemberKey);
                    ChatDetailActivity.this.startActivity(intent);

                }
            });

            View my_toolbar_title = findViewById(R.id.my_toolbar_title);
            my_toolbar_title.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    MemberProfileActivity.setTempMemberData(member);

                    Intent intent = new Intent(getApplicationContext(), MemberProfileActivity.class);

                    intent.putExtra("userKey", mMemberKey);
                    ChatDetailActivity.this.startActivity(intent);

                }
            });
        }

        // mComeFrom is set before the transaction is committed so the fragment has it when it
        // starts; replace() means a fresh fragment always takes the container, even when the
        // activity is recreated.
        chatDetailFragment = new ChatDetailFragment();
        chatDetailFragment.mComeFrom = mComeFrom;

        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, chatDetailFragment).commit();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the profile screen reports the screen name
        // again.
        AppPixel.setScreenName(this,"ChatDetailActivity");
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean result = false;

        //  Handle item selection
        switch ( item.getItemId() )
        {
            // Reachable because setMemberInfo enables the home-as-up button; it returns through
            // finishReturnData just like the back key.
            case android.R.id.home:
                //  Up Button
                finishReturnData();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected( item );
        }

        return result;
    }

    private ChatDetailFragment chatDetailFragment;

    /**
     * Every result is passed straight on to the chat fragment, which exists from the end of
     * onCreate onward.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(chatDetailFragment != null){
            chatDetailFragment.onActivityResult(requestCode,resultCode,data);
        }
    }

    /**
     * Fills the toolbar: the built-in title is hidden so the custom title view shows the formatted
     * name and age, and setSupportActionBar runs on each call.
     */
    public void setMemberInfo(Member mMember){

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView) findViewById(R.id.my_toolbar_title);

        String memberNameAndAgeStr = mMember.getFormattedNameAndAge(this, true);

        title.setText(memberNameAndAgeStr);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled( true );
        actionBar.setDisplayShowTitleEnabled(false);

        ImageView profile_photo = (ImageView) findViewById(R.id.toolbar_profile_photo);

        // A blank or whitespace-only photo skips loading and leaves the image view as laid out;
        // otherwise every "_s1" in the name becomes "_s2" (for example "abc_s1.jpg" becomes
        // "abc_s2.jpg"), and the change is written back onto the Member, which the profile
        // listeners later pass on.
        if (mMember.mPhoto.trim().length() > 0) {
            mMember.mPhoto = mMember.mPhoto.replace("_s1", "_s2");
            Picasso.with(this).load(AppGlobal.getPhotoUrl(mMember.mPhoto)).transform(new CropCircleTransformation())
                    .placeholder(GeneralHelper.getEmptyCircleProfileResInv())
                    .error(GeneralHelper.getEmptyCircleProfileResInv()).tag(this)
                    .into(profile_photo);
        }

    }

    /**
     * Builds the reply read by the launching screen; isBlocked is always included, and the message
     * fields only when the fragment returns a latest Chat. Requires chatDetailFragment to be set,
     * which onCreate guarantees.
     */
    private void finishReturnData(){
        Chat chat = chatDetailFragment.GetLatestMsgDetails();

        Intent intent = new Intent();

        if (chat != null) {
            intent.putExtra("memberKey", mMemberKey);
            intent.putExtra("action", "UpdateMemberListLatestMsg");
            intent.putExtra("latestType", chat.mType);

            // Image messages are returned as a localized placeholder string instead of their
            // message text; the type match ignores case.
            if (chat.mType.equalsIgnoreCase("image")){
                intent.putExtra("latestMessage", getString(R.string.chat_return_member_photo_msg));
            }else {
                intent.putExtra("latestMessage", chat.mMessage);
            }

            intent.putExtra("msgDateTimeText", chat.mDate);
            intent.putExtra("msgTimeText", chat.msgTimeText);
            intent.putExtra("isBlocked",chatDetailFragment.isBlocked());
        }else {
            intent.putExtra("isBlocked",chatDetailFragment.isBlocked());
        }

        // The result is RESULT_OK on every exit path through here, including when no chat was
        // sent.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * These getters return the views found in onCreate; they are null until setContentView has
     * run.
     */
    public RelativeLayout getTipsLayout() {
        return tipsLayout;
    }

    public ImageView getIvTipsIcon() {
        return ivTipsIcon;
    }

    public TextView getTvTips() {
        return tvTips;
    }

    public EditText getEtChatInput() {
        return etChatInput;
    }

    public ImageView getIvChatBtn() {
        return ivChatBtn;
    }

    public ImageView getIvCameraBtn() {
        return ivCameraBtn;
    }

    public RelativeLayout getChatInputContainer() {
        return chatInputContainer;
    }

    @Override
    public void onBackPressed() {
        finishReturnData();
    }
    /**
     * Delivered through mDelegate after the getMemberDetail call in onCreate, which is made only
     * for keys other than "0".
     */
    @Override
    public void didMemberRequest_GetMemberDetailFinished(Member mMember, int moreLikes) {

        String mLocation= mMember.mLocation;
        String mIndustry = mMember.mIndustry;
        if (mLocation != null && !mLocation.isEmpty() && !mLocation.equals("null")) {
        }
        if (mIndustry != null && !mIndustry.isEmpty() && !mIndustry.equals("null")) {
        }

    }

    @Override
    public void didMemberRequest_Error(MemberRequest handler, int requestCode, String message, ETConnection.ConnectionErrorType errorType, int errorCode) {

    }
}
