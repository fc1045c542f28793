/*
 * Covers the payment history reached through the settings screen and the cancelling of a recurring
 * card payment. openPaymentHistory logs in and walks the drawer, the settings screen and its VIP
 * records row to the history list. The first test seeds a payment record and a recurring flag on
 * the server account. It then follows the hint's link into the cancel screen and checks the
 * server, the popup and the screen's text after cancelling. The second test stops the server,
 * pulls the list to refresh, and checks that the spinner stops once the error is reported.
 */
package com.telroren.app.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.payment.CancelRecurringActivity;
import com.telroren.app.content.activity.setting.PaymentRecordListActivity;
import com.telroren.app.content.activity.setting.SettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** V4: the payment history (PaymentRecordListActivity) from the settings, and cancelling a recurring card payment (CancelRecurringActivity). */
@RunWith(RobolectricTestRunner.class)
public class V4PaymentHistoryTest {

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    /** Logs amy in and opens the payment history from the settings' VIP records row. */
    private static Activity openPaymentHistory() {
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");
        AppHost.tapDrawerRow(main, R.string.main_drawer_setting);
        Activity settings = AppHost.openStarted(main, SettingActivity.class);
        settings.findViewById(R.id.rowVIPRecords).performClick();
        // Each step takes the activity the previous tap asked to start, so drawer, settings row
        // and records list must come in this order.
        return AppHost.openStarted(settings, PaymentRecordListActivity.class);
    }

    @Test
    public void historyAndCancelRecurring() throws Exception {
        StubServer server = AppHost.startServer();
        StubServer.Account amy = server.account("amy@example.com");
        // The account is changed while holding the server's monitor, so the record and the
        // recurring flag are in place together for any code that locks the server before reading
        // them.
        synchronized (server) {
            amy.hasRecurring = true;
            StubServer.PaymentRecord record = new StubServer.PaymentRecord();
            record.pkey = "PR1";
            record.platform = "paydollar";
            record.item = "VIP 1 month";
            record.currency = "HKD";
            record.amount = "198";
            record.createdDate = "2026-11-18 10:00:00";
            record.settledDate = "2026-11-18 10:00:00";
            amy.payments.add(record);
        }
        Activity records = openPaymentHistory();
        RecyclerView list = records.findViewById(R.id.payment_record_recycler_view);
        // More than one item is awaited: the seeded record plus at least one other row.
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1, 5000);
        assertNotNull("the payment history does not show the server's record", AppHost.row(list, "VIP 1 month"));

        TextView hint = null;
        // Every row is scanned, and when several hold tvOther, the last one found is used.
        for (View row : AppHost.rows(list)) {
            if (row.findViewById(R.id.tvOther) != null) {
                hint = row.findViewById(R.id.tvOther);
            }
        }
        assertNotNull("the payment history offers no way to cancel", hint);
        Spanned text = (Spanned) hint.getText();
        // Only clickable spans are collected, and exactly one is expected: the cancel link.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("the cancel hint has no link", 1, links.length);
        // The span is clicked directly, as a tap on the linked text would do.
        links[0].onClick(hint);
        Intent started = AppHost.started(records, CancelRecurringActivity.class, 8000);
        assertNotNull("the cancel link did not open the cancel screen", started);
        // The cancel screen learns from this extra that a recurring payment exists, matching the
        // flag seeded above.
        assertTrue(started.getBooleanExtra("hasRecurring", false));
        Activity cancel = AppHost.open(started);

        View cancelLink = cancel.findViewById(R.id.tvPaydollar_2);
        assertEquals("a recurring payment is not offered for cancelling", View.VISIBLE, cancelLink.getVisibility());
        cancelLink.performClick();
        // Waits for both the server's flag to clear and the screen to hide the link, since either
        // can come first.
        AppHost.waitFor(() -> !amy.hasRecurring && cancel.findViewById(R.id.tvPaydollar_2).getVisibility() != View.VISIBLE, 5000);
        assertFalse("the cancel did not reach the server", amy.hasRecurring);
        assertFalse(amy.cancelledRecurringDate.isEmpty());
        assertTrue("the server's answer is not shown: " + AppHost.popupTexts(),
                AppHost.popupTexts().contains("Your recurring payment has been cancelled."));
        // The sentence carries the cancel date the server stored, which proves the screen shows
        // the server's answer.
        assertEquals("the cancel screen does not say when the recurring payment was cancelled",
                "Your recurring payment was cancelled on " + amy.cancelledRecurringDate + ".",
                ((TextView) cancel.findViewById(R.id.tvPaydollar_1)).getText().toString());
        // Only the link hides; the explaining text stays.
        assertEquals(View.GONE, cancel.findViewById(R.id.tvPaydollar_2).getVisibility());
    }

    /** Without the mend, a pull-to-refresh that fails keeps its spinner turning after the error alert, for as long as the screen is open. */
    @Test
    public void aFailedPullToRefreshStopsTheSpinner() throws Exception {
        AppHost.startServer();
        Activity records = openPaymentHistory();
        RecyclerView list = records.findViewById(R.id.payment_record_recycler_view);
        assertTrue("the payment history loads", AppHost.waitFor(() -> list.getAdapter() != null, 5000));

        // the server goes away; the member pulls the list down
        AppHost.stopServer();
        // A layout pass gives the views their sizes; without it, the touch events below land
        // outside the refresh layout.
        AppHost.layout(records);
        SwipeRefreshLayout pull = records.findViewById(R.id.sl);
        long now = SystemClock.uptimeMillis();
        // A drag from y 50 down to y 600. The down event is at 50, then eleven moves run from 100
        // to 600 every 50 px, each stamped y ms after the start, then the up comes at 700 ms.
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 50, 0));
        for (int y = 100; y <= 600; y += 50) {
            pull.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 200, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now + 700, MotionEvent.ACTION_UP, 200, 600, 0));
        // The spinner starts from the gesture alone; the refresh callback has not run yet.
        assertTrue("the pull starts the spinner", pull.isRefreshing());
        // what the spinner does once it settles (its view animation does not run here)
        ((SwipeRefreshLayout.OnRefreshListener) AppHost.field(pull, "mListener")).onRefresh();
        assertTrue("the failed refresh is reported: " + AppHost.popupTexts(),
                AppHost.waitFor(() -> AppHost.popupTexts().toString().contains("(Error: "), 20000));
        // Checked after the alert, so a spinner left turning after the error fails here.
        assertFalse("the spinner still turns after the error", pull.isRefreshing());
    }
}
