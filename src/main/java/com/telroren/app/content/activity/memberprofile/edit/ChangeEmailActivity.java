/*
 * Changes the signed-in member's email address and can resend the confirmation email. Saving runs
 * attemptChangeEmail, which shows a progress overlay that blocks input, disables the save item and
 * checks the two fields. When the screen was opened from the registration screen it returns the
 * address to the caller; otherwise it sends the address through AccountRequest. AccountRequest
 * answers through the Delegate callbacks: on success the shared member in AppGlobal is updated,
 * the returned token is stored and the profile is saved, and on error the busy state is undone.
 * The flags isUpdating and isClickedResend stop a second save or resend from starting while one is
 * still waiting for a reply.
 */
package com.telroren.app.content.activity.memberprofile.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.content.activity.main.RegistrationActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.module.Member;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.alertview.weDateAlertView;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.authorization.TokenHelper;
import com.telroren.app.framework.connection.authorization.TokenInfo;
import com.telroren.app.request.AccountRequest;

public class ChangeEmailActivity extends AppCompatActivity implements AccountRequest.Delegate{
    /**
     * Created in onCreate with this activity as its delegate, so every server reply arrives in one
     * of the didAccountRequest_ methods below.
     */
    private AccountRequest mAccountRequest;
    private EditText mEmail;
    private EditText mConfirmEmail;
    /**
     * Name of the activity that opened this screen. It is compared with RegistrationActivity's
     * simple name to decide whether to skip the server call.
     */
    private String comeFrom;
    private View mProgressView;
    /**
     * Kept from onCreateOptionsMenu so the save item can be disabled while a request runs and
     * turned back on when it ends.
     */
    private Menu mMenu;
    /**
     * True from the start of a save attempt until the check fails or the server answers.
     * attemptChangeEmail returns early while it is set.
     */
    private boolean isUpdating = false;
    private TextView mTvResendEmail;
    /**
     * Set when the resend link is tapped. It is cleared by the resend callback or by any error
     * that is not a change-email error.
     */
    private boolean isClickedResend = false;

