package com.telroren.app.content.activity.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.AccountHelper;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.alertview.weDateAlertView;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.authorization.TokenHelper;
import com.telroren.app.framework.connection.authorization.TokenInfo;
import com.telroren.app.request.AccountRequest;

/**
 * Forgot-password screen. Step 1 sends the account's e-mail to /api/Account/ForgotPassword, which
 * mails a code. Step 2 sends that code with a new password to /api/Account/ResetPassword; when the
 * answer carries a token the member is logged in at once through AccountHelper, otherwise the
 * screen closes so the member can log in with the new password. Reads the optional extra "email"
 * to fill in the address; RESULT_OK tells the caller the member is now logged in.
 */
public class ForgotPasswordActivity extends AppCompatActivity implements AccountRequest.Delegate, AccountHelper.AccountHelperDelegate {

    private AccountRequest mAccountRequest;
    private EditText mEmailView;
    private EditText mCodeView;
    private EditText mNewPasswordView;
    private EditText mConfirmPasswordView;
    private TextView mTvResetDesc;
    private View mEmailLayout;
    private View mResetLayout;
    private View mProgressView;
    private boolean isUpdating = false;
    /**
     * The address the code was sent to; the reset request must name the same one.
     */
    private String mSentEmail = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        TextView tvTitle = (TextView) findViewById(R.id.my_toolbar_title);
        tvTitle.setText(getString(R.string.forgot_password_title));

        mAccountRequest = new AccountRequest(this);
        mAccountRequest.mDelegate = this;

