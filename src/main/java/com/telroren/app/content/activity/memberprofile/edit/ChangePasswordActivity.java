/*
 * Lets the signed-in member change their password by entering the old password and the new one
 * twice. The confirm menu item runs attemptChangePassword, which checks the three fields and, if
 * they pass, sends them through AccountRequest. The reply arrives in
 * didAccountRequest_ChangePasswordFinished or didAccountRequest_Error. isUpdating and the confirm
 * item's enabled state are set together before the request and reset together on a failed check,
 * on success and on error, so only one request runs at a time.
 */
package com.telroren.app.content.activity.memberprofile.edit;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.module.Member;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.alertview.weDateAlertView;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.authorization.TokenInfo;
import com.telroren.app.request.AccountRequest;

public class ChangePasswordActivity extends AppCompatActivity implements AccountRequest.Delegate{

    /**
     * Its delegate is set to this activity in onCreate, so replies reach the callbacks below.
     */
    private AccountRequest mAccountRequest;
    private EditText mOldPassword;
    private EditText mNewPassword;
    private EditText mConfirmPassword;
    /**
     * Stops attemptChangePassword from sending a second request while one is still waiting for a
     * reply.
     */
    private boolean isUpdating = false;
    /**
     * Kept from onCreateOptionsMenu. attemptChangePassword and the callbacks use it to turn the
     * confirm item on and off, so they depend on the menu having been created.
     */
    private Menu mMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        // Setup the Toolbar
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        mAccountRequest = new AccountRequest(this);
        mAccountRequest.mDelegate = this;

        mOldPassword = (EditText) findViewById(R.id.oldPassword);
        mNewPassword = (EditText) findViewById(R.id.newPassword);
        mConfirmPassword = (EditText) findViewById(R.id.confirmPassword);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "ChangePasswordActivity");
    }

    private void attemptChangePassword() {
        if (isUpdating) {
            return;
        }

        // The item is disabled before the check; a failed check turns it back on below.
        mMenu.findItem(R.id.action_confirm).setEnabled(false);

        isUpdating = true;

        // Reset errors.
        mOldPassword.setError(null);
        mNewPassword.setError(null);
        mConfirmPassword.setError(null);

        // Store values at the time of the change attempt.
        String oldPassword = mOldPassword.getText().toString().trim();
        String newPassword = mNewPassword.getText().toString().trim();
        String confirmPassword = mConfirmPassword.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;


        // The fields are checked from the bottom up: confirmation, then new, then old. The last
        // one to set focusView is the topmost field that failed. For example, an empty old
        // password plus new passwords that don't match marks both errors and focuses the
        // old-password field.
        if (TextUtils.isEmpty(confirmPassword)) {
            mConfirmPassword.setError(getString(R.string.error_field_required));
            focusView = mConfirmPassword;
            cancel = true;
        } else if (!newPassword.equals(confirmPassword)){
            mConfirmPassword.setError(getString(R.string.change_password_error_mismatch));
            focusView = mConfirmPassword;
            cancel = true;
        }

        if (TextUtils.isEmpty(newPassword)) {
            mNewPassword.setError(getString(R.string.error_field_required));
            focusView = mNewPassword;
            cancel = true;
        }

        if (TextUtils.isEmpty(oldPassword)) {
            mOldPassword.setError(getString(R.string.error_field_required));
            focusView = mOldPassword;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt the change and focus the first
            // form field with an error.
            focusView.requestFocus();
            isUpdating = false;
            mMenu.findItem(R.id.action_confirm).setEnabled(true);
        } else {
            // isUpdating and the confirm item are reset by the callbacks once the server answers.
            mAccountRequest.doChangePassword(oldPassword, newPassword);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_confirm, menu);
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
            case R.id.action_confirm:
                attemptChangePassword();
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
    public void didAccountRequest_ChangePasswordFinished(String message) {
        // The fields keep what was typed and the screen stays open. The server's message is shown
        // as it is, in an alert with a single confirm button.
        isUpdating = false;
        mMenu.findItem(R.id.action_confirm).setEnabled(true);

        weDateAlertView mAlert = new weDateAlertView(this);
        mAlert.setTitle(R.string.Activity_Msg_Alert_Title);

        mAlert.addMessage(message);
        mAlert.addButton(R.string.general_confirm, null);
        mAlert.show(this);
    }

    @Override
    public void didAccountRequest_Error(AccountRequest mProfileRequest, int connectionType, String errorMessage, ETConnection.ConnectionErrorType errorType, int connectionResponseCode) {
        // Every error is handled as a failed password change, since this screen sends no other
        // request. Focus goes back to the old-password field.
        isUpdating = false;

        mOldPassword.requestFocus();
        mMenu.findItem(R.id.action_confirm).setEnabled(true);

        // When GeneralHelper.isForceReLogin returns true, no alert is shown here.
        if (!GeneralHelper.isForceReLogin(this, errorType, connectionResponseCode)) {
            AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, errorMessage, errorType, this, mProfileRequest, connectionType, connectionResponseCode), null);
        }
    }

    /**
     * The callbacks for request types this screen never sends are left empty.
     */
    @Override
    public void didAccountRequest_ChangeEmailFinished(String message, TokenInfo mTokenInfo){}

    @Override
    public void didAccountRequest_LoginFinished(TokenInfo mTokenInfo){}

    @Override
    public void didAccountRequest_RemoveAccFinished(String message){}

    @Override
    public void didAccountRequest_SignUpFinished(String message){}

    @Override
    public void didAccountRequest_UpdateLoginRecordFinished(Member mMember, String message, boolean bRegister, int loginType){}

    @Override
    public void didAccountRequest_ForgetPasswordFinished(String message) {

    }

    @Override
    public void didAccountRequest_ResetPasswordFinished(String message, TokenInfo mTokenInfo) {

    }

    @Override
    public void didAccountRequest_ResendEmailConfirmationFinished(String message, TokenInfo mTokenInfo) {

    }
}