    /**
     * Trimmed address taken at the start of each attempt. validation compares the confirmation
     * against it, and the success callback writes it into the member.
     */
    String newEmail = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_email);

        // Setup the Toolbar
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        comeFrom = getIntent().getStringExtra("comeFrom");
        if(comeFrom==null) comeFrom = "";

        mAccountRequest = new AccountRequest(this);
        mAccountRequest.mDelegate = this;

        mProgressView = findViewById(R.id.progress_layout);
        // A clickable view takes the taps made on it, so this empty listener keeps touches from
        // reaching the form under the overlay while the overlay is visible.
        mProgressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        });

        mEmail = (EditText) findViewById(R.id.txtEmail);
        mConfirmEmail = (EditText) findViewById(R.id.txtConfirmEmail);

        mTvResendEmail = (TextView) findViewById(R.id.tvResendEmail);
        // The first string is coloured with textColorLight and the second is added in the view's
        // default colour, so the link shows in two tones.
        Spannable word = new SpannableString(getResources().getString(R.string.change_email_resend_confirm_1));
        SpannableString wordTwo = new SpannableString(getResources().getString(R.string.change_email_resend_confirm_2));
        word.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.textColorLight)), 0, word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTvResendEmail.setText(word);
        mTvResendEmail.append(wordTwo);

        // The link shows only when the stored address is not blank, is not the literal text
        // "null", and is not yet confirmed.
        if (AppGlobal.mMember().mEmail != null && !AppGlobal.mMember().mEmail.trim().isEmpty() &&  !AppGlobal.mMember().mEmail.equals("null") && !AppGlobal.mMember().mEmailConfirmed) {
            mTvResendEmail.setVisibility(View.VISIBLE);
        } else {
            mTvResendEmail.setVisibility(View.GONE);
        }
        mTvResendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps until the previous resend request has reported back.
                if (!isClickedResend) {
                    isClickedResend = true;
                    mAccountRequest.doResendEmailConfirmation();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "ChangeEmailActivity");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_save, menu);
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
            case R.id.action_save:
                attemptChangeEmail();
                return true;
            case android.R.id.home:
                this.finish();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void didAccountRequest_ChangeEmailFinished(final String message, TokenInfo mTokenInfo) {
        // After a change the new address counts as unconfirmed, so the flag is cleared and the
        // check below shows the resend link. invalidateOptionsMenu makes the menu rebuild through
        // onCreateOptionsMenu.
        AppGlobal.mMember().mEmailConfirmed = false;
        invalidateOptionsMenu();
        if (AppGlobal.mMember().mEmailConfirmed) {
            mTvResendEmail.setVisibility(View.GONE);
        } else {
            mTvResendEmail.setVisibility(View.VISIBLE);
        }

        AppGlobal.mMember().mEmail = newEmail;

        // The returned token replaces both the member's token and the app-wide selected token, and
        // is saved to storage before the profile is saved.
        AppGlobal.mMember().mTokenInfo = mTokenInfo;
        TokenHelper.Selected_TokenInfo = mTokenInfo;
        TokenHelper.SaveSelectedToken(this);

        Member.SaveProfile(this, AppGlobal.mMember());

        isUpdating = false;
        showProgress(false);
        mMenu.findItem(R.id.action_save).setEnabled(true);

        // An alert appears only for a non-blank message; its confirm button returns the message
        // with RESULT_OK and closes the screen. With no message the screen stays open and no
        // result is set.
        if (message != null && !message.trim().isEmpty()) {
            weDateAlertView mAlert = new weDateAlertView(this);
            mAlert.setTitle(R.string.Activity_Msg_Alert_Title);
            mAlert.addMessage(message);
            mAlert.addButton(R.string.general_confirm, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intentBack = new Intent();
                    intentBack.putExtra("message", message);
                    setResult(RESULT_OK,intentBack);
                    finish();
                }
            });
            mAlert.show(this);
        }
    }

    @Override
    public void didAccountRequest_ChangePasswordFinished(String message) {

    }

    @Override
    public void didAccountRequest_LoginFinished(TokenInfo mTokenInfo) {

    }

    @Override
    public void didAccountRequest_ResetPasswordFinished(String message, TokenInfo mTokenInfo) {

    }

    @Override
    public void didAccountRequest_ForgetPasswordFinished(String message) {

    }

    @Override
    public void didAccountRequest_ResendEmailConfirmationFinished(String message, TokenInfo mTokenInfo) {
        // Lets the resend link be tapped again, whether or not a message came back.
        isClickedResend = false;

        if (message != null && !message.trim().isEmpty()) {
            weDateAlertView mAlert = new weDateAlertView(this);
            mAlert.setTitle(R.string.Activity_Msg_Alert_Title);
            mAlert.addMessage(message);
            mAlert.addButton(R.string.general_confirm, null);
            mAlert.show(this);
        }
    }

    @Override
    public void didAccountRequest_RemoveAccFinished(String message) {

    }

    @Override
    public void didAccountRequest_SignUpFinished(String message) {

    }

    @Override
    public void didAccountRequest_UpdateLoginRecordFinished(Member mMember, String message, boolean bRegister, int loginType) {

    }

    @Override
    public void didAccountRequest_Error(AccountRequest request, int connectionType, String errorMessage, ETConnection.ConnectionErrorType errorType, int connectionResponseCode) {

        // 6 is the change-email request
        if (connectionType == AccountRequest.AccountRequestType_ChangeEmail) {
            isUpdating = false;
            mEmail.requestFocus();
            showProgress(false);
            mMenu.findItem(R.id.action_save).setEnabled(true);
        } else {
            isClickedResend = false;
        }

        // When GeneralHelper.isForceReLogin returns true, no alert is shown here.
        if (!GeneralHelper.isForceReLogin(this, errorType, connectionResponseCode)) {
            AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, errorMessage, errorType, this, request, connectionType, connectionResponseCode), null);
        }
    }

    /**
     * When showing, the overlay appears at once and the spinner fades in over
     * config_shortAnimTime. When hiding, the overlay is hidden at once and set to GONE again when
     * the fade-out ends.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);

            View mProgressBar = findViewById(R.id.progressBar);
            mProgressBar.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private boolean validation() {
        boolean cancel = false;
        View focusView = null;

        // Confirmation email is required and must match.
        String correctEmail = mConfirmEmail.getText().toString().trim();
        if (TextUtils.isEmpty(correctEmail)) {
            mConfirmEmail.setError(getString(R.string.error_field_required));
            focusView = mConfirmEmail;
            cancel = true;
        } else if (!newEmail.equals(correctEmail)){
            mConfirmEmail.setError(getString(R.string.change_email_error_mismatch));
            focusView = mConfirmEmail;
            cancel = true;
        }

        if (TextUtils.isEmpty(newEmail)) {
            mEmail.setError(getString(R.string.error_field_required));
            focusView = mEmail;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt the change and focus the
            // form field with an error.
            focusView.requestFocus();
            isUpdating = false;
            showProgress(false);
            mMenu.findItem(R.id.action_save).setEnabled(true);
        }

        return !cancel;
    }

    /**
     * Sends a click on any view it is attached to down the same save path as the menu item.
     */
    class BtnListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            attemptChangeEmail();
        }

    }

    private void attemptChangeEmail() {
        // Ignores further save taps while one save is still waiting for a reply.
        if (isUpdating) {
            return;
        }

        // The overlay and the disabled save item are set before the check; validation undoes them
        // itself when a field fails.
        showProgress(true);
        mMenu.findItem(R.id.action_save).setEnabled(false);

        isUpdating = true;

        // Reset errors.
        newEmail = mEmail.getText().toString().trim();
        mEmail.setError(null);
        mConfirmEmail.setError(null);

        boolean cancel = !validation();

        if (!cancel) {
            // When opened from the registration screen, the address is only handed back as typeVal
            // with RESULT_OK. No request is sent and AppGlobal's member is not changed.
            if (comeFrom.equals(RegistrationActivity.class.getSimpleName())) {
                showProgress(false);
                Intent intentBack = new Intent();
                intentBack.putExtra("typeVal", newEmail);
                setResult(RESULT_OK,intentBack);
                finish();
            } else {
                // The overlay and the disabled save item stay until
                // didAccountRequest_ChangeEmailFinished or didAccountRequest_Error runs.
                mAccountRequest.doChangeEmail(newEmail);
            }
        }
    }
}
