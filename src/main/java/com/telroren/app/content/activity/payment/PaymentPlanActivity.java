/*
 * Shows the paid plans as a two-column grid with the payment methods listed below it, and starts a
 * purchase through either the in-app billing helper or a PayDollar hosted checkout. onCreate
 * requests the plan list, and didPaymentRequest_GetPlanListFinished fills mDataset, builds both
 * adapters and reveals the dialog. A plan tap updates selectedPlan and the method labels, then
 * scrolls to the method list. A method tap calls startPayment. Billing results come back through
 * didETIabHelperResult, and PayDollar pre-checkouts through
 * didPayDollarRequest_PreCheckoutFinished. Plan indices from the server count from the end of the
 * list, so every conversion subtracts them from size minus one.
 */
package com.telroren.app.content.activity.payment;

import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telroren.app.R;
import com.telroren.app.content.ViewModule.PaymentFeature;
import com.telroren.app.content.ViewModule.PaymentMethod;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.payment.PaymentFeature.PaymentFeatureAdapter;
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
import java.util.Iterator;
import java.util.Map;

/**
 * Serves as delegate for the plan request, the PayDollar request and the billing helper. Every
 * callback reads or writes the shared selectedPlan, mDataset and the _viewProgress overlay, so
 * each callback must leave the overlay hidden or shown on purpose.
 */
