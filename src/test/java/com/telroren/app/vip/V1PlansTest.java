/*
 * Drives the VIP plan screen against the local test server. openPlans taps the drawer row, waits
 * for the plan grid to hold three plans and returns the screen; the V2 and V3 tests reuse it. The
 * cell, text and methodLabels helpers read what a plan cell or a payment method row shows. Any
 * hidden label reads as an empty string, so a missing label and an empty one compare alike.
 */
package com.telroren.app.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.payment.PaymentPlanActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** V1: the VIP plans (PaymentPlanActivity with PaymentPlanGridAdapter) from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class V1PlansTest {

    @After
    public void tearDown() {
        // Runs after each test, even a failed one, so the server started inside a test does not
        // outlive it.
        AppHost.stopServer();
    }

    /** From the main screen's drawer row "Become VIP" to the plan screen, once its plans are listed. */
    static PaymentPlanActivity openPlans(MainContentActivity main) {
        AppHost.tapDrawerRow(main, R.string.main_drawer_vip);
        // openStarted takes the activity that the drawer tap asked main to start, and the cast
        // holds because PaymentPlanActivity is the class asked for.
        PaymentPlanActivity plans = (PaymentPlanActivity) AppHost.openStarted(main, PaymentPlanActivity.class);
        RecyclerView grid = plans.findViewById(R.id.payment_plan_recycler_view);
        // Exactly three plans are expected. The result of waitFor is not checked here, so a count
        // other than three shows up later as a failed cell lookup with its own message.
        AppHost.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3, 8000);
        AppHost.runFor(600);
        return plans;
    }

    /** The plan cell showing this number of months. */
    private static View cell(PaymentPlanActivity plans, String months) {
        // Cells are found by their shown text: the month count followed by the month suffix
        // string, so "12" finds the cell reading "12" plus that suffix.
        View cell = AppHost.row(plans.findViewById(R.id.payment_plan_recycler_view), months + AppHost.str(R.string.payment_plan_month));
        assertNotNull("no plan of " + months + " months is shown", cell);
        return cell;
    }

    private static String text(View view, int id) {
        TextView text = view.findViewById(id);
        // A label that is not VISIBLE reads as "", so asserting "" passes whether the label is
        // hidden or empty.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    /** The extra-period labels the payment method rows show (empty when a row shows none). */
    private static List<String> methodLabels(PaymentPlanActivity plans) {
        List<String> labels = new ArrayList<>();
        // One label per row, in the list's row order. A row with no shown extra period adds "", so
        // the list length still equals the row count.
        for (View row : AppHost.rows(plans.findViewById(R.id.payment_method_recycler_view))) {
            labels.add(text(row, R.id.tvPaymentExtraPeriod));
        }
        return labels;
    }

    @Test
    public void plansAsTheServerSendsThem() throws Exception {
        AppHost.startServer();
        PaymentPlanActivity plans = openPlans(AppHost.login("amy@example.com", "secret1"));

        View year = cell(plans, "12");
        assertEquals("$99/month", text(year, R.id.tvMainPrice));
        // The sub amount is the yearly total: 12 months at $99 a month gives $1188.
        assertEquals(AppHost.str(R.string.payment_plan_sub_price_prefix) + " $1188", text(year, R.id.tvSubAmount));
        assertEquals("the card's extra period is not shown on its plan",
                AppHost.str(R.string.payment_plan_credit_card_extra_period, "1"), text(year, R.id.tvExtraPeriod));
        assertEquals("the server's best-price plan is not labelled", AppHost.str(R.string.payment_best_price_msg), text(year, R.id.tvPromoSentence));
        View quarter = cell(plans, "3");
        assertEquals("$156/month", text(quarter, R.id.tvMainPrice));
        assertEquals("the server's popular plan is not labelled", AppHost.str(R.string.payment_popular_plan), text(quarter, R.id.tvPromoSentence));
        View month = cell(plans, "1");
        // The 1-month plan carries no extra period and no promo, so both labels must be hidden or
        // empty.
        assertEquals("a plan without extra period shows one", "", text(month, R.id.tvExtraPeriod));
        assertEquals("", text(month, R.id.tvPromoSentence));
        // Only rows are counted here. Two are expected, Google Play first and card second, which
        // is the order the V2 and V3 tests rely on.
        assertEquals("the payment methods the server offers are not listed", 2, methodLabels(plans).size());
    }

    @Test
    public void extraPeriodFollowsThePickedPlan() throws Exception {
        AppHost.startServer();
        PaymentPlanActivity plans = openPlans(AppHost.login("amy@example.com", "secret1"));

        // Clicking the cell's container picks the plan, and the runFor below lets the method rows
        // rebind before they are read.
        cell(plans, "12").findViewById(R.id.paymentPlanContainer).performClick();
        AppHost.runFor(300);
        String extra = AppHost.str(R.string.payment_method_extra_period, "1");
        // Both rows show the same label, built with the plan's one extra period.
        assertEquals("the Google Play and card rows do not show the 12-month plan's extra period",
                List.of(extra, extra), methodLabels(plans));

        AppHost.runFor(600);
        cell(plans, "1").findViewById(R.id.paymentPlanContainer).performClick();
        AppHost.runFor(300);
        // Switching to a plan without an extra period must clear the label on every row, not only
        // add it when one exists.
        assertEquals("the payment rows keep the extra period of a plan no longer picked",
                List.of("", ""), methodLabels(plans));
        // The method list stays on screen after the switch; only its labels empty.
        assertTrue(plans.findViewById(R.id.payment_method_recycler_view).isShown());
    }
}
