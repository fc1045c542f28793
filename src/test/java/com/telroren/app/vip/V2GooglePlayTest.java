/*
 * Checks that a Google Play purchase the billing service never completes leaves the member without
 * VIP. The test waits until the app's billing helper is bound and ready, taps the first payment
 * method row, and then inspects the popups, the server's account and orders, and the app's cached
 * member. The installed billing service answers every buy request as cancelled by the user.
 */
package com.telroren.app.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.payment.PaymentPlanActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.payment.google.iab.ETIabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.StubServer;

/** V2: buying a VIP plan through Google Play (ETIabHelper on the billing stand-in, a store that is never paid). */
@RunWith(RobolectricTestRunner.class)
public class V2GooglePlayTest {

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    @Test
    public void unpaidPurchaseDoesNotMakeVip() throws Exception {
        StubServer server = AppHost.startServer();
        AppHost.installBillingStandIn();
        PaymentPlanActivity plans = V1PlansTest.openPlans(AppHost.login("amy@example.com", "secret1"));
        // The helper is a private field of the plan screen, read by its name.
        ETIabHelper billing = (ETIabHelper) AppHost.field(plans, "mETIABHelper");
        // onResume starts a second setup while the first is on its way; a purchase needs the one in use
        AppHost.waitFor(() -> billing.mHelperStatus == ETIabHelper.HelperStatus_Ready
                && (Boolean) AppHost.field(AppHost.field(billing, "mHelper"), "mSetupDone"), 5000);
        // Asserted after the wait so that a store that never became ready fails here with a clear
        // message.
        assertEquals("the app did not find the store", ETIabHelper.HelperStatus_Ready, billing.mHelperStatus);

        List<View> methods = AppHost.rows(plans.findViewById(R.id.payment_method_recycler_view));
        // Row 0 is the Google Play method on the plan screen.
        methods.get(0).findViewById(R.id.paymentMethodContainer).performClick();
        AppHost.waitFor(() -> AppHost.popupTexts().contains(AppHost.str(R.string.payment_purchase_information)), 8000);
        List<String> shown = AppHost.popupTexts();
        assertTrue("the member is not told how the purchase ended: " + shown,
                shown.contains(AppHost.str(R.string.payment_purchase_information)));
        assertFalse("an unpaid purchase is reported as a success: " + shown,
                String.join(" ", shown).contains(AppHost.str(R.string.payment_status_PurchaseSuccess)));

        StubServer.Account amy = server.account("amy@example.com");
        assertFalse("an unpaid Google Play purchase made the member VIP on the server", server.isVip(amy));
        assertEquals("", amy.vipExpireDate);
        assertTrue("the app takes the member for VIP after an unpaid purchase: " + AppGlobal.mMember().mVipExpireDate,
                AppGlobal.mMember().mVipExpireDate == null || AppGlobal.mMember().mVipExpireDate.isEmpty());
        // Every order is checked, so any order made during the attempt must be in a state other
        // than paid. Having no orders at all also passes.
        for (StubServer.Order order : server.orders.values()) {
            assertFalse("a Google Play order counts as paid: " + order.status, "paid".equals(order.status));
        }
    }
}
