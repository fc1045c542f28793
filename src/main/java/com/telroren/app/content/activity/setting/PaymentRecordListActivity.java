/*
 * Lists payment records with a trailing hint row that can open the recurring-payment cancel
 * screen. onCreate shows the progress layout and sends a list request, and swipe-to-refresh sends
 * it again. Each result refills the shared list, pushes the recurring state and spans into the
 * adapter, and stops both the spinner and the progress layout. The activity owns the recurring
 * flag and cancel date: the cancel span reads them when tapped, and the cancel screen's RESULT_OK
 * reply updates them. A cancel completion clears the adapter's flag and may show an alert.
 */
package com.telroren.app.content.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;

import com.telroren.app.R;
import com.telroren.app.content.activity.payment.CancelRecurringActivity;
import com.telroren.app.content.global.AppBuildInType;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.module.Payment;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.alertview.weDateAlertView;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.request.PaymentRequest;

import java.util.ArrayList;

public class PaymentRecordListActivity extends AppCompatActivity implements PaymentRequest.GetListDelegate {

    /**
     * Request code for the cancel screen, checked in onActivityResult.
     */
    private static int RequestCode_CancelRecurring = 1001;

    private SwipeRefreshLayout swipeRefreshLayout;

    private RecyclerView recyclerView;

    private RecyclerView.LayoutManager layoutManager;
    private PaymentAdapter mPaymentAdapter;
    /**
     * The same list object is handed to PaymentAdapter, so it is refilled in place, never
     * replaced, for notifyDataSetChanged to show new data.
     */
    private ArrayList<Payment> mDataset = new ArrayList<Payment>();
    private PaymentRequest mPaymentRequest;

