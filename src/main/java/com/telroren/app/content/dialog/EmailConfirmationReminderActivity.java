/*
 * Reminder screen asking the user to confirm their email address. A resend button asks the server
 * through AccountRequest to send the confirmation mail again, and the close button or back key
 * finish the screen with a slide-down exit. The activity registers itself as the request's
 * delegate, and a public static flag tells other code whether an instance is alive.
 */
package com.telroren.app.content.dialog;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.telroren.app.R;
import com.telroren.app.content.helper.AnimationHelper;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.authorization.TokenInfo;
import com.telroren.app.request.AccountRequest;

public class EmailConfirmationReminderActivity extends AppCompatActivity implements AccountRequest.Delegate {

    private Button btnClose;
    private Button btnResendEmail;
    /**
     * Set in initVar and cleared in onDestroy, so it reads true from creation until the activity
     * is destroyed.
     */
    public static boolean isActivityShown = false;
    private AccountRequest mAccountRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_confirmation);
        initVar();
        findViewById();
        setListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActivityShown = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed already finishes the activity; finishAct adds the slide-down exit.
        finishAct();
    }

    private void initVar() {
        mAccountRequest = new AccountRequest(this);
        // The delegate is set here, before the resend button can be pressed, so both results reach
        // this activity.
        mAccountRequest.mDelegate = this;
        isActivityShown = true;
    }

    /**
     * Must run after setContentView, since it searches the inflated layout.
     */
    private void findViewById() {
        btnClose = (Button) findViewById(R.id.btnClose);
        btnResendEmail = (Button) findViewById(R.id.btnResendEmail);
    }

    private void setListener() {
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAct();
            }
        });

        btnResendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendEmail();
            }
        });
    }

    private void finishAct() {
        finish();
        AnimationHelper.finishExitSlideDown(this);
    }

    private void resendEmail() {
        // Results arrive through the Delegate callbacks below; an error is shown to the user.
        mAccountRequest.doResendEmailConfirmation();
    }

    @Override
    public void didAccountRequest_ResendEmailConfirmationFinished(String responseString, TokenInfo tknInfo) {

    }

    @Override
    public void didAccountRequest_Error(AccountRequest req, int errCode, String errMsg, ETConnection.ConnectionErrorType errType, int rspCode) {
        // Only errMsg is used, shown in a short toast; the other error details are ignored.
        Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
    }
}
