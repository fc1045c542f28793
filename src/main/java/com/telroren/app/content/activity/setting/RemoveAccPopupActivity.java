/*
 * Shows a confirm popup that switches the current member's account between active and inactive.
 * The state is read from AppGlobal.mMember() once in onCreate, and the confirm button sends the
 * opposite value through MemberRequest. While that request runs, isRequesting keeps the cancel
 * button, a tap on the background and the back key from closing the popup. On success the global
 * member is flipped, saved with Member.SaveProfile, RESULT_OK is set and the popup closes. On an
 * error the flag is cleared and, unless a forced re-login applies, an alert is shown.
 */
package com.telroren.app.content.activity.setting;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.AccountHelper;
import com.telroren.app.content.helper.AnimationHelper;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.module.Member;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.authorization.TokenInfo;
import com.telroren.app.request.AccountRequest;
import com.telroren.app.request.MemberRequest;

public class RemoveAccPopupActivity extends AppCompatActivity implements AccountRequest.Delegate, MemberRequest.UpdateMemberDetailDelegate{

    private AccountRequest mAccountRequest;
    private MemberRequest mMemberRequest;
    /**
     * Set when the confirm request is sent and cleared by both member and account result
     * callbacks; the confirm button does not check it.
     */
    private boolean isRequesting = false;
    /**
     * Snapshot of the account state taken in onCreate; both the value sent to the server and the
     * value stored after success come from it, so the two always agree.
     */
    private boolean isActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.popup_remove_account);
        mAccountRequest = new AccountRequest(this);
        // The only account callback with a body is didAccountRequest_RemoveAccFinished, which logs
        // the member out.
        mAccountRequest.mDelegate = this;
        isActive = AppGlobal.mMember().mAccActive;

        mMemberRequest = new MemberRequest(this);
        mMemberRequest.mUpdateDelegate = this;

        TextView tvPopUpTitle = (TextView) findViewById(R.id.tvPopUpTitle);
        // An active account gets the disable title and message; an inactive one gets the enable
        // wording.
        tvPopUpTitle.setText(AppGlobal.mMember().mAccActive ? getResources().getString(R.string.prompt_acc_disable_title) : getResources().getString(R.string.prompt_acc_enable_title));

        TextView tvDesc = (TextView) findViewById(R.id.tvDesc);
        tvDesc.setText(AppGlobal.mMember().mAccActive ? getResources().getString(R.string.prompt_acc_disable_msg) : getResources().getString(R.string.prompt_acc_enable_msg));

        TextView tvConfirm = (TextView)findViewById(R.id.tvConfirm);
        tvConfirm.setFocusable(true);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isRequesting = true;
                // Sends the opposite of the snapshot as a string; for example, isActive true sends
                // "false" for the key "accActive".
                mMemberRequest.updateMemberDetail("accActive",isActive?"false":"true");
            }
        });

        TextView tvCancel = (TextView)findViewById(R.id.tvCancel);
        tvCancel.setFocusable(true);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isRequesting){
                    finishAct();
                }
            }
        });

        LinearLayout popUpBg = (LinearLayout) findViewById(R.id.popup_bg);
        popUpBg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isRequesting){
                    finishAct();
                }
            }
        });

        LinearLayout popUpParent = (LinearLayout) findViewById(R.id.popup_parent);
        // setOnClickListener makes the view clickable even with a null listener, so taps on the
        // popup body are consumed by it and do not close the popup.
        popUpParent.setOnClickListener(null);
    }


    //***********************************************************************************************
    // Options Menu
    //***********************************************************************************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (isRequesting){
                // While a request is in flight, the back key is reported as not handled and is not
                // passed to super, so the popup stays open.
                return false;
            }
            finishAct();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "RemoveAccPopupActivity");
    }

    //******************************************************************
    // UI Interaction
    //******************************************************************
    private void finishAct(){
        // Every close path in this popup goes through here, so finish and the slide-down exit
        // transition always run together.
        finish();
        AnimationHelper.finishExitSlideDown(this);
    }


    //******************************************************************
    // Request result
    //******************************************************************
    @Override
    public void didMemberRequest_UpdateMemberDetailFinished() {
        isRequesting = false;
        // Uses the snapshot rather than re-reading the global; if the account was active when the
        // popup opened, it is now stored as inactive.
        AppGlobal.mMember().mAccActive = !isActive;
        Member.SaveProfile(this, AppGlobal.mMember());
        // The result is set before finish so that the launching screen receives RESULT_OK.
        setResult(RESULT_OK);
        finishAct();
    }

    @Override
    public void didMemberRequest_UpdateMemberDetail_Error(MemberRequest request, int requestType, String errorMessage, ETConnection.ConnectionErrorType connectionErrorType, int connectionResponseCode) {
        // Clearing the flag lets the user cancel or confirm again after a failure.
        isRequesting = false;

        // When isForceReLogin reports true, this popup shows nothing more; otherwise the text
        // built by showErrorMeesageWithType is shown in a single-button alert.
        if (GeneralHelper.isForceReLogin(RemoveAccPopupActivity.this, connectionErrorType, connectionResponseCode)) {

        }
        else {
            String displayMessage = AppGlobal.showErrorMeesageWithType(RemoveAccPopupActivity.this, errorMessage, connectionErrorType, this, request, requestType, connectionResponseCode);
            AppGlobal.showAlertConfirmOnly(RemoveAccPopupActivity.this, displayMessage, null);
        }
    }

    @Override
    public void didAccountRequest_SignUpFinished(String userId) {

    }

    @Override
    public void didAccountRequest_LoginFinished(TokenInfo tokenInfo) {

    }

    @Override
    public void didAccountRequest_UpdateLoginRecordFinished(Member member, String signupMethod, boolean isSocialMediaFirstLogin, int invitedRewardPoint) {

    }

    @Override
    public void didAccountRequest_ForgetPasswordFinished(String message) {

    }

    @Override
    public void didAccountRequest_ResetPasswordFinished(String message, TokenInfo tokenInfo) {

    }

    @Override
    public void didAccountRequest_ChangeEmailFinished(String message, TokenInfo tokenInfo) {

    }

    @Override
    public void didAccountRequest_ChangePasswordFinished(String message) {

    }

    @Override
    public void didAccountRequest_RemoveAccFinished(String message) {
        // Logs out through the shared AccountHelper, using this activity as the context.
        AccountHelper.SharedHelper(this).doLogout(RemoveAccPopupActivity.this);
    }

    @Override
    public void didAccountRequest_ResendEmailConfirmationFinished(String message, TokenInfo tokenInfo) {

    }

    @Override
    public void didAccountRequest_Error(AccountRequest request, int requestType, String errorMessage, ETConnection.ConnectionErrorType connectionErrorType, int connectionResponseCode) {
        // Same handling as the member update error: the flag is cleared, and an alert is shown
        // unless a forced re-login applies.
        isRequesting = false;

        if (GeneralHelper.isForceReLogin(RemoveAccPopupActivity.this, connectionErrorType, connectionResponseCode)) {

        }
        else {
            String displayMessage = AppGlobal.showErrorMeesageWithType(RemoveAccPopupActivity.this, errorMessage, connectionErrorType, this, request, requestType, connectionResponseCode);
            AppGlobal.showAlertConfirmOnly(RemoveAccPopupActivity.this, displayMessage, null);
        }
    }
}