    private boolean hasRecurring = false;
    private boolean hasiTunesRecurring = false;
    private String cancelRecurringDate = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_record);

        Toolbar toolbarView = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbarView);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        (findViewById(R.id.progress_layout)).setVisibility(View.VISIBLE);

        recyclerView = (RecyclerView) findViewById(R.id.payment_record_recycler_view);
        recyclerView.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(PaymentRecordListActivity.this);
        recyclerView.setLayoutManager(layoutManager);

        mPaymentRequest = new PaymentRequest(this);
        mPaymentRequest.mGetListDelegate = this;

        // First load; the progress layout shown above stays until a list result or an error hides
        // it.
        mPaymentRequest.getList();

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.sl);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull repeats the same request, and didPaymentRequest_GetListFinished stops the
                // spinner.
                refreshPaymentContent();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            PaymentRecordListActivity.this.finish();
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "PaymentRecordListActivity");

        // Null until the first list result; after that, a notify on resume redraws the rows,
        // including the hint row, on return from another screen.
        if (mPaymentAdapter != null) {
            mPaymentAdapter.notifyDataSetChanged();
        }
    }

    private void refreshPaymentContent() {
        mPaymentRequest.getList();
    }

    @Override
    public void didPaymentRequest_GetListFinished(ArrayList<Payment> mList, boolean hasRecurring, boolean hasiTunesRecurring, String cancelRecurringDate) {
        this.hasRecurring = hasRecurring;
        this.hasiTunesRecurring = hasiTunesRecurring;
        this.cancelRecurringDate = cancelRecurringDate;

        mDataset.clear();
        // If mList is empty the adapter still shows the hint row.
        mDataset.addAll(mList);

        // The first result creates and attaches the adapter, and later results only update its
        // fields and notify; both branches copy the same five values, so the hint row always sees
        // the latest state.
        if (mPaymentAdapter == null) {
            mPaymentAdapter = new PaymentAdapter(this, mDataset);
            mPaymentAdapter.hasRecurring = this.hasRecurring;
            mPaymentAdapter.hasiTunesRecurring = this.hasiTunesRecurring;
            mPaymentAdapter.cancelRecurringDate = this.cancelRecurringDate;
            // The span fields come from field initializers that run at construction, so they are
            // already set when first handed over.
            mPaymentAdapter.cancelClickableSpan = clickableSpan;
            mPaymentAdapter.sendSupportEmailSpan = sendEmailSpan;

            recyclerView.setAdapter(mPaymentAdapter);

        } else {
            mPaymentAdapter.hasRecurring = this.hasRecurring;
            mPaymentAdapter.hasiTunesRecurring = this.hasiTunesRecurring;
            mPaymentAdapter.cancelRecurringDate = this.cancelRecurringDate;
            mPaymentAdapter.cancelClickableSpan = clickableSpan;
            mPaymentAdapter.sendSupportEmailSpan = sendEmailSpan;
            mPaymentAdapter.notifyDataSetChanged();
        }

        // Stops the pull-to-refresh spinner.
        swipeRefreshLayout.setRefreshing(false);

        (findViewById(R.id.progress_layout)).setVisibility(View.GONE);
    }

    @Override
    public void didPaymentRequest_GetPlanListFinished(ArrayList<Payment> arrayPayments, int iDefaultPlanNum, int iBestPricePlanNum, int iPopularPlanNum, String availablePaymentMethod, boolean hasResumePurchase, boolean canUseBrowseRecord, String currency, int groupNum, String popupTitle, String popupMessage, String discountImage, boolean showSelectMethodPopup) {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void didPaymentRequest_CancelRecurringFinished(String sResultMessage) {
        // Clears only the adapter's copy of hasRecurring; the activity's own field keeps its
        // value.
        mPaymentAdapter.hasRecurring = false;
        mPaymentAdapter.notifyDataSetChanged();

        // The message starts as the server text, or empty when that is null or empty. With
        // hasiTunesRecurring set, the cancel-recurring resource string is added, after a blank
        // line if server text is present. So empty server text gives just the resource string, and
        // present server text gives both.
        String msg = sResultMessage != null && !sResultMessage.isEmpty() ? sResultMessage : "";

        if (hasiTunesRecurring) {
            msg = msg.isEmpty() ?
                    getResources().getString(R.string.setting_action_cancel_recurring) :
                    msg + "\n\n" + getResources().getString(R.string.setting_action_cancel_recurring);
        }

        // No alert is shown when both parts are empty.
        if (!msg.isEmpty()) {
            weDateAlertView alertView = new weDateAlertView(this);
            alertView.setTitle(R.string.Activity_Msg_Alert_Title);
            alertView.addMessage(msg);
            alertView.addButton(R.string.general_confirm, null);
            alertView.show(this);
        }
    }

    @Override
    public void didPaymentRequest_Error(PaymentRequest request, int connectionType, String errorMsg, ETConnection.ConnectionErrorType errorType, int resCode) {
        (findViewById(R.id.progress_layout)).setVisibility(View.GONE);
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);

        // A forced re-login suppresses the alert; the progress layout is hidden in either case.
        if (!GeneralHelper.isForceReLogin(this, errorType, resCode)) {
            errorMsg = AppGlobal.showErrorMeesageWithType(this, errorMsg, errorType, this, request, connectionType, resCode);
            AppGlobal.showAlertConfirmOnly(this, errorMsg, null);
        }
    }

    /**
     * Reads hasRecurring and cancelRecurringDate at tap time, so values updated by
     * onActivityResult are what the next launch carries.
     */
    ClickableSpan clickableSpan = new ClickableSpan() {

        @Override
        public void onClick(View widget) {

            Intent intent = new Intent(PaymentRecordListActivity.this, CancelRecurringActivity.class);
            intent.putExtra("hasRecurring", hasRecurring);
            intent.putExtra("cancelRecurringDate", cancelRecurringDate);
            startActivityForResult(intent, RequestCode_CancelRecurring);
        }
    };

    ClickableSpan sendEmailSpan = new ClickableSpan() {

        @Override
        public void onClick(View widget) {
            // Builds a send intent addressed to the build type's "support" value, falling back to
            // AppGlobal.Support_Email_HK, and shows it through a chooser with an empty title.
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("text/plain");
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{AppBuildInType.SharedBuildType().getStringValue("support", AppGlobal.Support_Email_HK)});
            PaymentRecordListActivity.this.startActivity(Intent.createChooser(email, ""));
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == RequestCode_CancelRecurring) {
                // Keeps the current values when the reply lacks the extras: getBooleanExtra falls
                // back to hasRecurring, and the date is replaced only when its extra exists.
                hasRecurring = data.getBooleanExtra("hasRecurring", hasRecurring);
                cancelRecurringDate = data.hasExtra("cancelRecurringDate") ? data.getStringExtra("cancelRecurringDate") : cancelRecurringDate;
            }
        }
    }
}