        mEmailLayout = findViewById(R.id.forgot_email_layout);
        mResetLayout = findViewById(R.id.reset_layout);
        mProgressView = findViewById(R.id.progress_layout);
        // The empty handler makes the overlay swallow taps while a request runs.
        mProgressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        });

        mEmailView = (EditText) findViewById(R.id.email);
        String email = getIntent().getStringExtra("email");
        if (email != null) {
            mEmailView.setText(email);
        }

        mTvResetDesc = (TextView) findViewById(R.id.tvResetDesc);
        mCodeView = (EditText) findViewById(R.id.code);
        mNewPasswordView = (EditText) findViewById(R.id.newPassword);
        mConfirmPasswordView = (EditText) findViewById(R.id.confirmPassword);

        Button btnSendCode = (Button) findViewById(R.id.btnSendCode);
        btnSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSendCode();
            }
        });

        Button btnResetPassword = (Button) findViewById(R.id.btnResetPassword);
        btnResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptResetPassword();
            }
        });

        // Back to step 1 with the same address, to ask for a new code.
        findViewById(R.id.tvSendAgain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStep(false);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "ForgotPasswordActivity");
    }

    private void attemptSendCode() {
        if (isUpdating) {
            return;
        }

        mEmailView.setError(null);
        String email = mEmailView.getText().toString().trim();

        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.base_string_required_field));
            mEmailView.requestFocus();
            return;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(getString(R.string.base_string_invalid_email));
            mEmailView.requestFocus();
            return;
        }

        hideKeyboard();
        mSentEmail = email;
        setUpdating(true);
        mAccountRequest.doForgotPassword(email);
    }

    private void attemptResetPassword() {
        if (isUpdating) {
            return;
        }

        mCodeView.setError(null);
        mNewPasswordView.setError(null);
        mConfirmPasswordView.setError(null);

        String code = mCodeView.getText().toString().trim();
        String newPassword = mNewPasswordView.getText().toString().trim();
        String confirmPassword = mConfirmPasswordView.getText().toString().trim();

        // Checks run from the bottom field up, so focus ends on the top-most invalid field.
        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(confirmPassword)) {
            mConfirmPasswordView.setError(getString(R.string.base_string_required_field));
            focusView = mConfirmPasswordView;
            cancel = true;
        } else if (!confirmPassword.equals(newPassword)) {
            mConfirmPasswordView.setError(getString(R.string.change_password_error_mismatch));
            focusView = mConfirmPasswordView;
            cancel = true;
        }

        // The same rule as sign-up: at least five characters.
        if (TextUtils.isEmpty(newPassword)) {
            mNewPasswordView.setError(getString(R.string.base_string_required_field));
            focusView = mNewPasswordView;
            cancel = true;
        } else if (newPassword.length() <= 4) {
            mNewPasswordView.setError(getString(R.string.base_string_invalid_password));
            focusView = mNewPasswordView;
            cancel = true;
        }

        if (TextUtils.isEmpty(code)) {
            mCodeView.setError(getString(R.string.base_string_required_field));
            focusView = mCodeView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            hideKeyboard();
            setUpdating(true);
            mAccountRequest.doResetPassword(mSentEmail, newPassword, code);
        }
    }

    /**
     * Shows step 2 (code and new password) when true, step 1 (e-mail) when false.
     */
    private void showStep(boolean isReset) {
        mEmailLayout.setVisibility(isReset ? View.GONE : View.VISIBLE);
        mResetLayout.setVisibility(isReset ? View.VISIBLE : View.GONE);
        if (isReset) {
            mTvResetDesc.setText(getString(R.string.forgot_password_reset_desc, mSentEmail));
            mCodeView.requestFocus();
        }
    }

    private void setUpdating(boolean updating) {
        isUpdating = updating;
        mProgressView.setVisibility(updating ? View.VISIBLE : View.GONE);
    }

    private boolean isEmailValid(String email) {
        String emailPattern = "^([0-9a-zA-Z]([\\+\\-_\\.][0-9a-zA-Z]+)*)+@(([0-9a-zA-Z][-\\w]*[0-9a-zA-Z]*\\.)+[a-zA-Z0-9]{2,})$";
        return java.util.regex.Pattern.matches(emailPattern, email);
    }

    private void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Account Request Delegate
     */

    @Override
    public void didAccountRequest_ForgetPasswordFinished(String message) {
        setUpdating(false);
        showStep(true);

        // The server's own text is shown when it sends one.
        new weDateAlertView(this)
                .setTitle(R.string.general_message)
                .addMessage(TextUtils.isEmpty(message) ? getString(R.string.forgot_password_code_sent) : message)
                .addButton(R.string.general_confirm, null)
                .show(this);
    }

    @Override
    public void didAccountRequest_ResetPasswordFinished(String message, final TokenInfo tokenInfo) {
        setUpdating(false);

        final boolean canLogin = tokenInfo != null && !TextUtils.isEmpty(tokenInfo.mAccessToken);
        String shownMessage = message;
        if (TextUtils.isEmpty(shownMessage)) {
            shownMessage = canLogin ? "" : getString(R.string.forgot_password_reset_done);
        }

        if (TextUtils.isEmpty(shownMessage)) {
            afterReset(canLogin, tokenInfo);
        } else {
            new weDateAlertView(this)
                    .setTitle(R.string.general_message)
                    .addMessage(shownMessage)
                    .addButton(R.string.general_confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            afterReset(canLogin, tokenInfo);
                        }
                    })
                    .show(this);
        }
    }

    /**
     * With a token the member is logged in the way a password login ends: the token is kept and
     * the after-login bundle is loaded, after which AccountHelper opens the next screen. Without
     * one the screen simply closes.
     */
    private void afterReset(boolean canLogin, TokenInfo tokenInfo) {
        if (canLogin) {
            setUpdating(true);
            TokenHelper.Selected_TokenInfo = tokenInfo;
            TokenHelper.SaveSelectedToken(this);
            AccountHelper.SharedHelper(ForgotPasswordActivity.this).setDelegate(ForgotPasswordActivity.this, ForgotPasswordActivity.this);
            AccountHelper.SharedHelper(ForgotPasswordActivity.this).doAfterLogin();
        } else {
            finish();
        }
    }

    @Override
    public void didAccountRequest_Error(AccountRequest request, int connectionType, String message, ETConnection.ConnectionErrorType errorType, int connectionResponseCode) {
        setUpdating(false);
        // The server's text, or the connection error text, with the error code appended.
        AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, message, errorType, this, request, connectionType, connectionResponseCode), null);
    }

    /**
     * Account Helper Delegate
     */

    @Override
    public void didLoginSuccess(AccountHelper accountHelper) {
        // The helper starts the next screen right after this call; the log-in screen that opened
        // this one closes on RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void didLoginFailure(AccountHelper accountHelper) {
        // The helper has shown the reason. The saved token stays, so the next start logs in
        // automatically; here the member can still log in with the new password.
        setUpdating(false);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
