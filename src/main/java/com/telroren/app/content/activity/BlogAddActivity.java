/*
 * Screen for writing and submitting a blog entry, prefilled from the "displayVal" extra and
 * showing a rejection banner when the "valApproved" extra is "0". The save menu item disables the
 * menu item and the editor, then sends the trimmed text through BlogRequest. One of the
 * BlogRequest callbacks re-enables both. On success it clears the cached own-blog listing, toasts,
 * and returns the text to the caller with RESULT_OK. Errors raise an alert, which for a rejected
 * add can lead on to the payment plan screen. AccountRequest callbacks handle email-confirmation
 * resends by updating and persisting the signed-in member.
 */
package com.telroren.app.content.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.telroren.app.R;
import com.telroren.app.content.activity.payment.PaymentPlanActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.AnimationHelper;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.module.Blog;
import com.telroren.app.content.module.Member;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.authorization.TokenHelper;
import com.telroren.app.framework.connection.authorization.TokenInfo;
import com.telroren.app.request.AccountRequest;
import com.telroren.app.request.BlogRequest;
import com.telroren.app.request.DataLoader;

import java.util.ArrayList;

/**
 * Both request objects are created in onCreate with this activity as their delegate, so every
 * server result for this screen arrives through the did... methods below.
 */
public class BlogAddActivity extends AppCompatActivity implements BlogRequest.Delegate, AccountRequest.Delegate {

    private EditText txtContent;
    private BlogRequest mBlogRequest;
    private AccountRequest mAccountRequest;
    /**
     * Captured in onCreateOptionsMenu; attemptAddBlog and the blog callbacks toggle the save item
     * through it.
     */
    private Menu mMenu;
    private PopupWindow pw;
    /**
     * Copied into the member's email when a resend-confirmation call returns a token, then reset
     * to "".
     */
    private String newEmail = "";

    private String displayVal = "";
    private String tempVal = "";

