/*
 * Shows the subscription plans returned by PaymentRequest in a RecyclerView, above a swipeable
 * pager of five feature pages whose first page depends on the "comeFrom" extra. Tapping a plan
 * either starts the single configured payment method directly or opens PaymentMethodActivity to
 * let the user pick one; the choice comes back through onActivityResult into startPayment. The
 * "googleplay" path buys or restores through ETIabHelper, and didETIabHelperResult turns each
 * status code into an alert on the main thread with close, retry, mail-support or settings
 * buttons. The "paydollar" path asks PayDollarRequest for a pre-checkout and opens
 * PayDollarActivity with a URL built from the reply and the plan stored in selectedPlan. A
 * full-screen progress overlay is shown at each payment or restore step, and hidden when a result
 * or error arrives or an alert button is pressed.
 */
package com.telroren.app.content.activity.payment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.content.ViewModule.PaymentFeature;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.payment.PaymentFeature.PaymentFeatureAdapter;
import com.telroren.app.content.customView.WrapContentHeightViewPager;
import com.telroren.app.content.global.AppBuildInType;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.AnimationHelper;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.module.PayDollar;
import com.telroren.app.content.module.Payment;
import com.telroren.app.content.payment.PayDollarActivity;
import com.telroren.app.content.payment.google.iab.ETIabHelper;
import com.telroren.app.framework.Global.DeviceInfo;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.alertview.weDateAlertView;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.authorization.TokenHelper;
import com.telroren.app.framework.permission.FloatWindowManager;
import com.telroren.app.request.DataLoader;
import com.telroren.app.request.PayDollarRequest;
import com.telroren.app.request.PaymentRequest;

import java.util.ArrayList;
import java.util.Map;

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator;

/**
 * Acts as the delegate for plan-list, pre-checkout and billing-helper callbacks. Each request
 * object gets this activity as its delegate in onCreate.
 */
public class PaymentPlanActivity_BK extends AppCompatActivity implements PaymentRequest.GetListDelegate, PayDollarRequest.Delegate ,ETIabHelper.ETIabHelperDelegate {
    private RecyclerView recyclerView;
    /**
     * Plan rows shown by the adapter. This same list object is handed to PaymentPlanAdapter, and
     * it is cleared and refilled in place rather than replaced. Positions from adapter clicks are
     * used directly as indexes into it.
     */
    private ArrayList<Payment> mDataset = new ArrayList<>();
    private PaymentPlanAdapter mPaymentAdapter;
    private WrapContentHeightViewPager viewPager;
    private ScrollingPagerIndicator indicator;
    private Button btnClose;
    private PaymentRequest mPaymentRequest;
    private ProgressBar progressBar;
    private Handler handler;
    private Runnable runnable;

    public static int sAnimationInterval = 333;//*3=1000

    private TextView tvRestore;
    private ETIabHelper mETIABHelper;
    private LinearLayout _viewProgress;
    private PayDollarRequest mPayDollarRequest;
    /**
     * PayDollar-related strings and flag; only hasPaydollar is read here, and it is passed to the
     * adapter.
     */
    private String amtArray = "";
    private String avgMthAmtArray = "";
    private String vipValidPeriodArray = "";
    private String promoMsgArray = "";
    private boolean hasPaydollar = false;

    private ArrayList<PaymentFeature> paymentFeatures;
    private PaymentFeatureAdapter paymentFeatureAdapter;
    private Menu menu;
    private LinearLayout popup_bg, btnClose_layout;
    /**
     * Filled from the launch extras by getIntentExtra before any view is built.
     */
    private boolean isPopup = false;
    private String flag_enter, desc;
    private int popupMargin = 10;
    private boolean mIsAnimating = false;
    private boolean mShowSelectMethodPopup = false;
    private String mAvailablePaymentMethod;
    private String mPopupTitle;
    private String mPopupMessage;
    private String mDiscountImage;
    /**
     * Remember the last billing action so the retry button in the result alert can repeat it. A
     * restore tap sets mHelperRestore, and a Google Play purchase sets mHelperPurchase and the SKU
     * that was bought.
     */
    private boolean mHelperPurchase = false;
    private boolean mHelperRestore = false;
    private String mHelperSKU = "";
    /**
     * Backdrop taps close the screen only when both this flag and mCanAction are true.
     */
    private boolean mCanBackgroundBack = false;
    /**
     * Becomes true mDelayActionTime ms after onStart, so plan taps and backdrop taps right after
     * the screen appears are ignored.
     */
    private boolean mCanAction = false;
    private int mDelayActionTime = 500;
    /**
     * Request code for PaymentMethodActivity. onActivityResult sends any other request code on to
     * the billing helper.
     */
    private final static int resultCode_paymentMethod = 1001;
    /**
     * Shared one-second debounce for both the restore link and plan taps, so a restore tap also
     * blocks a plan tap made within the next second.
     */
    private long mLastClickTime = 0;
    /**
     * Public copies of the badge positions from the first plan-list result; later results do not
     * update them.
     */
    public int bestPricePlanNum = 0;
    public int popularPlanNum = 0;
    public int groupNum = 1;
    public String currency ="";
    public boolean mIsTvMonthOK = false;
    public boolean mIsTvMainOK = false;

