package com.telroren.app.content.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.content.activity.tutorial.TutorialActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.AccountHelper;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.alertview.weDateAlertView;
import com.telroren.app.request.webView.request.WebViewRequest;

/**
 * Landing screen, the home of a member who is not logged in. Offers sign-up with e-mail, log-in
 * with e-mail, Facebook and LINE log-in, the tutorial, the terms and the about page. Social logins
 * run through the shared AccountHelper, which opens the next screen itself on success; Back twice
 * closes the app.
 */
public class LandingActivity extends AppCompatActivity implements AccountHelper.AccountHelperDelegate {

    private View mFormView;
    private View mProgressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);

        mFormView = findViewById(R.id.landing_form);
        mProgressView = findViewById(R.id.landing_login_progress);

        TextView tvAppName = (TextView) findViewById(R.id.tvLandingAppName);
        tvAppName.setText(getString(R.string.app_name));

        // Sign-up and log-in replace this screen. Their Back key opens the landing screen again,
        // as SignupActivity does.
        Button btnSignUpEmail = (Button) findViewById(R.id.btnSignUpEmail);
        btnSignUpEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LandingActivity.this, RegistrationActivity.class));
                finish();
            }
        });

        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LandingActivity.this, LoginActivity.class));
                finish();
            }
        });

        Button btnFbLogin = (Button) findViewById(R.id.btnFbLogin);
        btnFbLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);
                // The two-argument form also makes this screen the one the helper shows its
                // dialogs on and starts the next screen from.
                AccountHelper.SharedHelper(LandingActivity.this).setDelegate(LandingActivity.this, LandingActivity.this);
                AccountHelper.SharedHelper(LandingActivity.this).doLoginWithFacebook();
            }
        });

        Button btnLineLogin = (Button) findViewById(R.id.btnLineLogin);
        btnLineLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);
                AccountHelper.SharedHelper(LandingActivity.this).setDelegate(LandingActivity.this, LandingActivity.this);
                AccountHelper.SharedHelper(LandingActivity.this).doLoginWithLine();
            }
        });

        // Tutorial, terms and about open on top of this screen, so their Back key returns here.
        findViewById(R.id.tvTutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LandingActivity.this, TutorialActivity.class));
            }
        });

        findViewById(R.id.tvTerms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TermsActivity reads the key "comFrom" (sic).
                Intent intent = new Intent(LandingActivity.this, TermsActivity.class);
                intent.putExtra("comFrom", "landing");
                startActivity(intent);
            }
        });

        findViewById(R.id.tvAboutUs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LandingActivity.this, AboutUsActivity.class);
                intent.putExtra("comFrom", "landing");
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "LandingActivity");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both social SDKs report back through this screen; each result must reach the helper or
        // the login never finishes.
        if (requestCode == AccountHelper.LINE_REQUEST_CODE) {
            AccountHelper.SharedHelper(LandingActivity.this).onLineActivityResult(requestCode, resultCode, data);
        } else {
            AccountHelper.SharedHelper(LandingActivity.this).onFacebookActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Account Helper Delegate
     */

    @Override
    public void didLoginSuccess(AccountHelper accountHelper) {
        // The helper starts the main or profile screen right after this call; the landing screen
        // must not stay underneath it.
        finish();
    }

    @Override
    public void didLoginFailure(AccountHelper accountHelper) {
        showProgress(false);
    }

    /**
     * The server refused the social login for a reason the member can fix: the error states of
     * WebViewRequest's ExternalLogin answer.
     */
    @Override
    public void didSocialLoginFailure(int failType) {
        showProgress(false);

        switch (failType) {
            case WebViewRequest.Login_Error_State_Invalid_Email:
                showMissingEmailDialog();
                break;
            case WebViewRequest.Login_Error_State_Email_Exist:
                new weDateAlertView(this)
                        .setTitle(R.string.Activity_Msg_Alert_Title)
                        .addMessage(R.string.landing_email_exist_msg)
                        .addButton(R.string.general_cancel, null)
                        .addButton(R.string.landing_login, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(LandingActivity.this, LoginActivity.class));
                                finish();
                            }
                        })
                        .show(this);
                break;
            case WebViewRequest.Login_Error_State_Missing_Fields:
                new weDateAlertView(this)
                        .setTitle(R.string.Activity_Msg_Alert_Title)
                        .addMessage(R.string.landing_missing_fields_msg)
                        .addButton(R.string.general_cancel, null)
                        .addButton(R.string.landing_signup_email, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(LandingActivity.this, RegistrationActivity.class));
                                finish();
                            }
                        })
                        .show(this);
                break;
            default:
                break;
        }
    }

    /**
     * Asks for the e-mail address the social account did not share, then repeats the social login
     * with it. The helper is the dialog's delegate: it checks the address when the confirm button
     * (index 1) is pressed and keeps the dialog open while the address is invalid.
     */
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
                        showProgress(true);
                        AccountHelper.SharedHelper(LandingActivity.this).setDelegate(LandingActivity.this);
                        AccountHelper.SharedHelper(LandingActivity.this).doSocialLoginAgain(email, "", "", "");
                    }
                });
        alert.getEditText(0).setHint(R.string.login_email_hint);
        alert.getEditText(0).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        alert.mDelegate = AccountHelper.SharedHelper(this);
        alert.show(this);
    }

    /**
     * Hides the buttons while a social login runs, so a second login cannot start on top of it.
     */
    private void showProgress(boolean show) {
        mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first Back shows a hint, a second one within the interval leaves the app.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppGlobal.closeApp(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
