/*
 * Displays a full-window popup listing the payment methods named in a comma-separated launch extra
 * and returns the chosen method's token. The googleplay and paydollar tokens become rows with an
 * optional promo line and extra-period line, and other tokens are dropped. Promo lines come from a
 * parallel comma-separated extra matched by the token's original index. Selecting a row puts the
 * token in the "method" extra of the launching intent, sets RESULT_OK and finishes. The close
 * button and back press finish with a slide-down animation.
 */
package com.telroren.app.content.activity.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telroren.app.R;
import com.telroren.app.content.ViewModule.PaymentMethod;
import com.telroren.app.content.helper.AnimationHelper;
import com.telroren.app.framework.Pixel.AppPixel;

import java.util.ArrayList;

public class PaymentMethodActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private PaymentMethodAdapter paymentMethodAdapter;
    private Button btnClose;
    private RelativeLayout popup_bg;
    private TextView tvTitle;
    public String title;
    public String tipsTitle;
    public String tipsContent;
    public String tipsIconUrl;
    private TextView tvTipsTitle;
    private TextView tvTipsContent;
    private ImageView ivTipsIcon;

    public String paymentMethods;
    public String paymentMethodsDiscount;
    public String creditCardExtraPeriod;
    public String googlePlayExtraPeriod;
    /**
     * Gates background taps together with mCanAction; nothing in this class sets it to true.
     */
    private boolean mCanBackgroundBack = false;
    private boolean mCanAction = false;
    /**
     * Delay in milliseconds before mCanAction turns true, so a tap that reaches the background
     * just after opening is not treated as a dismissal.
     */
    private int mDelayActionTime = 500;

    @Override
    protected void onStart() {
        super.onStart();

        // mCanAction is never set back to false, so a later onStart only reposts a harmless true.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                mCanAction = true;
            }
        }, mDelayActionTime);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_method);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // getExtras() is dereferenced directly, so the launcher must supply an extras bundle even
        // when every key is optional.
        title = getIntent().getExtras().getString("title", null);
        tipsTitle = getIntent().getExtras().getString("tipsTitle", null);
        tipsContent = getIntent().getExtras().getString("tipsContent", null);
        tipsIconUrl = getIntent().getExtras().getString("tipsIconUrl", null);

        // Because an empty title is replaced by the default string, the title view below is always
        // shown.
        if (title == null || title.length() == 0)
            title = getResources().getString(R.string.paymentmethod_title);

        if (tipsTitle == null)
            tipsTitle = "";

        if (tipsContent == null)
            tipsContent = "";

        if (tipsIconUrl == null)
            tipsIconUrl = "";

        paymentMethods = getIntent().getExtras().getString("paymentMethod","");
        // With the default ",,," split(",") drops trailing empty strings and yields zero elements,
        // so every row gets an empty promo.
        paymentMethodsDiscount = getIntent().getExtras().getString("paymentMethodDiscount",",,,");
        creditCardExtraPeriod = getIntent().getExtras().getString("creditCardExtraPeriod", "");
        googlePlayExtraPeriod = getIntent().getExtras().getString("googlePlayExtraPeriod", "");

        popup_bg = (RelativeLayout) findViewById(R.id.popup_bg);
        recyclerView = (RecyclerView) findViewById(R.id.payment_method_recycler_view);
        btnClose = (Button) findViewById(R.id.btnClose);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTipsTitle = (TextView) findViewById(R.id.tvTipsTitle);
        tvTipsContent = (TextView) findViewById(R.id.tvTipsContent);
        ivTipsIcon = (ImageView) findViewById(R.id.ivTipsIcon);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finishAct();
            }
        });

        popup_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap dismisses only after the startup delay and only when background
                // dismissal is enabled.
                if (mCanAction && mCanBackgroundBack) {
                    finishAct();
                }
            }
        });

        if (title.length() > 0) tvTitle.setText(title); else tvTitle.setVisibility(View.GONE);

        if (tipsTitle.length() > 0) tvTipsTitle.setText(tipsTitle); else tvTipsTitle.setVisibility(View.GONE);

        if (tipsContent.length() > 0) tvTipsContent.setText(tipsContent); else tvTipsContent.setVisibility(View.GONE);

        if (tipsIconUrl.length() > 0) {
            Picasso.with(this).load(tipsIconUrl).error(R.drawable.bag).into(ivTipsIcon);
        } else ivTipsIcon.setVisibility(View.GONE);

        // Start to populate
        ArrayList<PaymentMethod> paymentMethodList = new ArrayList<PaymentMethod>();
        // For example "googleplay, paydollar" gives tokens "googleplay" and " paydollar", and
        // trim() makes the second match. An empty string gives one empty token, which matches
        // nothing and leaves an empty list.
        final String[] methods = this.paymentMethods.split(",");
        final ArrayList<String> methodTokens = new ArrayList<String>();
        String discounts[] = paymentMethodsDiscount.split(",");

        for (int i = 0; i < methods.length; i++) {

            String method = methods[i].trim();
            PaymentMethod paymentMethod = new PaymentMethod();
            if (method.equalsIgnoreCase("googleplay")) {
                paymentMethod.name = getResources().getString(R.string.paymentmethod_googleplay);
                paymentMethod.nameTextColor = PaymentMethod.TextColor_NormalText;
                // Discounts are indexed by the token's position in the raw list, not its row. With
                // methods "foo,paydollar" and discounts "A,B", paydollar becomes row 0 with promo
                // "B".
                if (i < discounts.length) {
                    paymentMethod.promoSentence = discounts[i];
                } else paymentMethod.promoSentence = "";
                paymentMethod.promoTextColor = PaymentMethod.TextColor_NormalText;
                // The extra-period line is set only for a non-empty period; otherwise extraPeriod
                // keeps its default and the adapter hides that view.
                if (googlePlayExtraPeriod != null && !googlePlayExtraPeriod.isEmpty()) {
                    paymentMethod.extraPeriod = getResources().getString(R.string.payment_method_extra_period, googlePlayExtraPeriod);
                }
            } else if (method.equalsIgnoreCase("paydollar")) {
                paymentMethod.name = getResources().getString(R.string.paymentmethod_paydollar);
                paymentMethod.nameTextColor = PaymentMethod.TextColor_NormalText;
                if (i < discounts.length) {
                    paymentMethod.promoSentence = discounts[i];
                } else paymentMethod.promoSentence = "";
                paymentMethod.promoTextColor = PaymentMethod.TextColor_NormalText;
                if (creditCardExtraPeriod != null && !creditCardExtraPeriod.isEmpty()) {
                    paymentMethod.extraPeriod = getResources().getString(R.string.payment_method_extra_period, creditCardExtraPeriod);
                }
            }

            // Unknown tokens are dropped from the list. methodTokens keeps the trimmed token of
            // each listed entry at the same adapter position.
            if (paymentMethod.name != null && paymentMethod.name.length() > 0) {
                paymentMethodList.add(paymentMethod);
                methodTokens.add(method);
            }
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // On a fresh instance the adapter is always null here, so the first branch builds it and
        // binds the click delegate.
        if (paymentMethodAdapter == null) {
            paymentMethodAdapter = new PaymentMethodAdapter(this, paymentMethodList);
            paymentMethodAdapter.setDelegateListener(new PaymentMethodAdapter.Delegate() {
                @Override
                public void onItemClick(View view, int position, PaymentMethodAdapter.ViewHolder holder) {
                    // The launching intent is reused as the result, so the caller gets back its
                    // own extras plus "method". This path finishes without the slide-down
                    // animation.
                    Intent returnIntent = getIntent();
                    // This returns the trimmed token of the entry at this adapter position.
                    returnIntent.putExtra("method", methodTokens.get(position));
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();

                }
            });
            recyclerView.setAdapter(paymentMethodAdapter);
        } else {
            paymentMethodAdapter.notifyDataSetChanged();
        }

        recyclerView.setVisibility(View.VISIBLE);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen name "PaymentPlanActivity" to AppPixel on each resume.
        AppPixel.setScreenName(this, "PaymentPlanActivity");

        if (paymentMethodAdapter != null)
            paymentMethodAdapter.notifyDataSetChanged();

    }

    /**
     * The default back handling runs first, then finishAct adds the slide-down exit.
     */
    @Override public void onBackPressed() {
        super.onBackPressed();

        finishAct();
    }

    /**
     * The exit animation is applied right after finish() so the closing popup slides down.
     */
    private void finishAct() {

        finish();
        AnimationHelper.finishExitSlideDown(this);
    }
}