    @Override
    protected void onStart() {
        super.onStart();
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mCanAction = true;
            }
        },mDelayActionTime);


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate, so isPopup, flag_enter and desc are already set when
        // initView switches on flag_enter.
        getIntentExtra();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_plan_bk);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


        // Must run before initView, which uses every view looked up here, tvPaymentTerms included.
        findViewById();

        initView();

        // The plan list arrives later through didPaymentRequest_GetPlanListFinished. That method
        // creates the adapter, so the list has no rows and no plan can be tapped until then.
        mPaymentRequest = new PaymentRequest(this);
        mPaymentRequest.mGetListDelegate = this;
        mPaymentRequest.getPlanList(DeviceInfo.getVersionName(this), "com.signo.app");

        mPayDollarRequest = new PayDollarRequest(this);
        mPayDollarRequest.mDelegate = this;

        // The helper reports purchases, restores and token problems back through
        // didETIabHelperResult and didETIabHelperTokenError.
        mETIABHelper = new ETIabHelper(this);
        mETIABHelper.initHelper();
        mETIABHelper.mDelegate = this;


    }

    // get data from activity
    private void getIntentExtra() {
        // Bundle.getString with a default returns "" for a missing or null value, and the else
        // branch also uses "". So flag_enter is never null, which the string switch in initView
        // needs, because switching on null throws.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isPopup = bundle.getBoolean("isPopup", false);
            flag_enter = bundle.getString("comeFrom", "");
            desc = bundle.getString("desc", "");
        } else {
            isPopup = false;
            flag_enter = "";
            desc = "";
        }
    }

    private void findViewById(){
        popup_bg = (LinearLayout)findViewById(R.id.popup_bg);
        recyclerView = (RecyclerView)findViewById(R.id.payment_plan_recycler_view);
        viewPager = (WrapContentHeightViewPager) findViewById(R.id.viewPager);
        indicator = (ScrollingPagerIndicator) findViewById(R.id.indicator);
        tvRestore = (TextView) findViewById(R.id.tvRestore);
        btnClose = (Button) findViewById(R.id.btnClose);
        _viewProgress = (LinearLayout) findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) findViewById(R.id.planProgressBar);
        tvPaymentTerms = (TextView) findViewById(R.id.tvPaymentTerms);
    }

    private void initView(){
        recyclerView.setLayoutManager(new LinearLayoutManager(this));


        tvRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: a tap at 5000 ms of elapsed time followed by one at 5600 ms drops the
                // second tap; a tap at 6100 ms is accepted.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // only when the helper is idle
                if (mETIABHelper.mHelperStatus == 0){
                    mHelperPurchase = false;
                    mHelperRestore = true;
                    // The overlay stays up until the helper's result alert is dismissed or the
                    // helper reports a result.
                    _viewProgress.setVisibility(View.VISIBLE);
                    mETIABHelper.doRestore(AppGlobal.mSkuList);
                }

            }
        });


        paymentFeatures = new ArrayList<>();
        paymentFeatures.add(new PaymentFeature(R.drawable.payment_feature_chat,getResources().getString(R.string.payment_feature_1_title),getResources().getString(R.string.payment_feature_1_desc)));
        paymentFeatures.add(new PaymentFeature(R.drawable.payment_feature_browse_record,getResources().getString(R.string.payment_feature_2_title),getResources().getString(R.string.payment_feature_2_desc)));
        paymentFeatures.add(new PaymentFeature(R.drawable.payment_feature_blog,getResources().getString(R.string.payment_feature_3_title),getResources().getString(R.string.payment_feature_3_desc)));
        paymentFeatures.add(new PaymentFeature(R.drawable.payment_feature_photo,getResources().getString(R.string.payment_feature_4_title),getResources().getString(R.string.payment_feature_4_desc)));
        paymentFeatures.add(new PaymentFeature(R.drawable.payment_feature_match,getResources().getString(R.string.payment_feature_5_title),getResources().getString(R.string.payment_feature_5_desc)));

        // Only these five entry points reorder the pager. Any other value, including "", keeps the
        // default order with the chat page first.
        switch (flag_enter){
            case "chatText":
                movePagerFeatureToFirst(R.drawable.payment_feature_chat);
                break;
            case "chatPhoto":
                movePagerFeatureToFirst(R.drawable.payment_feature_photo);
                break;
            case "browse":
                movePagerFeatureToFirst(R.drawable.payment_feature_browse_record);
                break;
            case "addBlog":
                movePagerFeatureToFirst(R.drawable.payment_feature_blog);
                break;
            case "yesNo":
                movePagerFeatureToFirst(R.drawable.payment_feature_match);
                break;
        }


        paymentFeatureAdapter = new PaymentFeatureAdapter(getSupportFragmentManager(),paymentFeatures);
        viewPager.setAdapter(paymentFeatureAdapter);
        // There are five feature pages, so a limit of 6 keeps all of them alive and none are
        // rebuilt while swiping.
        viewPager.setOffscreenPageLimit(6);
        indicator.attachToPager(viewPager);
        String str = getString(R.string.app_name);
        // The payment terms text is the payment_reminder string formatted with the app name.
        tvPaymentTerms.setText(getString(R.string.payment_reminder,str));

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishAct();
            }
        });

        popup_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCanAction && mCanBackgroundBack){
                    finishAct();
                }
            }
        });

        // The overlay starts hidden; payment steps show it and result handlers hide it.
        _viewProgress.setVisibility(View.GONE);
        // swallow clicks while the progress overlay is shown
        _viewProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    /**
     * Moves the first page whose image matches resId to the front, keeping the other pages in
     * order. Example: for "browse", [chat, browse, blog, photo, match] becomes [browse, chat,
     * blog, photo, match]. The loop breaks right after remove, because continuing a for-each over
     * a list just changed would throw ConcurrentModificationException. If no page matches, the
     * list is left unchanged.
     */
    private void movePagerFeatureToFirst(int resId){
        PaymentFeature target = null;
        for(PaymentFeature idx : paymentFeatures){
            if(idx.getImageResId() == resId){
                target = idx;
                paymentFeatures.remove(idx);
                break;
            }
        }
        if(target != null){
            paymentFeatures.add(0,target);
        }
    }

    /**
     * Entry point for a plan tap, called after the adapter marks the plan as selected. The plan
     * therefore shows as selected even when the delay gate or the debounce then drops the tap.
     * mAvailablePaymentMethod is set by the plan-list callback, which also creates the adapter
     * that produces these taps.
     */
    private void onPlanClicked(int position) {

        if (!mCanAction)
            return;

        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000)
            return;

        mLastClickTime = SystemClock.elapsedRealtime();

        // Example: "googleplay" splits into one entry and pays directly, while
        // "googleplay,paydollar" gives two entries and opens the chooser. An empty string also
        // yields one entry, "", which startPayment treats as an unknown method.
        String[] payertypes = mAvailablePaymentMethod.split(",");

        if (payertypes.length == 1) {

            _viewProgress.setVisibility(View.VISIBLE);

            //Enter alone paymentOption
            startPayment(mAvailablePaymentMethod, position);

        } else {
            _viewProgress.setVisibility(View.VISIBLE);

            //Go Multiple PaymentOption
            Intent myIntent = new Intent(PaymentPlanActivity_BK.this, PaymentMethodActivity.class);
            // Sends the chosen plan's discount and extra periods for each method, plus its
            // position, which PaymentMethodActivity returns so onActivityResult can pass it back
            // to startPayment.
            myIntent.putExtra("comeFrom", "browse");
            myIntent.putExtra("paymentMethod", mAvailablePaymentMethod);
            myIntent.putExtra("paymentMethodDiscount", mDataset.get(position).mDiscountRate);
            myIntent.putExtra("creditCardExtraPeriod", mDataset.get(position).mExtraPeriod);
            myIntent.putExtra("googlePlayExtraPeriod", mDataset.get(position).mGooglePlayExtraPeriod);
            myIntent.putExtra("position", position);
            myIntent.putExtra("tipsTitle", mPopupTitle);
            myIntent.putExtra("tipsContent", mPopupMessage);
            myIntent.putExtra("tipsIconUrl", mDiscountImage);

            startActivityForResult(myIntent, resultCode_paymentMethod);
            // The overlay stays visible while the chooser is open, and onActivityResult hides it
            // if the user backs out.
            AnimationHelper.intentDialogAnimation(this);

        }
    }

    /**
     * Starts payment for the plan at position with the given method name, matched
     * case-insensitively. Any name other than "googleplay" or "paydollar" hides the overlay and
     * does nothing else.
     */
    public void startPayment(String paymentMethod, int position) {

        //**********GooglePlayPayment************//
        if (paymentMethod.equalsIgnoreCase("googleplay")){

            // Without a selected token, no purchase is attempted; the user is sent to log in again
            // instead.
            if (TokenHelper.Selected_TokenInfo != null) {

                // A purchase starts only when the helper reports status 0. Otherwise no billing
                // call is made from here.
                if (mETIABHelper.mHelperStatus == 0){
                    mHelperPurchase = true;
                    mHelperRestore = false;
                    mHelperSKU = mDataset.get(position).mProductID;
                    mETIABHelper.doPurchase(this, mDataset.get(position).mProductID);
                }
            }else {
                GeneralHelper.isForceReLogin(this,null,true);
            }



            //**********PayDollarPayment************//
        }else if (paymentMethod.equalsIgnoreCase("paydollar")) {
            // Saved for the pre-checkout callbacks, which read the plan's period and product ID
            // from mDataset at this index.
            selectedPlan=position;

            // The index sent is counted from the end of the list. Example: with 4 plans, position
            // 0 sends "3" and position 3 sends "0".
            mPayDollarRequest.doPreCheckout(String.valueOf(mDataset.size()-1-position));

        }else{
            _viewProgress.setVisibility(View.GONE);
        }

    }


    @Override
    public void onResume() {
        super.onResume();

        AppPixel.setScreenName(this, "PaymentPlanActivity_BK");

        // Redraws the rows in case the selection changed while another screen was on top.
        if (mPaymentAdapter != null){
            mPaymentAdapter.notifyDataSetChanged();
        }

        // A negative status from the helper causes a fresh initHelper call each time the screen
        // resumes.
        if (mETIABHelper != null && mETIABHelper.mHelperStatus < 0){
            mETIABHelper.initHelper();
        }


    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity; finishAct then adds the slide-down
        // exit animation.
        super.onBackPressed();
        finishAct();
    }

    private void finishAct(){
        finish();
        AnimationHelper.finishExitSlideDown(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK from the chooser carries the method name and plan position. Any other result
        // closes the overlay, because no payment will start.
        if (requestCode == resultCode_paymentMethod) {
            if (resultCode == RESULT_OK) {
                // Expects the chooser to return a non-null "method" extra; surrounding spaces are
                // trimmed before it is matched.
                String payMethod = data.getExtras().getString("method").trim();

                startPayment(payMethod, data.getExtras().getInt("position"));

            } else {
                _viewProgress.setVisibility(View.GONE);
            }
        }else {
            if (mETIABHelper != null) {

                // The posted runnable runs only after this method returns, so the overlay is shown
                // after handleActivityResult has already been given the result.
                final Handler updateHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {

                    @Override
                    public void run() {
                        _viewProgress.setVisibility(View.VISIBLE);
                    }

                };
                updateHandler.post(myRunnable);

                mETIABHelper.handleActivityResult(requestCode, resultCode, data);
            }
        }

    }

    /**
     * Index into mDataset of the plan sent to pre-checkout; it is 0 until the "paydollar" path
     * sets it.
     */
    private int selectedPlan;

    //Interface of GetPlanListFinished
    @Override
    public void didPaymentRequest_GetPlanListFinished(ArrayList<Payment> planList,int defaultPlan,int iBestPricePlanNum,int iPopularPlanNum, String availablePaymentMethod, boolean isShowRestore, boolean canUseBrowseRecord, String currency, int groupNum, String popupTitle, String popupMessage, String discountImage,boolean showSelectMethodPopup) {

        // A "customDefaultPlan" launch extra overrides the plan index chosen by the server.
        defaultPlan = getIntent().getIntExtra("customDefaultPlan",defaultPlan);

        this.groupNum = groupNum;
        // The field is always set to "$". The adapter below gets the currency argument instead,
        // because that parameter shadows the field inside this method.
        this.currency = "$";

        mAvailablePaymentMethod = availablePaymentMethod;
        mPopupMessage = popupMessage;
        mPopupTitle = popupTitle;
        mDiscountImage = discountImage;
        mShowSelectMethodPopup = showSelectMethodPopup;

        //Show/hide the "Restore" button
        tvRestore.setVisibility(isShowRestore ? View.VISIBLE:View.GONE);

        // Refilled in place so the list object the adapter already holds shows the new plans.
        mDataset.clear();
        mDataset.addAll(planList);
        // mark the default plan as selected
        if (defaultPlan >= 0 && defaultPlan < mDataset.size()){
            mDataset.get(defaultPlan).setSelected(true);
        }

        // hasPaydollar is always reset to false and the canUseBrowseRecord argument is never used,
        // so the adapter is always told there is no PayDollar plan.
        hasPaydollar = false;

        // The adapter and its click delegate are created only on the first list result; later
        // results only refresh data, so iBestPricePlanNum, iPopularPlanNum and discountImage from later calls are not
        // applied.
        if (mPaymentAdapter == null){

            mPaymentAdapter = new PaymentPlanAdapter(this,mDataset);
            mPaymentAdapter.currency = currency;
            mPaymentAdapter.bestPricePlanNum = iBestPricePlanNum;
            mPaymentAdapter.popularPlanNum = iPopularPlanNum;
            bestPricePlanNum = iBestPricePlanNum;
            popularPlanNum = iPopularPlanNum;
            mPaymentAdapter.hasPaydollar = hasPaydollar;
            mPaymentAdapter.discountImage = discountImage;
            mPaymentAdapter.setDelegateListener(new PaymentPlanAdapter.Delegate() {
                @Override
                public void onItemClick(View v, int position, PaymentPlanAdapter.ViewHolder h) {

                    // Updates the selection highlight first, then runs the payment flow, which may
                    // still drop the tap.
                    mPaymentAdapter.selectPlan(position);

                    onPlanClicked(position);


                }
            });
            recyclerView.setAdapter(mPaymentAdapter);
        }
        else {
            mPaymentAdapter.hasPaydollar = hasPaydollar;
            mPaymentAdapter.notifyDataSetChanged();
        }

        // The spinner is replaced by the list once any plan-list result has arrived.
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void didPaymentRequest_GetListFinished(ArrayList<Payment> arrayPayments, boolean hasRecurring, boolean hasiTunesRecurring, String cancelledRecurringDate) {

    }

    @Override
    public void didPaymentRequest_Error(PaymentRequest request, int resultCode, String resultMsg, ETConnection.ConnectionErrorType connType, int failTag) {

        // Hidden first so the overlay never stays on screen under the alert or a re-login.
        _viewProgress.setVisibility(View.GONE);

        //General class to handle the error
        if (GeneralHelper.isForceReLogin(this, connType, failTag)){
            return;
        }

        // The error alert's only button closes this screen, because no plans can be shown.
        AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, resultMsg, connType, this, request, resultCode, failTag), new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finishAct();

            }
        });

    }

    @Override
    public void didPaymentRequest_CancelRecurringFinished(String paymentUID) {

    }

    @Override
    public void didETIabHelperResult(int statusCode, String resultMsg, String additionMsg, String skuProductId, boolean isShowServerReturnMsg) {

        // Parameters are copied into final locals so the runnable and the button listeners below
        // can capture them.
        final int status = statusCode;
        final String message = resultMsg;
        final String redirect = additionMsg;
        final String productJson = skuProductId;
        final boolean isShowServerErrorMsg = isShowServerReturnMsg;

        final Handler updateHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {

            @Override
            public void run() {

                // Keeps the overlay up behind the alert, so nothing else can be tapped until an
                // alert button hides it or navigates away.
                _viewProgress.setVisibility(View.VISIBLE);

                String msg = "";
                String conFirmString = getResources().getString(R.string.general_confirm);
                String cancelString = null;
                // Starts true and is cleared by every branch except 0 and 5. So only a finished
                // purchase or restore makes the confirm button clear local data and return to
                // MainContentActivity.
                boolean isNeedForceLogin = true;

                switch (status){

                    case 23:
                        isNeedForceLogin = false;
                        conFirmString = getResources().getString(R.string.general_close);

                        // The server's message is used only when it is non-empty and the helper
                        // asked for it to be shown. Otherwise a generic verification error with a
                        // contact-support button is shown.
                        if (GeneralHelper.isValidString(message) && isShowServerErrorMsg){

                            msg = message;

                        } else {

                            msg = getResources().getString(R.string.payment_status_VerifyFailure) + "\n(Error: 1014)";
                            cancelString = getResources().getString(R.string.payment_status_PurchaseFailure_Contact);

                        }

                        break;

                    case 1:
                        isNeedForceLogin = false;
                        msg = getResources().getString(R.string.payment_status_HelperIsNull) + "\n(Error: 1001)";

                        conFirmString = getResources().getString(R.string.general_close);
                        cancelString = getResources().getString(R.string.general_retry);

                        break;

                    case 0: // purchase finished

                        AppPixel.LogGooglePlayPurchase(PaymentPlanActivity_BK.this);
                        AppPixel.LogProductByPeriod_GooglePay(PaymentPlanActivity_BK.this, mHelperSKU);

                        msg = getResources().getString(R.string.payment_status_PurchaseSuccess);

                        // Example: for "a=1&InternalRefNum=XY9", the lowercase search finds the
                        // key at index 4, and substring(4+15) takes "XY9" from the original
                        // string. Fifteen is the length of "internalrefnum=", and any text after
                        // the value, including later parameters, is kept.
                        if (redirect != null && !redirect.trim().isEmpty() && redirect.toLowerCase().indexOf("internalrefnum=") > -1){

                            msg+= "\n\n" + getResources().getString(R.string.payment_internal_ref_num) + redirect.substring(redirect.toLowerCase().indexOf("internalrefnum=")+15);

                        }
                        break;

                    case 5: // restore finished

                        msg = getResources().getString(R.string.payment_status_RestoreSuccess);

                        if (redirect != null && !redirect.trim().isEmpty() && redirect.toLowerCase().indexOf("internalrefnum=") > -1){

                            msg+= "\n\n" + getResources().getString(R.string.payment_internal_ref_num) + redirect.substring(redirect.toLowerCase().indexOf("internalrefnum=")+15);

                        }
                        break;

                    // Has no break, so it falls into case 6. There msg is no longer empty, so the
                    // 1007 text is kept and the close and retry labels are added.
                    case 3:
                        isNeedForceLogin = false;

                        msg = getResources().getString(R.string.payment_status_LoadInventoryFailure) + "\n(Error: 1007)";
                    case 6:
                        isNeedForceLogin = false;

                        if (msg.isEmpty()){
                            msg = getResources().getString(R.string.payment_status_LoadInventoryFailure) + "\n(Error: 1008)";
                        }

                        conFirmString = getResources().getString(R.string.general_close);
                        cancelString = getResources().getString(R.string.general_retry);
                        break;

                    case 2:
                        isNeedForceLogin = false;

                        msg = getResources().getString(R.string.payment_status_PurchaseFailure, getString(R.string.app_name)) + "\n(Error: 1006)";
                        cancelString = getResources().getString(R.string.payment_status_PurchaseFailure_Contact);
                        conFirmString = getResources().getString(R.string.general_close);
                        break;

                    case 9:
                        isNeedForceLogin = false;
                        msg = getResources().getString(R.string.payment_status_HelperPurchasing) + "\n(Error: 1002)";
                        break;

                    case 10:
                        isNeedForceLogin = false;
                        msg = getResources().getString(R.string.payment_status_HelperRestoring) + "\n(Error: 1003)";
                        break;

                    case 11:
                        isNeedForceLogin = false;
                        msg = getResources().getString(R.string.payment_status_HelperVerifing) + "\n(Error: 1004)";
                        break;

                    case 4:
                        isNeedForceLogin = false;
                        msg = getResources().getString(R.string.payment_status_PurchaseIsPurchased);
                        break;

                    case 18:
                        isNeedForceLogin = false;
                        msg = getResources().getString(R.string.payment_status_UserCancelled)+"\n(Error: 1005)";
                        break;

                    case 19:
                        isNeedForceLogin = false;

                        msg = getResources().getString(R.string.payment_status_GoogleNeedLogin) + "\n(Error: 1009)";
                        break;

                    case 21:
                        isNeedForceLogin = false;
                        msg = getResources().getString(R.string.payment_status_GoogleReturnNullData, getString(R.string.app_name)) + "\n(Error: 1010)";

                        cancelString = getResources().getString(R.string.payment_goto_setting);
                        conFirmString = getResources().getString(R.string.general_close);
                        break;

                    case 22:
                        isNeedForceLogin = false;

                        msg = getResources().getString(R.string.NoNetwork_Error) + "\n(Error: 1013)";
                        cancelString = getResources().getString(R.string.general_retry);
                        conFirmString = getResources().getString(R.string.general_close);

                        break;

                    case 7:
                        isNeedForceLogin = false;

                        msg = getResources().getString(R.string.payment_status_RestoreNoPurchasedItem);
                        break;

                    case 8:
                        isNeedForceLogin = false;

                        msg = getResources().getString(R.string.payment_status_RestorePurchaseUsed);
                        break;

                    case 14:
                        isNeedForceLogin = false;

                        msg = getResources().getString(R.string.payment_status_HelperCheckouting) + "\n(Error: 1011)";
                        conFirmString = getResources().getString(R.string.general_close);

                        break;

                    case 15:
                        isNeedForceLogin = false;

                        msg = getResources().getString(R.string.payment_status_HelperCheckoutFailure, getString(R.string.app_name)) + "\n(Error: 1012)";
                        cancelString = getResources().getString(R.string.general_retry);
                        conFirmString = getResources().getString(R.string.general_close);
                        break;

                    case 20:
                        isNeedForceLogin = false;
                        // Shows the status number itself, so the alert reads "20".
                        msg = status + "";
                        break;

                    default:
                        isNeedForceLogin = false;
                        // Any status not listed above shows this fixed text with only the confirm
                        // button.
                        msg = "Default?";
                        break;

                }

                final boolean isForceLogin = isNeedForceLogin;

                // Every alert has the confirm button; a second button is added only when
                // cancelString was set above.
                weDateAlertView alert = new weDateAlertView(PaymentPlanActivity_BK.this);
                alert.setTitle(R.string.payment_purchase_information);
                alert.addMessage(msg);
                alert.addButton(conFirmString, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // For success statuses, local data is cleared and MainContentActivity is
                        // brought to the top with clear-top and single-top flags. The
                        // "finishedPayment" extra tells that screen a payment just finished.
                        if (isForceLogin){

                            DataLoader.SharedLoader(PaymentPlanActivity_BK.this).clearAllData();

                            Intent intent = new Intent(PaymentPlanActivity_BK.this,MainContentActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP| Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("finishedPayment","true");
                            startActivity(intent);

                        }else {

                            _viewProgress.setVisibility(View.GONE);

                        }


                    }
                });

                // cancelString is set only for statuses 1, 2, 3, 6, 15, 21, 22, and for 23 when
                // the server message is not shown.
                if (cancelString != null){

                    alert.addButton(cancelString, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            _viewProgress.setVisibility(View.GONE);

                            // The action depends on the same status that chose the button label.
                            // Statuses not listed here only hide the overlay.
                            switch (status){
                                // contact support by mail
                                case 2:
                                case 15:
                                case 23:

                                    String productJsonStr = "";
                                    if (GeneralHelper.isValidString(productJson)){

                                        productJsonStr = "\n" + productJson;
                                    }

                                    String originalMsg = "***"+getResources().getString(R.string.payment_wrong_information)+"***\n";
                                    originalMsg += "Reference Message:" + message + productJsonStr + "\n";
                                    originalMsg += "***"+getResources().getString(R.string.payment_dun_del_above_information)+"***";


                                    Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                                    // The support address comes from the build-type settings, with
                                    // AppGlobal.Support_Email_HK as the fallback. The subject
                                    // carries the logged-in user's key, and the body carries the
                                    // raw server message plus the product data when present.
                                    sendIntent.setData(Uri.parse("mailto:" + AppBuildInType.SharedBuildType().getStringValue("support", AppGlobal.Support_Email_HK)));
                                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.payment_buy_vip_fail) + " (Reference Key: "+ AppGlobal.LoginUserPkey+")");

                                    sendIntent.putExtra(Intent.EXTRA_TEXT, originalMsg);
                                    startActivity(sendIntent);


                                    break;

                                // open the settings
                                case 21:

                                    _viewProgress.setVisibility(View.GONE);

                                    // Opens the system settings page through FloatWindowManager.
                                    FloatWindowManager.getInstance().gotToSetting(PaymentPlanActivity_BK.this);

                                    break;

                                // retry the last purchase or restore
                                case 1:
                                case 3:
                                case 6:
                                case 14:

                                    // A retry happens only when the helper is idle. It repeats a
                                    // purchase of mHelperSKU or a restore of AppGlobal.mSkuList,
                                    // whichever was started last. If neither flag is set, nothing
                                    // is retried.
                                    if (mETIABHelper.mHelperStatus == 0){

                                        if (mHelperPurchase){
                                            _viewProgress.setVisibility(View.VISIBLE);
                                            mETIABHelper.doPurchase(PaymentPlanActivity_BK.this, mHelperSKU);

                                        }else if (mHelperRestore){
                                            _viewProgress.setVisibility(View.VISIBLE);
                                            mETIABHelper.doRestore(AppGlobal.mSkuList);

                                        }
                                    }


                                    break;

                                default:
                                    break;

                            }

                        }
                    });
                }

                // Not cancelable, so the alert can only be closed through its buttons, each of
                // which decides what happens to the overlay.
                alert.setCancelable(false);
                alert.show(PaymentPlanActivity_BK.this);

            }

        };

        updateHandler.post(myRunnable);




    }

    @Override
    public void didETIabHelperTokenError(boolean force) {

        GeneralHelper.isForceReLogin(this,null,true);

    }

    @Override
    public void didPayDollarRequest_PreCheckoutFinished(Map<String, String> values) {

        // Builds the hosted payment-page URL from build-type settings, each defaulting to "", and
        // from the pre-checkout reply map. A key missing from the map is appended as the text
        // "null". Values are concatenated as they are, without URL encoding.
        String redirectPaydollarURL =
                AppBuildInType.SharedBuildType().getStringValue("payDollarSubmitURL","")    //URL format
                        + "?orderRef=" + values.get("orderRef") //Order number
                        + "&templateId=" + AppBuildInType.SharedBuildType().getStringValue("templateId","") //tempID
                        + "&amount=" + values.get("amount") //Payment price (Dollar)
                        + "&currCode=" + values.get("currCode") //Payment CurrencyCode
                        + "&lang=" + AppBuildInType.SharedBuildType().getStringValue("lang","") //Display language of PayDollar page
                        + "&cancelUrl=" + AppBuildInType.SharedBuildType().getStringValue("cancelUrl","") //cancelURL
                        + "&failUrl=" + AppBuildInType.SharedBuildType().getStringValue("failUrl","") //failURL
                        + "&successUrl=" + AppBuildInType.SharedBuildType().getStringValue("successUrl","") //successURL
                        + "&merchantId=" + values.get("merchantId") //Merchant ID
                        + "&payType=" + AppBuildInType.SharedBuildType().getStringValue("payType","") //Fixed field
                        + "&payMethod=" + AppBuildInType.SharedBuildType().getStringValue("payMethod","") //Fixed field
                        + "&appId="+ AppBuildInType.SharedBuildType().getStringValue("appId","") //App id
                        + "&schType=" + values.get("schType") //Schedule type

                        + "&nSch=" + mDataset.get(selectedPlan).mPeriod  //limited to plan period

                        + "&sMonth=" + values.get("sMonth") // payment month
                        + "&sDay=" + values.get("sDay") //payment day
                        + "&sYear=" + values.get("sYear") //payment year
                        + "&eMonth=&eDay=&eYear=&name=&email="  //empty
                        + "&schStatus=" + AppBuildInType.SharedBuildType().getStringValue("schStatus","") //Fixed field
                        + "&SchPayAmt="+ values.get("schPayAmt");//Payment price by Amount

        // Logs the full redirect URL at error level under the "PayTest:" tag.
        Log.e("PayTest:", "redirectPaydollarURL:"+redirectPaydollarURL);
        Intent myIntent = new Intent(PaymentPlanActivity_BK.this, PayDollarActivity.class);
        myIntent.putExtra("redirectURL",redirectPaydollarURL);
        // The product ID comes from the plan saved in selectedPlan by startPayment, not from the
        // pre-checkout reply.
        myIntent.putExtra("productID",mDataset.get(selectedPlan).mProductID);
        startActivity(myIntent);

        // Hidden after the payment page is launched, so a return to this screen does not find the
        // overlay still up.
        _viewProgress.setVisibility(View.GONE);

    }

    @Override
    public void didPayDollarRequest_PreCheckoutFinished(PayDollar payDollar) {

        String redirectPaydollarURL =
                AppBuildInType.SharedBuildType().getStringValue("payDollarSubmitURL","")    //URL format
                        + "?orderRef=" + payDollar.mOrderRef //Order number
                        + "&templateId=" + AppBuildInType.SharedBuildType().getStringValue("templateId","") //tempID
                        + "&amount=" + payDollar.mAmount //Payment price (Dollar)
                        + "&currCode=" + payDollar.mCurrCode //Payment CurrencyCode
                        + "&lang=" + AppBuildInType.SharedBuildType().getStringValue("lang","") //Display language of PayDollar page
                        + "&cancelUrl=" + AppBuildInType.SharedBuildType().getStringValue("cancelUrl","") //cancelURL
                        + "&failUrl=" + AppBuildInType.SharedBuildType().getStringValue("failUrl","") //failURL
                        + "&successUrl=" + AppBuildInType.SharedBuildType().getStringValue("successUrl","") //successURL
                        + "&merchantId=" + payDollar.mMerchantId //Merchant ID
                        + "&payType=" + AppBuildInType.SharedBuildType().getStringValue("payType","") //Fixed field
                        + "&payMethod=" + AppBuildInType.SharedBuildType().getStringValue("payMethod","") //Fixed field
                        + "&appId="+ AppBuildInType.SharedBuildType().getStringValue("appId","") //App id
                        + "&schType=" + payDollar.mSchType //Schedule type

                        + "&nSch=" + mDataset.get(selectedPlan).mPeriod  //limited to plan period

                        + "&sMonth=" + payDollar.mSMonth // payment month
                        + "&sDay=" + payDollar.mSDay //payment day
                        + "&sYear=" + payDollar.mSYear //payment year
                        + "&eMonth=&eDay=&eYear=&name=&email="  //empty
                        + "&schStatus=" + AppBuildInType.SharedBuildType().getStringValue("schStatus","") //Fixed field
                        + "&SchPayAmt="+ payDollar.mSchPayAmt; //Payment price by Amount

        Log.e("PayTest:", "redirectPaydollarURL:"+redirectPaydollarURL);
        Intent myIntent = new Intent(PaymentPlanActivity_BK.this, PayDollarActivity.class);
        myIntent.putExtra("redirectURL",redirectPaydollarURL);
        myIntent.putExtra("productID",mDataset.get(selectedPlan).mProductID);
        startActivity(myIntent);

        _viewProgress.setVisibility(View.GONE);

    }

    @Override
    public void didPayDollarRequest_Error(PayDollarRequest r,int resultCode, String resultMsg, ETConnection.ConnectionErrorType connType, int failTag) {

        _viewProgress.setVisibility(View.GONE);

        //General class to handle the error
        if (GeneralHelper.isForceReLogin(this, connType, failTag)){
            return;
        }

        AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, resultMsg, connType, this, r, resultCode, failTag), null);

    }

    /**
     * Payment terms text, looked up in findViewById and filled in initView.
     */
    private TextView tvPaymentTerms;
}
