/*
 * Builds the other-settings screen. It links rows to the payment records, email change and account
 * removal screens, and sets the account status label from the global member. On creation it sends
 * a payment list request only to decide whether the VIP records row and its divider are shown. The
 * success and error callbacks both swap the loading view for the content view, so the screen stays
 * on the loading view until one of them arrives. Account removal goes through a popup started for
 * a result, and a RESULT_OK reply closes this screen.
 */
package com.telroren.app.content.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.content.activity.memberprofile.edit.ChangeEmailActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.AccountHelper;
import com.telroren.app.content.helper.AnimationHelper;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.module.Member;
import com.telroren.app.content.module.Payment;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.authorization.TokenInfo;
import com.telroren.app.request.AccountRequest;
import com.telroren.app.request.PaymentRequest;

import java.util.ArrayList;

public class OtherSettingActivity extends AppCompatActivity implements PaymentRequest.GetListDelegate, AccountRequest.Delegate {
    private LinearLayout paymentLinearLayout;
    private View dividerPayment;
    private PaymentRequest mPaymentRequest;
    /**
     * Request code matched in onActivityResult to recognise the reply from the account removal
     * popup.
     */
    private final static int REQUEST_CODE_ACC_CHANGE = 1;

    private AccountRequest mAccountRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_setting_list);


        //set actionbar
        Toolbar toolbarView = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbarView);

        // Read only after setSupportActionBar, since the toolbar becomes the support action bar at
        // that call.
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowTitleEnabled(false);


        mPaymentRequest = new PaymentRequest(this);
        mPaymentRequest.mGetListDelegate = this;
        // The reply is used only to show or hide the VIP records row; the records themselves are
        // listed by PaymentRecordListActivity.
        mPaymentRequest.getList();

        // used when the account is removed
        mAccountRequest = new AccountRequest(this);
        // Registering this activity as delegate routes removal completion to
        // didAccountRequest_RemoveAccFinished and failures to didAccountRequest_Error.
        mAccountRequest.mDelegate = this;

        paymentLinearLayout = (LinearLayout) findViewById(R.id.rowVIPRecords);
        dividerPayment = findViewById(R.id.dividerVIPRecords);

        paymentLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(v.getContext(), PaymentRecordListActivity.class);
                OtherSettingActivity.this.startActivity(mIntent);
            }
        });

        TextView txt = (TextView) findViewById(R.id.tvAccStatus);
        // The label is chosen once here: an active account gets the disable text, an inactive one
        // the enable text, and nothing in this class refreshes it later.
        if (AppGlobal.mMember().mAccActive) {
            txt.setText(getResources().getString(R.string.setting_disable_ac));
        } else {
            txt.setText(getResources().getString(R.string.setting_enable_ac));
        }

        // change email address
        LinearLayout changeEmail = (LinearLayout) findViewById(R.id.rowChangeEmail);
        changeEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(v.getContext(), ChangeEmailActivity.class);
                OtherSettingActivity.this.startActivity(mIntent);
            }
        });

        LinearLayout rowdelAcc = (LinearLayout) findViewById(R.id.rowDelAcc);
        rowdelAcc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), RemoveAccPopupActivity.class);
                // Started for a result so onActivityResult can close this screen when the popup
                // replies RESULT_OK under REQUEST_CODE_ACC_CHANGE.
                OtherSettingActivity.this.startActivityForResult(i, REQUEST_CODE_ACC_CHANGE);
                AnimationHelper.intentDialogAnimation(OtherSettingActivity.this);
            }
        });
    }

    // close the screen when the home button is pressed
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            this.finish();
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not just creation, so coming back from the child screens reports
        // the screen name again.
        AppPixel.setScreenName(this, "OtherSettingActivity");
    }

    /**
     * Required by AccountRequest.Delegate; this screen reacts only to account removal and errors,
     * and this and the other empty callbacks do nothing.
     */
    @Override
    public void didAccountRequest_LoginFinished(TokenInfo tokenInfo) {

    }

    @Override
    public void didAccountRequest_ForgetPasswordFinished(String message) {

    }

    @Override
    public void didAccountRequest_SignUpFinished(String message) {

    }

    @Override
    public void didAccountRequest_ResetPasswordFinished(String message, TokenInfo tokenInfo) {

    }

    @Override
    public void didAccountRequest_ResendEmailConfirmationFinished(String message, TokenInfo tokenInfo) {

    }

    @Override
    public void didAccountRequest_ChangeEmailFinished(String defaultReturnMessage, TokenInfo tokenInfo) {

    }

    @Override
    public void didAccountRequest_ChangePasswordFinished(String defaultReturnMessage) {

    }

    @Override
    public void didAccountRequest_RemoveAccFinished(String defaultReturnMessage) {
        // Once removal finishes, the session ends through AccountHelper's logout, with this
        // activity as context.
        AccountHelper.SharedHelper(this).doLogout(this);
    }

    @Override
    public void didAccountRequest_UpdateLoginRecordFinished(Member returnMember, String defaultReturnMessage, boolean needActivate, int statusCode) {

    }

    @Override
    public void didAccountRequest_Error(AccountRequest request, int connectionType, String errorMsg, ETConnection.ConnectionErrorType errorType, int resCode) {
        // When isForceReLogin returns true no alert is shown; otherwise the text built by
        // showErrorMeesageWithType goes into a confirm-only alert.
        if (!GeneralHelper.isForceReLogin(this, errorType, resCode)) {
            AppGlobal.showAlertConfirmOnly(this,
                    AppGlobal.showErrorMeesageWithType(this, errorMsg, errorType, this, request, connectionType, resCode), null);
        }
    }

    //Payment
    @Override
    public void didPaymentRequest_GetPlanListFinished(ArrayList<Payment> arrayPayments, int iDefaultPlanNum, int iBestPricePlanNum, int iPopularPlanNum, String availablePaymentMethod, boolean hasResumePurchase, boolean canUseBrowseRecord, String currency, int groupNum, String popupTitle, String popupMessage, String discountImage, boolean showSelectMethodPopup) {

    }

    /**
     * A null or empty list hides the VIP records row and its divider, while one or more records
     * shows both; either way the loading view then gives way to the content.
     */
    @Override
    public void didPaymentRequest_GetListFinished(ArrayList<Payment> payRecords, boolean hasRecurring, boolean hasiTunesRecurring, String cancelRecurringDate) {
        //checking payment Records have data or not and set visiblity
        if (payRecords == null || payRecords.size() == 0) {
            //no data , don't show
            paymentLinearLayout.setVisibility(View.GONE);
            dividerPayment.setVisibility(View.GONE);
        } else {
            paymentLinearLayout.setVisibility(View.VISIBLE);
            dividerPayment.setVisibility(View.VISIBLE);
        }

        this.findViewById(R.id.contentView).setVisibility(View.VISIBLE);
        this.findViewById(R.id.loadingView).setVisibility(View.GONE);
    }

    @Override
    public void didPaymentRequest_CancelRecurringFinished(String message) {

    }

    @Override
    public void didPaymentRequest_Error(PaymentRequest request, int connectionType, String errorMsg, ETConnection.ConnectionErrorType errorType, int resCode) {
        // On failure the row is hidden as if there were no records and the content is still
        // revealed; the isForceReLogin result is not used, so no alert appears here.
        paymentLinearLayout.setVisibility(View.GONE);
        dividerPayment.setVisibility(View.GONE);
        this.findViewById(R.id.contentView).setVisibility(View.VISIBLE);
        this.findViewById(R.id.loadingView).setVisibility(View.GONE);

        GeneralHelper.isForceReLogin(this, errorType, resCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both checks must pass: only the removal popup's request code with RESULT_OK closes this
        // screen, and a cancelled popup leaves it open.
        if ((requestCode == REQUEST_CODE_ACC_CHANGE) && (resultCode == RESULT_OK)) {
            finish();
        }
    }

}
