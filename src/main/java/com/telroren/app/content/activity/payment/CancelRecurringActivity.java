/*
 * Shows the steps for cancelling a recurring payment and runs the cancel through PaymentRequest,
 * with this activity as its delegate. The launch extras pick one of three views in
 * reloadPaydollarUI: an active recurring payment with a cancel action, a known cancellation date,
 * or nothing. Tapping cancel calls doCancelRecurring, then the finished callback reloads the list
 * with getList. The list callback stores the new state in the launching intent as the result and
 * redraws the view. The progress layout is shown while a cancel is running and hidden again by the
 * list or error callback.
 */
package com.telroren.app.content.activity.payment;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.module.Payment;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.alertview.weDateAlertView;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.request.PaymentRequest;

import java.util.ArrayList;

public class CancelRecurringActivity extends AppCompatActivity implements PaymentRequest.GetListDelegate{

    /**
     * Built only in the hasRecurring branch of reloadPaydollarUI, so it exists only once a cancel
     * action has been offered; it is reused for the follow-up getList call.
     */
    PaymentRequest mPaymentRequest;
    private boolean hasRecurring = false;
    private boolean hasiTunesRecurring = false;
    /**
     * Null or empty means there is no cancellation date to show; both cases fall through to the
     * hidden state in reloadPaydollarUI.
     */
    private String cancelRecurringDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_recurring);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        TextView tvDesc = (TextView) findViewById(R.id.tvDesc);
        tvDesc.setText(getString(R.string.cancel_recurring_steps,getString(R.string.app_name)));

        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();

        // Enable the Up button
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        // Both extras are optional: a missing hasRecurring reads as false and a missing date as
        // null, which leads to the fully hidden section.
        hasRecurring = getIntent().getBooleanExtra("hasRecurring", false);
        cancelRecurringDate = getIntent().getStringExtra("cancelRecurringDate");
        reloadPaydollarUI();

    }

    /**
     * hasRecurring takes precedence over the date; the date message appears only when there is no
     * active recurring payment.
     */
    public void reloadPaydollarUI(){
        if(hasRecurring) {

            findViewById(R.id.tvPaydollar_1).setVisibility(View.VISIBLE);
            findViewById(R.id.tvPaydollar_2).setVisibility(View.VISIBLE);
            findViewById(R.id.tvPaydollar_3).setVisibility(View.VISIBLE);
            findViewById(R.id.viewPaydollar).setVisibility(View.VISIBLE);

            // The request is recreated on each reload while hasRecurring stays true, and each new
            // instance is pointed at this activity as delegate.
            mPaymentRequest = new PaymentRequest(this);
            mPaymentRequest.mGetListDelegate = this;

            findViewById(R.id.tvPaydollar_2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The progress overlay stays up until didPaymentRequest_GetListFinished or
                    // didPaymentRequest_Error hides it.
                    mPaymentRequest.doCancelRecurring();
                    findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
                }
            });
        }else if(cancelRecurringDate != null && cancelRecurringDate.length() > 0){
            findViewById(R.id.tvPaydollar_1).setVisibility(View.VISIBLE);
            findViewById(R.id.tvPaydollar_2).setVisibility(View.GONE);
            findViewById(R.id.tvPaydollar_3).setVisibility(View.GONE);
            findViewById(R.id.viewPaydollar).setVisibility(View.VISIBLE);

            ((TextView)findViewById(R.id.tvPaydollar_1)).setText(getResources().getString(R.string.Paydollar_Cancel,cancelRecurringDate));
        }else{
            findViewById(R.id.tvPaydollar_1).setVisibility(View.GONE);
            findViewById(R.id.tvPaydollar_2).setVisibility(View.GONE);
            findViewById(R.id.tvPaydollar_3).setVisibility(View.GONE);
            findViewById(R.id.viewPaydollar).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "CancelRecurringActivity");

    }


    /**
     * The reloaded payment list is ignored; only the two flags and the date are kept, and the
     * iTunes flag is not used here.
     */
    @Override
    public void didPaymentRequest_GetListFinished(ArrayList<Payment> payment, boolean hasRecurring, boolean hasiTunesRecurring,String cancelRecurringDate) {
        // The extras are written back into the launching intent and returned as RESULT_OK, so the
        // caller receives the state after the cancel.
        getIntent().putExtra("hasRecurring",hasRecurring);
        getIntent().putExtra("cancelRecurringDate",cancelRecurringDate);
        setResult(RESULT_OK,getIntent());
        this.hasRecurring = hasRecurring;
        this.cancelRecurringDate = cancelRecurringDate;
        reloadPaydollarUI();

        findViewById(R.id.progress_layout).setVisibility(View.GONE);
    }

    /**
     * Left empty because this screen only issues cancel and list requests.
     */
    @Override
    public void didPaymentRequest_GetPlanListFinished(ArrayList<Payment> arrayPayments, int iDefaultPlanNum, int iBestPricePlanNum, int iPopularPlanNum, String availablePaymentMethod, boolean hasResumePurchase, boolean canUseBrowseRecord, String currency, int groupNum, String popupTitle, String popupMessage, String discountImage, boolean showSelectMethodPopup) {

    }

    @Override
    public void didPaymentRequest_CancelRecurringFinished(String cancelRecurringFinishedAlert) {
        // The list is refetched before the alert is checked, so the view updates even when the
        // server sends no message.
        mPaymentRequest.getList();
        if(cancelRecurringFinishedAlert != null && !cancelRecurringFinishedAlert.isEmpty()){
            new weDateAlertView(this)
                    .setTitle(getResources().getString(R.string.Activity_Msg_Alert_Title))
                    .addMessage(cancelRecurringFinishedAlert)
                    .addButton(R.string.general_confirm, null)
                    .setCancelable(false)
                    .show(this);
        }

    }

    /**
     * The progress overlay is cleared first so it does not stay stuck on failure; no alert is
     * shown when the helper reports that a forced re-login applies.
     */
    @Override
    public void didPaymentRequest_Error(PaymentRequest request, int connectionType, String errorText, ETConnection.ConnectionErrorType connectionErrorType, int responseCode) {
        findViewById(R.id.progress_layout).setVisibility(View.GONE);

        if (!GeneralHelper.isForceReLogin(this, connectionErrorType, responseCode)) {
            AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, errorText, connectionErrorType, this, request, connectionType, responseCode)
                    , null);
        }
    }

}
