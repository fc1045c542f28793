package com.telroren.app.content.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.telroren.app.R;
import com.telroren.app.content.activity.memberprofile.edit.ChangeEmailActivity;
import com.telroren.app.content.helper.AccountHelper;
import com.telroren.app.framework.alertview.weDateAlertView;
import com.telroren.app.request.webView.request.WebViewRequest;

/**
 * E-mail sign-up as the landing screen opens it: the SignupActivity form, with the address
 * entered on ChangeEmailActivity. That screen, opened with comeFrom "RegistrationActivity", asks
 * for the address twice, sends nothing to the server and returns it as "typeVal".
 */
public class RegistrationActivity extends SignupActivity {

    private static final int REQUEST_EMAIL = 2001;

    private EditText mEmailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The field only shows the address; a tap opens the entry screen. Not focusable, so the
        // form's error focus does not open it by itself.
        mEmailView = (EditText) findViewById(R.id.email);
        mEmailView.setKeyListener(null);
        mEmailView.setFocusable(false);
        mEmailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegistrationActivity.this, ChangeEmailActivity.class);
                intent.putExtra("comeFrom", RegistrationActivity.class.getSimpleName());
                startActivityForResult(intent, REQUEST_EMAIL);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The parent passes every result on to the Facebook login.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EMAIL && resultCode == RESULT_OK && data != null) {
            String email = data.getStringExtra("typeVal");
            if (email != null) {
                mEmailView.setText(email);
                mEmailView.setError(null);
            }
        }
    }

    @Override
    public void didLoginSuccess(AccountHelper accountHelper) {
        // The helper opens the profile screen in sign-up mode right after this call; the landing
        // screen is already closed, so the form closes too.
        finish();
    }

    /**
     * The server refused the Facebook login for a reason the member can fix (the error states of
     * WebViewRequest's ExternalLogin answer). The form comes back with the reason; a missing
     * e-mail address is asked for and the login repeated with it, as on the landing screen.
     */
    @Override
    public void didSocialLoginFailure(int failType) {
        didLoginFailure(AccountHelper.SharedHelper(this));
        if (failType == WebViewRequest.Login_Error_State_Invalid_Email) {
            showMissingEmailDialog();
        } else {
            new weDateAlertView(this)
                    .setTitle(R.string.Activity_Msg_Alert_Title)
                    .addMessage(failType == WebViewRequest.Login_Error_State_Email_Exist
                            ? R.string.landing_email_exist_msg : R.string.landing_missing_fields_msg)
                    .addButton(R.string.general_confirm, null)
                    .show(this);
        }
    }

    private void showMissingEmailDialog() {
        final weDateAlertView alert = new weDateAlertView(this);
        alert.setTitle(R.string.LandingActivity_FacebookReg_MissingEmail_Title)
                .addMessage(R.string.landing_missing_email_msg)
                .addEditText("email")
                .addButton(R.string.general_cancel, null)
                .addButton(R.string.LandingActivity_FacebookReg_Confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String email = alert.getEditText(0).getText().toString().trim();
                        findViewById(R.id.signup_form).setVisibility(View.GONE);
                        findViewById(R.id.signup_progress).setVisibility(View.VISIBLE);
                        AccountHelper.SharedHelper(RegistrationActivity.this).setDelegate(RegistrationActivity.this);
                        AccountHelper.SharedHelper(RegistrationActivity.this).doSocialLoginAgain(email, "", "", "");
                    }
                });
        alert.getEditText(0).setHint(R.string.login_email_hint);
        alert.getEditText(0).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The helper checks the address on the confirm button (index 1) and keeps the dialog open
        // while it is invalid.
        alert.mDelegate = AccountHelper.SharedHelper(this);
        alert.show(this);
    }
}
