package com.telroren.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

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

    private View bind(PaymentPlanGridAdapter adapter, int position) {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        PaymentPlanGridAdapter.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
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

        View first = bind(adapter, 0);
        assertEquals("12" + context.getString(R.string.payment_plan_month), text(first, R.id.tvNumMonth));
        assertEquals("$29/month", text(first, R.id.tvMainPrice));
        assertEquals(context.getString(R.string.payment_plan_sub_price_prefix) + " $348", text(first, R.id.tvSubAmount));
        assertEquals(context.getString(R.string.payment_plan_credit_card_extra_period, "1 month"), text(first, R.id.tvExtraPeriod));
        assertEquals(context.getString(R.string.payment_popular_plan), text(first, R.id.tvPromoSentence));

        View second = bind(adapter, 1);
        assertEquals("$49/once", text(second, R.id.tvSubAmount));
        assertEquals(View.GONE, second.findViewById(R.id.tvExtraPeriod).getVisibility());
        assertEquals(context.getString(R.string.payment_best_price_msg), text(second, R.id.tvPromoSentence));
    }
}