public class PaymentPlanActivity extends AppCompatActivity implements PaymentRequest.GetListDelegate,
        PayDollarRequest.Delegate, ETIabHelper.ETIabHelperDelegate {

    /**
     * Request code checked in onActivityResult. A RESULT_OK reply under this code is read as
     * carrying a "method" string extra and a "position" int extra.
     */
    private static final int resultCode_paymentMethod = 1001;
    public static int sAnimationInterval = 333;

    /**
     * Plans in display order, which is the reverse of the server's numbering. The grid adapter is
     * built on this same list object, so it is cleared and refilled in place rather than replaced.
     */
    private ArrayList<Payment> mDataset = new ArrayList<>();
    private String amtArray = "";
    private String avgMthAmtArray = "";
    private String vipValidPeriodArray = "";
    private String promoMsgArray = "";
    /**
     * Holds the display-order index after the first plan callback, which converts it from the
     * server's numbering.
     */
    public int bestPricePlanNum = 0;
    public int popularPlanNum = 0;
    private PaymentRequest mPaymentRequest;
    private boolean hasPaydollar = false;
    public boolean mIsTvMonthOK = false;
    public boolean mIsTvMainOK = false;
    private Menu menu;
    private int popupMargin = 10;
    private String desc;
    private boolean isPopup = false;
    private String flag_enter;
    /**
     * Set nowhere in this file.
     */
    private boolean mIsAnimating = false;
    private String mAvailablePaymentMethod;
    private boolean mShowSelectMethodPopup = false;
    private PayDollarRequest mPayDollarRequest;
    private ETIabHelper mETIABHelper;
    /**
     * mHelperPurchase and mHelperRestore record which billing action ran last, so the retry button
     * in didETIabHelperResult repeats the same action. mHelperSKU keeps the product ID for that
     * retry and for purchase logging.
     */
    private boolean mHelperPurchase = false;
    private boolean mHelperRestore = false;
    private String mHelperSKU = "";
    private String mPopupTitle;
    private String mPopupMessage;
    private String mDiscountImage;
    /**
     * Both this flag and mCanAction must be true before a tap on the dimmed background closes the
     * screen.
     */
    private boolean mCanBackgroundBack = false;
    /**
     * Starts false and becomes true mDelayActionTime ms after onStart. Until then, plan taps and
     * background taps are ignored, so a touch that lands while the screen is still appearing does
     * nothing.
     */
    private boolean mCanAction = false;
    private int mDelayActionTime = 500;
    /**
     * One timestamp shared by the restore link (1000 ms window) and the method list (2000 ms
     * window). A restore tap therefore also blocks a method tap for the next two seconds.
     */
    private long mLastClickTime = 0;
    private Handler handler;
    private Runnable runnable;

    @Override
    protected void onStart() {
        super.onStart();
        // Posted on every onStart. The flag is never reset to false, so only the first delay after
        // creation has any effect.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mCanAction = true;
            }
        },mDelayActionTime);
    }

    /** view start **/

    private ScrollView svContentContainer;
    private RelativeLayout popup_bg;
    private LinearLayout dialogContainer;
    private TextView tvBasicFunction;
    private RecyclerView recyclerView;
    private TextView tvRestore;
    private Button btnClose;
    private PaymentPlanGridAdapter mPaymentAdapter;
    private int selectedPlan;
    private ProgressBar progressBar;
    private ImageView ivVisa, ivMasterCard, ivGooglePlay;
    private LinearLayout payment_method_layout;
    private LinearLayout btnClose_layout;
    private LinearLayout _viewProgress;
    private PaymentFeatureAdapter paymentFeatureAdapter;
    private TextView tvPaymentTerms;
    private RecyclerView paymentMethodRecyclerView;
    private PaymentMethodAdapter paymentMethodAdapter;
    private ArrayList<PaymentFeature> paymentFeatures;
    private TextView tvPaymentMethodTitle;
    /** view end **/

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before setContentView so that flag_enter, isPopup and desc are set before initView
        // switches on flag_enter.
        getIntentExtra();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_plan);

        // Makes the window match the parent in both directions, whatever window size the theme
        // would otherwise give.
        getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);

        // The views must be bound before initView wires them and before any request callback
        // touches them.
        findViewById();
        initView();

        mPaymentRequest = new PaymentRequest(this);
        // The delegate is set before the request starts, so both the success and the error
        // callbacks reach this activity.
        mPaymentRequest.mGetListDelegate = this;
        mPaymentRequest.getPlanList(DeviceInfo.getVersionName(this), "com.signo.app");
        mPayDollarRequest = new PayDollarRequest(this);
        mPayDollarRequest.mDelegate = this;
        // mHelperStatus of 0 is the only state in which purchase and restore are started. onResume
        // re-runs initHelper while the status is negative.
        mETIABHelper = new ETIabHelper(this);
        mETIABHelper.initHelper();
        mETIABHelper.mDelegate = this;
    }

    /**
     * Leaves all three fields non-null. A missing bundle or a missing key gives false or "",
     * because Bundle.getString with a default also returns the default for an explicit null. That
     * matters because the switch in initView would throw on a null string.
     */
    private void getIntentExtra() {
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

    /**
     * A no-argument private overload, separate from Activity.findViewById(int), which it calls for
     * each field.
     */
    private void findViewById() {
        svContentContainer = (ScrollView) findViewById(R.id.svContentContainer);
        popup_bg = (RelativeLayout) findViewById(R.id.popup_bg);
        dialogContainer = (LinearLayout) findViewById(R.id.dialogContainer);
        tvBasicFunction = (TextView) findViewById(R.id.tvBasicFunction);
        recyclerView = (RecyclerView) findViewById(R.id.payment_plan_recycler_view);
        tvRestore = (TextView) findViewById(R.id.tvRestore);
        btnClose = (Button) findViewById(R.id.btnClose);
        _viewProgress = (LinearLayout) findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) findViewById(R.id.planProgressBar);
        payment_method_layout = (LinearLayout) findViewById(R.id.payment_method_layout);
        ivVisa = (ImageView) findViewById(R.id.ivVisa);
        ivMasterCard = (ImageView) findViewById(R.id.ivMasterCard);
        ivGooglePlay = (ImageView) findViewById(R.id.ivGooglePlay);
        tvPaymentTerms = (TextView) findViewById(R.id.tvPaymentTerms);
        tvPaymentMethodTitle = (TextView) findViewById(R.id.tvPaymentMethodTitle);
        paymentMethodRecyclerView = (RecyclerView) findViewById(R.id.payment_method_recycler_view);
    }

    private void initView() {

        // This local handler shadows the handler field. It polls every 500 ms until the plan grid
        // has a measured height, then gives the method section the full height of the scroll
        // container. The section can then be scrolled to the top of the view in onPlanClicked.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(recyclerView.getHeight() <= 0) {
                    // Re-posts the same Runnable through this. Polling goes on for as long as the
                    // grid's height stays zero.
                    handler.postDelayed(this, 500);
                } else {
                    Log.d("DEBUG", "Height" + recyclerView.getHeight());
                    payment_method_layout.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, svContentContainer.getHeight()));
                }
            }
        }, 500);

        // Two plans per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(PaymentPlanActivity.this,2);
        recyclerView.setLayoutManager(gridLayoutManager);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        paymentMethodRecyclerView.setLayoutManager(layoutManager);

        tvRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps less than 1000 ms after the previous tracked tap are dropped.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // With the helper not ready, the tap does nothing and gives no feedback. When it
                // is ready, the flags are set so a later retry runs a restore and not a purchase.
                if (mETIABHelper.mHelperStatus == 0) {
                    mHelperPurchase = false;
                    mHelperRestore = true;
                    _viewProgress.setVisibility(View.VISIBLE);
                    mETIABHelper.doRestore(AppGlobal.mSkuList);
                }
            }
        });

        // Five features in a fixed default order: chat, browse record, blog, photo, match.
        paymentFeatures = new ArrayList<>();
        paymentFeatures.add(new PaymentFeature(R.drawable.payment_feature_chat, getResources().getString(R.string.payment_feature_1_title), getResources().getString(R.string.payment_feature_1_desc)));
        paymentFeatures.add(new PaymentFeature(R.drawable.payment_feature_browse_record, getResources().getString(R.string.payment_feature_2_title), getResources().getString(R.string.payment_feature_2_desc)));
        paymentFeatures.add(new PaymentFeature(R.drawable.payment_feature_blog, getResources().getString(R.string.payment_feature_3_title), getResources().getString(R.string.payment_feature_3_desc)));
        paymentFeatures.add(new PaymentFeature(R.drawable.payment_feature_photo, getResources().getString(R.string.payment_feature_4_title), getResources().getString(R.string.payment_feature_4_desc)));
        paymentFeatures.add(new PaymentFeature(R.drawable.payment_feature_match, getResources().getString(R.string.payment_feature_5_title), getResources().getString(R.string.payment_feature_5_desc)));

        // Moves the feature tied to the screen the user came from to the front. Any other comeFrom
        // value, including "", keeps the default order.
        switch (flag_enter) {
            case "addBlog":
                movePagerFeatureToFirst(R.drawable.payment_feature_blog);
                break;
            case "browse":
                movePagerFeatureToFirst(R.drawable.payment_feature_browse_record);
                break;
            case "yesNo":
                movePagerFeatureToFirst(R.drawable.payment_feature_match);
                break;
            case "chatText":
                movePagerFeatureToFirst(R.drawable.payment_feature_chat);
                break;
            case "chatPhoto":
                movePagerFeatureToFirst(R.drawable.payment_feature_photo);
                break;
        }

        paymentFeatureAdapter = new PaymentFeatureAdapter(getSupportFragmentManager(), paymentFeatures);

        String appName = getString(R.string.app_name);
        // The reminder string takes the app name as its format argument.
        tvPaymentTerms.setText(getString(R.string.payment_reminder, appName));

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishAct();
            }
        });

        // Closes the screen only once both gating flags are true.
        popup_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCanAction && mCanBackgroundBack) {
                    finishAct();
                }
            }
        });

        // The overlay starts hidden. Its empty click listener consumes taps so nothing beneath it
        // reacts while a request is in progress.
        _viewProgress.setVisibility(View.GONE);
        _viewProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Finds the first feature with the given image, removes it and puts it back at index 0.
     * Example: with the default order, "yesNo" gives match, chat, browse record, blog, photo. An
     * image that is not in the list leaves the order unchanged.
     */
    private void movePagerFeatureToFirst(int imageResId) {
        PaymentFeature featureToMove = null;
        for (PaymentFeature feature : paymentFeatures) {
            if (feature.getImageResId() == imageResId) {
                featureToMove = feature;
                paymentFeatures.remove(feature);
                // The break must follow the remove at once. Going on with the for-each after
                // changing the list would throw ConcurrentModificationException.
                break;
            }
        }

        if (featureToMove != null) {
            paymentFeatures.add(0, featureToMove);
        }
    }

    /**
     * Takes a display-order position from the grid adapter, which has already marked it selected.
     * Only selectedPlan, the basic-function text and the method labels change here. The purchase
     * itself waits for a method tap.
     */
    private void onPlanClicked(int position) {
        if (mCanAction == false) {
            return;
        }

        selectedPlan = position;
        String basicFunction = mDataset.get(selectedPlan).getBasicFunctionInString();
        if (!TextUtils.isEmpty(basicFunction)) {
            tvBasicFunction.setVisibility(View.VISIBLE);
            tvBasicFunction.setText(getResources().getString(R.string.payment_basic_function, basicFunction));
        } else {
            tvBasicFunction.setVisibility(View.GONE);
        }

        // Recomputes each method's extra-period label for the newly chosen plan. "googleplay"
        // reads mGooglePlayExtraPeriod and "paydollar" reads mExtraPeriod, both matched
        // case-insensitively after trimming.
        for (int i = 0; i < methodDataSet.size(); i++) {
            PaymentMethod method = methodDataSet.get(i);
            String methodName = method.method.trim();
            if (methodName.equalsIgnoreCase("googleplay")) {
                // The label follows the new plan and is cleared when it has no extra period.
                if (!TextUtils.isEmpty(mDataset.get(selectedPlan).mGooglePlayExtraPeriod)) {
                    method.extraPeriod = getResources().getString(R.string.payment_method_extra_period, mDataset.get(selectedPlan).mGooglePlayExtraPeriod);
                } else {
                    method.extraPeriod = null;
                }
            } else if (methodName.equalsIgnoreCase("paydollar")) {
                if (!TextUtils.isEmpty(mDataset.get(selectedPlan).mExtraPeriod)) {
                    method.extraPeriod = getResources().getString(R.string.payment_method_extra_period, mDataset.get(selectedPlan).mExtraPeriod);
                } else {
                    method.extraPeriod = null;
                }
            }
        }
        // methodDataSet is the same list the method adapter holds, so a change notification is
        // enough to redraw the labels.
        paymentMethodAdapter.notifyDataSetChanged();

        // Animates the scroll container's scrollY property up to the method section's top over 500
        // ms.
        ObjectAnimator animator = ObjectAnimator.ofInt(svContentContainer, "scrollY", payment_method_layout.getTop());
        animator.setDuration(500);
        animator.start();
    }

    /**
     * Position is in display order. Any method other than the two known ones only hides the
     * overlay.
     */
    public void startPayment(String method, int position) {
        if (method.equalsIgnoreCase("googleplay")) {
            // With no selected token, the user is sent through the forced re-login path. With a
            // token but the helper not ready, nothing happens.
            if (TokenHelper.Selected_TokenInfo != null) {
                if (mETIABHelper.mHelperStatus == 0) {
                    mHelperPurchase = true;
                    mHelperRestore = false;
                    // The SKU is kept so that a retry from the result alert and the purchase
                    // logging use the same product.
                    mHelperSKU = mDataset.get(position).mProductID;
                    mETIABHelper.doPurchase(PaymentPlanActivity.this, mDataset.get(position).mProductID);
                }
            } else {
                GeneralHelper.isForceReLogin(PaymentPlanActivity.this, null, true);
            }
        } else if (method.equalsIgnoreCase("paydollar")) {
            selectedPlan = position;
            // The pre-checkout takes the server's plan number, so the display position is
            // reversed. Example: with 4 plans, position 0 sends "3". selectedPlan is set first
            // because the pre-checkout callbacks read mDataset.get(selectedPlan).
            mPayDollarRequest.doPreCheckout(String.valueOf(mDataset.size() - 1 - position));
        } else {
            _viewProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "PaymentPlanActivity");

        // The adapter exists only after the first plan callback. Before that, there is nothing to
        // refresh.
        if (mPaymentAdapter != null) {
            mPaymentAdapter.notifyDataSetChanged();
        }

        // A negative status is treated as not initialised, so the helper is set up again when the
        // screen returns to the front.
        if (mETIABHelper != null && mETIABHelper.mHelperStatus < 0) {
            mETIABHelper.initHelper();
        }
    }

    @Override
    public void onBackPressed() {
        // super already finishes the activity. finishAct adds the slide-down exit transition on
        // top of that.
        super.onBackPressed();

        finishAct();
    }

    private void finishAct() {
        finish();
        AnimationHelper.finishExitSlideDown(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // On RESULT_OK, intent.getExtras() is read without a null check, so a result under this
        // code must carry its extras. Any other result just hides the overlay.
        if (requestCode == resultCode_paymentMethod) {
            if (resultCode == Activity.RESULT_OK) {
                startPayment(intent.getExtras().getString("method").trim(), intent.getExtras().getInt("position"));
            } else {
                _viewProgress.setVisibility(View.GONE);
            }
        } else if (mETIABHelper != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    _viewProgress.setVisibility(View.VISIBLE);
                }
            });
            mETIABHelper.handleActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Required by PaymentRequest.GetListDelegate. This screen acts only on the plan-list callback.
     */
    @Override
    public void didPaymentRequest_GetListFinished(ArrayList<Payment> arrayPayments, boolean hasRecurring, boolean hasiTunesRecurring, String cancelledRecurringDate) {

    }

    public int groupNum = 1;
    /**
     * Set to "$" on every plan callback. The grid adapter is given the server's currencyCode
     * separately.
     */
    public String currency = "";
    /**
     * Built in the plan callback and shared with the method adapter by reference. It has one entry
     * per recognised method, in the server's order.
     */
    private ArrayList<PaymentMethod> methodDataSet = new ArrayList<>();

    @Override
    public void didPaymentRequest_GetPlanListFinished(ArrayList<Payment> payment, int selPlanNum, int bestPricePlanNum, int popularPlanNum, String availablePaymentMethod, boolean isHasRestore, boolean canUseBrowseRecord, String currencyCode, int groupNum, String popupTitle, String popupMessage, String discountImage, boolean showSelectMethodPopup) {

        // An int extra "customDefaultPlan" overrides the server's default plan and uses the same
        // end-counted numbering. Example: 4 plans and a default of 1 give display index 2.
        selectedPlan = getIntent().getIntExtra("customDefaultPlan", selPlanNum);
        selectedPlan = payment.size() - 1 - selectedPlan;

        // These two lines reassign the parameters, which shadow the fields. The reversed values go
        // to the adapter and, on the first call only, into the fields.
        bestPricePlanNum = payment.size() - 1 - bestPricePlanNum;
        popularPlanNum = payment.size() - 1 - popularPlanNum;
        this.groupNum = groupNum;
        this.currency = "$";

        mAvailablePaymentMethod = availablePaymentMethod;
        mPopupMessage = popupMessage;
        mPopupTitle = popupTitle;
        mDiscountImage = discountImage;
        mShowSelectMethodPopup = showSelectMethodPopup;

        tvRestore.setVisibility(isHasRestore ? View.VISIBLE : View.GONE);

        mDataset.clear();
        mDataset.addAll(payment);

        // A default that falls outside the list, including one that goes negative after reversal,
        // falls back to the first displayed plan.
        if (selectedPlan >= 0 && selectedPlan < mDataset.size()) {

        } else {
            selectedPlan = 0;
        }

        mDataset.get(selectedPlan).setSelected(true);

        // No more Paydollar
        hasPaydollar = false;

        // Only the first callback copies currency, badge indices and discount image into the
        // adapter and attaches the tap delegate. Later callbacks pass only hasPaydollar and
        // refresh.
        if (mPaymentAdapter == null) {
            mPaymentAdapter = new PaymentPlanGridAdapter(PaymentPlanActivity.this, mDataset);

            mPaymentAdapter.currency = currencyCode;
            mPaymentAdapter.bestPricePlanNum = bestPricePlanNum;
            mPaymentAdapter.popularPlanNum = popularPlanNum;

            this.bestPricePlanNum = bestPricePlanNum;
            this.popularPlanNum = popularPlanNum;
            mPaymentAdapter.hasPaydollar = hasPaydollar;
            mPaymentAdapter.discountImage = mDiscountImage;
            mPaymentAdapter.setDelegateListener(new PaymentPlanGridAdapter.Delegate() {
                @Override
                public void onItemClick(View view, int position, PaymentPlanGridAdapter.ViewHolder cell) {
                    mPaymentAdapter.selectPlan(position);
                    onPlanClicked(position);
                }
            });
            recyclerView.setAdapter(mPaymentAdapter);
        } else {
            mPaymentAdapter.hasPaydollar = hasPaydollar;
            mPaymentAdapter.notifyDataSetChanged();
        }

        String basicFunction = mDataset.get(selectedPlan).getBasicFunctionInString();
        if (!TextUtils.isEmpty(basicFunction)) {
            tvBasicFunction.setVisibility(View.VISIBLE);
            tvBasicFunction.setText(getResources().getString(R.string.payment_basic_function, basicFunction));
        } else {
            tvBasicFunction.setVisibility(View.GONE);
        }

        methodDataSet.clear();
        // The server sends a comma-separated list such as "googleplay, paydollar". Each entry is
        // trimmed and matched case-insensitively. Its icons are shown and its display name is set.
        String[] methods = mAvailablePaymentMethod.split(",");
        for (int j = 0; j < methods.length; j++) {
            String method = methods[j].trim();
            PaymentMethod paymentMethod = new PaymentMethod();
            paymentMethod.method = method;
            if (method.equalsIgnoreCase("googleplay")) {
                ivGooglePlay.setVisibility(View.VISIBLE);
                paymentMethod.name = getResources().getString(R.string.paymentmethod_googleplay);
                paymentMethod.nameTextColor = PaymentMethod.TextColor_NormalText;
                paymentMethod.promoTextColor = PaymentMethod.TextColor_NormalText;
                // The label is added only when the selected plan has an extra period.
                // onPlanClicked keeps it up to date after that.
                if (!TextUtils.isEmpty(mDataset.get(selectedPlan).mGooglePlayExtraPeriod)) {
                    paymentMethod.extraPeriod = getResources().getString(R.string.payment_method_extra_period, mDataset.get(selectedPlan).mGooglePlayExtraPeriod);
                }

            } else if (method.equalsIgnoreCase("paydollar")) {
                ivVisa.setVisibility(View.VISIBLE);
                ivMasterCard.setVisibility(View.VISIBLE);
                paymentMethod.name = getResources().getString(R.string.paymentmethod_paydollar);
                paymentMethod.nameTextColor = PaymentMethod.TextColor_NormalText;
                paymentMethod.promoTextColor = PaymentMethod.TextColor_NormalText;
                if (!TextUtils.isEmpty(mDataset.get(selectedPlan).mExtraPeriod)) {
                    paymentMethod.extraPeriod = getResources().getString(R.string.payment_method_extra_period, mDataset.get(selectedPlan).mExtraPeriod);
                }
            }
            // Unrecognised entries never get a name, so they are dropped. An empty server string
            // splits into one blank entry and gives an empty method list.
            if (paymentMethod.name != null && paymentMethod.name.length() > 0) {
                methodDataSet.add(paymentMethod);
            }
        }

        if (paymentMethodAdapter == null) {
            paymentMethodAdapter = new PaymentMethodAdapter(PaymentPlanActivity.this, methodDataSet);
            paymentMethodAdapter.setDelegateListener(new PaymentMethodAdapter.Delegate() {
                // 2000ms內的重複點擊不執行該操作
                @Override
                public void onItemClick(View view, int position, PaymentMethodAdapter.ViewHolder holder) {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    // The row position picks the method. The plan is whichever one selectedPlan
                    // holds at the time of the tap.
                    String method = methodDataSet.get(position).method.trim();
                    startPayment(method, selectedPlan);
                }
            });
            paymentMethodRecyclerView.setAdapter(paymentMethodAdapter);
        } else {
            paymentMethodAdapter.notifyDataSetChanged();
        }

        // Hides the loading spinner and reveals the dialog only once both lists are filled.
        progressBar.setVisibility(View.GONE);
        dialogContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void didPaymentRequest_Error(PaymentRequest paymentRequest, int errorType, String errorMessage, ETConnection.ConnectionErrorType connectionErrorType, int connectionErrorCode) {
        // The overlay is hidden first. The alert shows only when the error does not force a
        // re-login, and confirming it closes this screen.
        _viewProgress.setVisibility(View.GONE);
        if (!GeneralHelper.isForceReLogin(PaymentPlanActivity.this, connectionErrorType, connectionErrorCode)) {
            AppGlobal.showAlertConfirmOnly(PaymentPlanActivity.this, AppGlobal.showErrorMeesageWithType(PaymentPlanActivity.this, errorMessage, connectionErrorType, PaymentPlanActivity.this, paymentRequest, errorType, connectionErrorCode), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishAct();
                }
            });
        }
    }

    @Override
    public void didPaymentRequest_CancelRecurringFinished(String message) {

    }

    @Override
    public void didETIabHelperResult(final int status, final String message, final String info, final String productJson, final boolean showServerMessage) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                _viewProgress.setVisibility(View.VISIBLE);

                String alertMessage = "";
                String confirmTitle = getResources().getString(R.string.general_confirm);
                boolean isShowConfirmResult = true;
                String confirmTitle2 = null;
                switch (status) {
                    case 1: {   // Helper不能使用
                        alertMessage = getResources().getString(R.string.payment_status_HelperIsNull) + "\n(Error: 1001)";
                        confirmTitle = getResources().getString(R.string.general_close);
                        confirmTitle2 = getResources().getString(R.string.general_retry);
                        isShowConfirmResult = false;
                    }
                    break;
                    case 9: {     // 購買中，請等待
                        alertMessage = getResources().getString(R.string.payment_status_HelperPurchasing) + "\n(Error: 1002)";
                        isShowConfirmResult = false;
                    }
                    break;
                    case 10: {    // 資料還原中，請等待
                        alertMessage = getResources().getString(R.string.payment_status_HelperRestoring) + "\n(Error: 1003)";
                        isShowConfirmResult = false;
                    }
                    break;
                    case 11: {   // 驗證中
                        alertMessage = getResources().getString(R.string.payment_status_HelperVerifing) + "\n(Error: 1004)";
                        isShowConfirmResult = false;
                    }
                    break;
                    case 18: {      // 用戶取消付款
                        alertMessage = getResources().getString(R.string.payment_status_UserCancelled) + "\n(Error: 1005)";
                        isShowConfirmResult = false;
                    }
                    break;
                    case 2: {      // 購買失敗
                        alertMessage = getResources().getString(R.string.payment_status_PurchaseFailure, getString(R.string.app_name)) + "\n(Error: 1006)";
                        confirmTitle = getResources().getString(R.string.general_close);
                        confirmTitle2 = getResources().getString(R.string.payment_status_PurchaseFailure_Contact);
                        isShowConfirmResult = false;
                    }
                    break;
                    // Status 3 sets its own message and then falls through. The isEmpty check in
                    // case 6 keeps that message, so only status 6 on its own gets the second text.
                    case 3:{    // 載入商品資料失敗，與 6 共用後續處理
                        alertMessage = getResources().getString(R.string.payment_status_LoadInventoryFailure) + "\n(Error: 1007)";
                    }
                    case 6: {
                        if (alertMessage.isEmpty()) {
                            alertMessage = getResources().getString(R.string.payment_status_LoadInventoryFailure) + "\n(Error: 1008)";
                        }
                        confirmTitle = getResources().getString(R.string.general_close);
                        confirmTitle2 = getResources().getString(R.string.general_retry);
                        isShowConfirmResult = false;
                    }
                    break;
                    case 19:{    // GoogleNeedLogin
                        alertMessage = getResources().getString(R.string.payment_status_GoogleNeedLogin) + "\n(Error: 1009)";
                        isShowConfirmResult = false;
                    }
                    break;
                    case 21:{   // GetSkuInfo is null
                        String appName = getString(R.string.app_name);
                        alertMessage = getResources().getString(R.string.payment_status_GoogleReturnNullData, appName) + "\n(Error: 1010)";
                        confirmTitle = getResources().getString(R.string.general_close);
                        confirmTitle2 = getResources().getString(R.string.payment_goto_setting);
                        isShowConfirmResult = false;
                    }
                    break;
                    case 14: {   // CheckingOut
                        alertMessage = getResources().getString(R.string.payment_status_HelperCheckouting) + "\n(Error: 1011)";
                        confirmTitle = getResources().getString(R.string.general_close);
                        isShowConfirmResult = false;
                    }
                    break;
                    case 15: {    // CheckingOutFailure
                        alertMessage = getResources().getString(R.string.payment_status_HelperCheckoutFailure, getString(R.string.app_name)) + "\n(Error: 1012)";
                        confirmTitle = getResources().getString(R.string.general_close);
                        confirmTitle2 = getResources().getString(R.string.general_retry);
                        isShowConfirmResult = false;
                    }
                    break;
                    case 22: {    // No Network
                        alertMessage = getResources().getString(R.string.NoNetwork_Error) + "\n(Error: 1013)";
                        confirmTitle = getResources().getString(R.string.general_close);
                        confirmTitle2 = getResources().getString(R.string.general_retry);
                        isShowConfirmResult = false;
                    }
                    break;
                    case 23: {    // 驗證不正確
                        // A server message is shown as is only when it is valid and the helper
                        // asks for it. In that case there is no second button. Otherwise the
                        // generic text comes with a contact button.
                        if (GeneralHelper.isValidString(message) && showServerMessage) {
                            alertMessage = message;
                        } else {
                            alertMessage = getResources().getString(R.string.payment_status_VerifyFailure) + "\n(Error: 1014)";
                            confirmTitle2 = getResources().getString(R.string.payment_status_PurchaseFailure_Contact);
                        }
                        confirmTitle = getResources().getString(R.string.general_close);
                        isShowConfirmResult = false;
                    }
                    break;
                    case 8: {    // 該支Google帳號已使用，無法還原
                        alertMessage = getResources().getString(R.string.payment_status_RestorePurchaseUsed);
                        isShowConfirmResult = false;
                    }
                    break;
                    case 5: {    // 還原成功
                        alertMessage = getResources().getString(R.string.payment_status_RestoreSuccess);

                        if (info != null && !info.trim().isEmpty()) {
                            // The marker is searched case-insensitively, and everything after it
                            // in the original string is appended. Example:
                            // "...internalRefNum=12345" appends "12345".
                            if (info.toLowerCase().indexOf("internalrefnum=") > -1) {
                                alertMessage += "\n\n" + getResources().getString(R.string.payment_internal_ref_num) + info.substring(info.toLowerCase().indexOf("internalrefnum=") + "internalrefnum=".length());
                            }
                        }
                    }
                    break;
                    case 7: {   // 找不到已付款的項目
                        alertMessage = getResources().getString(R.string.payment_status_RestoreNoPurchasedItem);
                        isShowConfirmResult = false;
                    }
                    break;
                    case 0: {    /// 購買成功
                        // Purchase logging uses mHelperSKU, which startPayment or a retry set.
                        AppPixel.LogGooglePlayPurchase(PaymentPlanActivity.this);
                        AppPixel.LogProductByPeriod_GooglePay(PaymentPlanActivity.this, mHelperSKU);
                        alertMessage = getResources().getString(R.string.payment_status_PurchaseSuccess);
                        if (info != null && !info.trim().isEmpty()) {
                            if (info.toLowerCase().indexOf("internalrefnum=") > -1) {
                                alertMessage += "\n\n" + getResources().getString(R.string.payment_internal_ref_num) + info.substring(info.toLowerCase().indexOf("internalrefnum=") + "internalrefnum=".length());
                            }
                        }
                    }
                    break;
                    case 4: {  // 該Google賬戶已有已購買的VIP，无法再次购买同一个VIP,  要还原就请按“还原”
                        alertMessage = getResources().getString(R.string.payment_status_PurchaseIsPurchased);
                        isShowConfirmResult = false;
                    }
                    break;
                    case 20: {
                        // Shows the bare status number as the message.
                        alertMessage = "" + status;
                        isShowConfirmResult = false;
                    }
                    break;
                    default: {
                        alertMessage = "Default?";
                        isShowConfirmResult = false;
                    }
                    break;
                }

                weDateAlertView alertView = new weDateAlertView(PaymentPlanActivity.this);
                alertView.setTitle(R.string.payment_purchase_information);
                alertView.addMessage(alertMessage);
                final boolean fIsShowConfirmResult = isShowConfirmResult;
                alertView.addButton(confirmTitle, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On success, cached data is cleared and MainContentActivity is brought
                        // forward with the activities above it cleared, and "finishedPayment" is
                        // set to "true". Every other outcome only hides the overlay.
                        if (fIsShowConfirmResult) {
                            DataLoader.SharedLoader(PaymentPlanActivity.this).clearAllData();
                            Intent intent = new Intent(PaymentPlanActivity.this, MainContentActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("finishedPayment", "true");
                            startActivity(intent);
                        } else {
                            _viewProgress.setVisibility(View.GONE);
                        }
                    }
                });

                // The second button first hides the overlay. It then emails support for statuses
                // 2, 15 and 23, opens settings for 21, and retries for 1, 3, 6 and 14.
                if (confirmTitle2 != null) {
                    alertView.addButton(confirmTitle2, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _viewProgress.setVisibility(View.GONE);
                            switch (status) {
                                case 2:
                                case 15:
                                case 23: {
                                    String productMessage = "";
                                    if (GeneralHelper.isValidString(productJson)) {
                                        productMessage = "\n" + productJson;
                                    }
                                    String emailBody = "***" + getResources().getString(R.string.payment_wrong_information) + "***\n";
                                    // The email body carries the helper's message and, when valid,
                                    // the product JSON between two marker lines. The subject
                                    // includes the logged-in user's key so the purchase can be
                                    // traced.
                                    emailBody = emailBody + "Reference Message:" + message + productMessage + "\n";
                                    emailBody = emailBody + "***" + getResources().getString(R.string.payment_dun_del_above_information) + "***";

                                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                                    emailIntent.setData(Uri.parse("mailto:" + AppBuildInType.SharedBuildType().getStringValue("support", AppGlobal.Support_Email_HK)));
                                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.payment_buy_vip_fail) + " (Reference Key: " + AppGlobal.LoginUserPkey + ")");
                                    emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
                                    startActivity(emailIntent);
                                }
                                break;
                                case 21: {
                                    _viewProgress.setVisibility(View.GONE);
                                    FloatWindowManager.getInstance().gotToSetting(PaymentPlanActivity.this);
                                }
                                break;
                                case 1:
                                case 3:
                                case 6:
                                case 14: {
                                    // Repeats whichever action ran last, going by mHelperPurchase
                                    // and mHelperRestore. Nothing happens unless the helper status
                                    // is 0.
                                    if (mETIABHelper.mHelperStatus == 0) {
                                        if (mHelperPurchase) {
                                            _viewProgress.setVisibility(View.VISIBLE);
                                            mETIABHelper.doPurchase(PaymentPlanActivity.this, mHelperSKU);
                                        } else if (mHelperRestore) {
                                            _viewProgress.setVisibility(View.VISIBLE);
                                            mETIABHelper.doRestore(AppGlobal.mSkuList);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
                // The alert cannot be dismissed except through its buttons, which are the paths
                // that hide the overlay or leave the screen.
                alertView.setCancelable(false);
                alertView.show(PaymentPlanActivity.this);
            }
        });
    }

    @Override
    public void didETIabHelperTokenError(boolean helperTokenError) {
        // A token error always goes through forced re-login, with no alert shown here.
        GeneralHelper.isForceReLogin(PaymentPlanActivity.this, null, true);
    }

    @Override
    public void didPayDollarRequest_PreCheckoutFinished(PayDollar payDollarModel) {
        String content = AppBuildInType.SharedBuildType().getStringValue("payDollarSubmitURL", "")
                + "?orderRef=" + payDollarModel.mOrderRef
                + "&templateId=" + AppBuildInType.SharedBuildType().getStringValue("templateId", "")
                + "&amount=" + payDollarModel.mAmount
                + "&currCode=" + payDollarModel.mCurrCode
                + "&lang=" + AppBuildInType.SharedBuildType().getStringValue("lang", "")
                + "&cancelUrl=" + AppBuildInType.SharedBuildType().getStringValue("cancelUrl", "")
                + "&failUrl=" + AppBuildInType.SharedBuildType().getStringValue("failUrl", "")
                + "&successUrl=" + AppBuildInType.SharedBuildType().getStringValue("successUrl", "")
                + "&merchantId=" + payDollarModel.mMerchantId
                + "&payType=" + AppBuildInType.SharedBuildType().getStringValue("payType", "")
                + "&payMethod=" + AppBuildInType.SharedBuildType().getStringValue("payMethod", "")
                + "&appId=" + AppBuildInType.SharedBuildType().getStringValue("appId", "")
                + "&schType=" + payDollarModel.mSchType
                + "&nSch=" + mDataset.get(selectedPlan).mPeriod
                + "&sMonth=" + payDollarModel.mSMonth
                + "&sDay=" + payDollarModel.mSDay
                + "&sYear=" + payDollarModel.mSYear
                + "&eMonth="
                + "&eDay="
                + "&eYear="
                + "&name="
                + "&email="
                + "&schStatus=" + AppBuildInType.SharedBuildType().getStringValue("schStatus", "")
                + "&SchPayAmt=" + payDollarModel.mSchPayAmt;
        Log.e("PatTest:", "redirectPaydollarURL:" + content);

        // The checkout page opens in PayDollarActivity, with the address and product ID passed as
        // extras. This screen stays underneath it.
        Intent intent = new Intent(this, PayDollarActivity.class);
        intent.putExtra("redirectURL", content);
        intent.putExtra("productID", mDataset.get(selectedPlan).mProductID);
        startActivity(intent);

        _viewProgress.setVisibility(View.GONE);
    }

    @Override
    public void didPayDollarRequest_PreCheckoutFinished(Map<String, String> map) {
        String content = AppBuildInType.SharedBuildType().getStringValue("payDollarSubmitURL", "")
                + "?orderRef=" + map.get("orderRef")
                + "&templateId=" + AppBuildInType.SharedBuildType().getStringValue("templateId", "")
                + "&amount=" + map.get("amount")
                + "&currCode=" + map.get("currCode")
                + "&lang=" + AppBuildInType.SharedBuildType().getStringValue("lang", "")
                + "&cancelUrl=" + AppBuildInType.SharedBuildType().getStringValue("cancelUrl", "")
                + "&failUrl=" + AppBuildInType.SharedBuildType().getStringValue("failUrl", "")
                + "&successUrl=" + AppBuildInType.SharedBuildType().getStringValue("successUrl", "")
                + "&merchantId=" + map.get("merchantId")
                + "&payType=" + AppBuildInType.SharedBuildType().getStringValue("payType", "")
                + "&payMethod=" + AppBuildInType.SharedBuildType().getStringValue("payMethod", "")
                + "&appId=" + AppBuildInType.SharedBuildType().getStringValue("appId", "")
                + "&schType=" + map.get("schType")
                + "&nSch=" + mDataset.get(selectedPlan).mPeriod
                + "&sMonth=" + map.get("sMonth")
                + "&sDay=" + map.get("sDay")
                + "&sYear=" + map.get("sYear")
                + "&eMonth="
                + "&eDay="
                + "&eYear="
                + "&name="
                + "&email="
                + "&schStatus=" + AppBuildInType.SharedBuildType().getStringValue("schStatus", "")
                + "&SchPayAmt=" + map.get("schPayAmt");
        Log.e("PatTest:", "redirectPaydollarURL:" + content);

        Intent intent = new Intent(this, PayDollarActivity.class);
        intent.putExtra("redirectURL", content);
        intent.putExtra("productID", mDataset.get(selectedPlan).mProductID);
        startActivity(intent);

        _viewProgress.setVisibility(View.GONE);
    }

    @Override
    public void didPayDollarRequest_Error(PayDollarRequest payDollarRequest, int errorType, String errorMessage, ETConnection.ConnectionErrorType connectionErrorType, int connectionErrorCode) {
        _viewProgress.setVisibility(View.GONE);
        if (!GeneralHelper.isForceReLogin(PaymentPlanActivity.this, connectionErrorType, connectionErrorCode)) {
            AppGlobal.showAlertConfirmOnly(PaymentPlanActivity.this, AppGlobal.showErrorMeesageWithType(PaymentPlanActivity.this,
                errorMessage, connectionErrorType, PaymentPlanActivity.this, payDollarRequest, errorType, connectionErrorCode), null);
        }
    }
}
