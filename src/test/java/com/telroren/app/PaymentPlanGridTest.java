package com.telroren.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.telroren.app.content.activity.payment.PaymentPlanGridAdapter;
import com.telroren.app.content.module.Payment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** V1: the VIP plan cells show the plans as the server sends them. */
@RunWith(RobolectricTestRunner.class)
public class PaymentPlanGridTest {

    private PaymentPlanGridAdapter.ViewHolder bind(PaymentPlanGridAdapter adapter, int position) {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        PaymentPlanGridAdapter.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void plansFromServerJsonShowPriceMonthsAndLabels() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<Payment> plans = new ArrayList<>();
        plans.add(new Payment(new JSONObject("{\"period\":\"12\",\"mainPrice\":\"$29/month\",\"subPrice\":\"$348\",\"extraPeriod\":\"1 month\"}")));
        plans.add(new Payment(new JSONObject("{\"period\":\"1\",\"mainPrice\":\"$49/month\",\"subPrice\":\"$49/once\"}")));
        PaymentPlanGridAdapter adapter = new PaymentPlanGridAdapter(context, plans);
        adapter.popularPlanNum = 0;
        adapter.bestPricePlanNum = 1;

        PaymentPlanGridAdapter.ViewHolder first = bind(adapter, 0);
        assertEquals("12" + context.getString(R.string.payment_plan_month), first.tvNumMonth.getText().toString());
        assertEquals("$29/month", first.tvMainPrice.getText().toString());
        assertEquals(context.getString(R.string.payment_plan_sub_price_prefix) + " $348", first.tvSubAmount.getText().toString());
        assertEquals(context.getString(R.string.payment_plan_credit_card_extra_period, "1 month"), first.tvExtraPeriod.getText().toString());
        assertEquals(context.getString(R.string.payment_popular_plan), first.tvPromoSentence.getText().toString());

        PaymentPlanGridAdapter.ViewHolder second = bind(adapter, 1);
        assertEquals("$49/once", second.tvSubAmount.getText().toString());
        assertEquals(View.GONE, second.tvExtraPeriod.getVisibility());
        assertEquals(context.getString(R.string.payment_best_price_msg), second.tvPromoSentence.getText().toString());
    }
}