    /**
     * Only the value "0" (any case) shows the rejection banner; any other value or an absent extra
     * hides it.
     */
    private String valApproved = "";
    private LinearLayout llReject;
    private TextView lblReject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_input_approval);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbar_title = (TextView) findViewById(R.id.my_toolbar_title);
        toolbar_title.setText(getResources().getString(R.string.blog_add_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        findViewById();

        Intent myIntent = getIntent();

        // getStringExtra can still return null when the extra exists but holds no String, which is
        // why the checks below test for null before use.
        if(myIntent.hasExtra("displayVal")){ displayVal = myIntent.getStringExtra("displayVal"); }
        if(myIntent.hasExtra("valApproved")){ valApproved = myIntent.getStringExtra("valApproved"); }
        mBlogRequest = new BlogRequest(BlogAddActivity.this);
        // The delegate must be set before any request is sent, otherwise results would not reach
        // this activity.
        mBlogRequest.mDelegate = this;

        mAccountRequest = new AccountRequest(BlogAddActivity.this);
        mAccountRequest.mDelegate = this;

        if(displayVal != null){
            txtContent.setText(displayVal);
        }

        if(valApproved != null && valApproved.equalsIgnoreCase("0")) {
            llReject.setVisibility(View.VISIBLE);
            lblReject.setText(getResources().getString(R.string.profile_intro_rejected));
        }else{
            llReject.setVisibility(View.GONE);
        }
    }

    /**
     * No-argument overload that binds the fields; it has to run after setContentView or every
     * lookup returns null.
     */
    private void findViewById() {
        txtContent = (EditText) findViewById(R.id.txtEdit);
        llReject = (LinearLayout) findViewById(R.id.reject_layout);
        lblReject = (TextView) findViewById(R.id.lblReject);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set Page Name
        AppPixel.setScreenName(this, "BlogAddActivity");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        mMenu=menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.action_save:
                attemptAddBlog();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void attemptAddBlog()
    {
        // Save and editing stay disabled until a blog callback (finished or error) re-enables
        // them, which blocks duplicate submissions while a request is in flight.
        mMenu.findItem(R.id.action_save).setEnabled(false);
        txtContent.setEnabled(false);
        String blogContent = String.valueOf(txtContent.getText()).trim();
        txtContent.setError(null);
        mBlogRequest.addBlog(blogContent);
    }

    @Override
    public void didBlogRequest_CheckRight(boolean hasRight)
    {
    }

    @Override
    public void didBlogRequest_GetLatestBlogFinished(Blog blog) {

    }

    @Override
    public void didBlogRequest_GetListFinished(BlogRequest request, ArrayList<Blog> Blogs, String message, boolean hasMore)
    {

    }

    @Override
    public void didBlogRequest_AddBlogFinished(String message)
    {
        // Drops the cached listing of the user's own blogs so the next load fetches it again and
        // includes the new entry.
        DataLoader.SharedLoader(this).clearDataWithKey("kType_BlogListing_MySelf");

        mMenu.findItem(R.id.action_save).setEnabled(true);
        txtContent.setEnabled(true);
        // A null or whitespace-only server message falls back to the localized success text.
        if (message == null || message.trim().isEmpty())
        {
            message = getResources().getString(R.string.add_blog_success_msg);
        }

        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

        Intent myIntent = new Intent();
        // The editor was disabled while the request ran, so this is the same trimmed text that was
        // sent.
        myIntent.putExtra("blogContent", String.valueOf(txtContent.getText()).trim());

        setResult(RESULT_OK, myIntent);

        finish();
    }

    @Override
    public void didBlogRequest_RemoveBlogFinished(String message) {

    }

    @Override
    public void didBlogRequest_Error(BlogRequest request, int connectType, String errorMessage, int redirectActionType, int actionType, ETConnection.ConnectionErrorType errorType, int responseCode) {
        // Restores editing and focus so the user can correct the text and save again.
        mMenu.findItem(R.id.action_save).setEnabled(true);
        txtContent.setEnabled(true);
        txtContent.requestFocus();

        // When isForceReLogin returns true no alert is raised here.
        if (!GeneralHelper.isForceReLogin(this, errorType, responseCode))
        {
            // connectType 3 with redirectActionType 1 offers a route to the payment plan screen after the
            // alert; every other error gets a plain alert.
            if (connectType == BlogRequest.BlogRequestType_Add && redirectActionType == 1) {
                String msg = "";
                msg = AppGlobal.showErrorMeesageWithType(this, errorMessage, errorType, this, request, connectType, responseCode);
                AppGlobal.showAlertConfirmOnly(this,  msg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // finish() after starting the plan screen keeps this editor from
                        // reappearing when the user goes back.
                        Intent myIntent = new Intent(BlogAddActivity.this, PaymentPlanActivity.class);
                        myIntent.putExtra("comeFrom", "addBlog");
                        startActivity(myIntent);
                        AnimationHelper.intentDialogAnimation(BlogAddActivity.this);
                        finish();
                    }
                });
            }
            else
            {
                String msg = "";
                msg = AppGlobal.showErrorMeesageWithType(this, errorMessage, errorType, this, request, connectType, responseCode);
                AppGlobal.showAlertConfirmOnly(this, msg, null);
            }
        }
    }

    @Override
    public void didAccountRequest_LoginFinished(TokenInfo tokenInfo) {

    }

    @Override
    public void didAccountRequest_ResendEmailConfirmationFinished(String msgRemark, TokenInfo tokenInfo)
    {
        Toast.makeText(getApplicationContext(), msgRemark, Toast.LENGTH_SHORT).show();

        // Member data is only updated when a token with a non-empty access token came back;
        // otherwise the toast is the only effect besides dismissing the popup.
        if (tokenInfo != null && !tokenInfo.mAccessToken.isEmpty())
        {
            AppGlobal.mMember().mEmail = newEmail;
            AppGlobal.mMember().mTokenInfo = tokenInfo;

            // The token is made the selected one before both the token and the member profile are
            // written to storage.
            TokenHelper.Selected_TokenInfo = tokenInfo;
            TokenHelper.SaveSelectedToken(getApplicationContext());
            Member.SaveProfile(getApplicationContext(), AppGlobal.mMember());
            newEmail = "";
        }

        // Dismissed whether or not a token was returned.
        pw.dismiss();
    }

    @Override
    public void didAccountRequest_SignUpFinished(String token) {

    }

    @Override
    public void didAccountRequest_ChangeEmailFinished(String msgRemark, TokenInfo tokenInfo) {

    }

    @Override
    public void didAccountRequest_ChangePasswordFinished(String msgRemark) {

    }

    @Override
    public void didAccountRequest_ResetPasswordFinished(String msgRemark, TokenInfo tokenInfo) {

    }

    @Override
    public void didAccountRequest_ForgetPasswordFinished(String msgRemark) {

    }

    @Override
    public void didAccountRequest_UpdateLoginRecordFinished(Member member, String msgRemark, boolean loginSuccess, int appversion) { }

    @Override
    public void didAccountRequest_RemoveAccFinished(String msgRemark) {

    }

    @Override
    public void didAccountRequest_Error(AccountRequest request, int connectionType, String message, ETConnection.ConnectionErrorType errorType, int connectionResponseCode)
    {
        // Account errors always get a plain alert unless a forced re-login takes over; unlike blog
        // errors there is no payment redirect.
        if (!GeneralHelper.isForceReLogin(this, errorType, connectionResponseCode))
        {
            String msg = "";
            msg = AppGlobal.showErrorMeesageWithType(this, message, errorType, BlogAddActivity.this, request, connectionType, connectionResponseCode);
            AppGlobal.showAlertConfirmOnly(this, msg, null);
        }
    }

}
