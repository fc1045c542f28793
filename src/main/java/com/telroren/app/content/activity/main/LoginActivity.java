package com.telroren.app.content.activity.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.content.helper.AccountHelper;
import com.telroren.app.framework.Pixel.AppPixel;

/**
 * Log-in screen. Checks the e-mail and password locally, then logs in through the shared
 * AccountHelper, which shows the server's error text itself and opens the main screen on success.
 * Links to ForgotPasswordActivity; Back and Up go back to the landing screen.
 */
public class LoginActivity extends AppCompatActivity implements AccountHelper.AccountHelperDelegate {

    private static final int REQUEST_FORGOT_PASSWORD = 1;

    private EditText mEmailView;
    private EditText mPasswordView;
    private View mLoginFormView;
    private View mProgressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        TextView tvTitle = (TextView) findViewById(R.id.my_toolbar_title);
        tvTitle.setText(getString(R.string.login_title));

        mEmailView = (EditText) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The Done action, or a plain Enter, submits the form.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        findViewById(R.id.tvForgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address typed so far is handed over, so it need not be typed twice.
                Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                intent.putExtra("email", mEmailView.getText().toString().trim());
                startActivityForResult(intent, REQUEST_FORGOT_PASSWORD);
            }
        });

        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "LoginActivity");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK means the password was reset and the member is now logged in from that screen,
        // so this form is no longer needed underneath the main screen.
        if (requestCode == REQUEST_FORGOT_PASSWORD && resultCode == RESULT_OK) {
            finish();
        }
    }

    private void attemptLogin() {
        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        String email = mEmailView.getText().toString().trim();
        String password = mPasswordView.getText().toString().trim();

        // Every check runs, so all errors appear at once; focus ends on the top-most failing
        // field, as the checks run from the bottom field up.
        boolean fail = false;
        View focusView = null;

        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.base_string_required_field));
            fail = true;
            focusView = mPasswordView;
        } else if (!isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.base_string_invalid_password));
            fail = true;
            focusView = mPasswordView;
        }

        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.base_string_required_field));
            fail = true;
            focusView = mEmailView;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(getString(R.string.base_string_invalid_email));
            fail = true;
            focusView = mEmailView;
        }

        if (fail) {
            focusView.requestFocus();
        } else {
            hideKeyboard();
            showProgress(true);
            // The two-argument form also clears a registration flag left by an earlier sign-up,
            // so the helper opens the main screen and not the sign-up profile screen.
            AccountHelper.SharedHelper(LoginActivity.this).setDelegate(LoginActivity.this, LoginActivity.this);
            AccountHelper.SharedHelper(LoginActivity.this).doLoginWithUsername(email, password);
        }
    }

    /**
     * Same address rule as the sign-up form and the helper's missing-e-mail dialog.
     */
    private boolean isEmailValid(String email) {
        String emailPattern = "^([0-9a-zA-Z]([\\+\\-_\\.][0-9a-zA-Z]+)*)+@(([0-9a-zA-Z][-\\w]*[0-9a-zA-Z]*\\.)+[a-zA-Z0-9]{2,})$";
        return java.util.regex.Pattern.matches(emailPattern, email);
    }

    private boolean isPasswordValid(String password) {
        // Sign-up accepts no password shorter than five characters, so a shorter one cannot match.
        return password.length() > 4;
    }

    private void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    private void showProgress(boolean show) {
        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Account Helper Delegate
     */

    @Override
    public void didLoginSuccess(AccountHelper accountHelper) {
        // The helper starts the next screen right after this call.
        finish();
    }

    @Override
    public void didLoginFailure(AccountHelper accountHelper) {
        // The helper has already shown the reason; only the form comes back.
        showProgress(false);
    }

    private void backToLanding() {
        Intent intent = new Intent(LoginActivity.this, LandingActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            backToLanding();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The landing screen closed when this one opened, so Back opens it again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToLanding();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
