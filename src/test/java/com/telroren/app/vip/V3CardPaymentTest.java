/*
 * Runs the card payment flow out to the gateway and back without any payment. payByCard taps the
 * card method row and waits for the card payment activity to load a gateway URL. gatewayNext
 * fetches that page over HTTP and pulls out the address it forwards to. goTo hands an address to
 * the page's WebViewClient the way the WebView would on navigation. The tests follow the fail and
 * cancel addresses and check that the page closes and that the server leaves the member without
 * VIP.
 */
package com.telroren.app.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.payment.PaymentPlanActivity;
import com.telroren.app.content.payment.PayDollarActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

/** V3: paying a VIP plan by card (PreCheckout, then PayDollarActivity on the stand-in gateway, which is never paid). */
@RunWith(RobolectricTestRunner.class)
public class V3CardPaymentTest {

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    /** Taps the card row of the plan screen; returns the card payment page once it has loaded the gateway. */
    private static Activity payByCard(PaymentPlanActivity plans) {
        // The plan screen drops method taps within 2 s of the last one (its clock starts at 0).
        AppHost.advance(2100);
        // Row 1 is the card method. The advance above puts 2100 ms, past the 2 s window, between
        // the screen's starting clock and this tap.
        AppHost.rows(plans.findViewById(R.id.payment_method_recycler_view)).get(1)
                .findViewById(R.id.paymentMethodContainer).performClick();
        Activity page = AppHost.openStarted(plans, PayDollarActivity.class);
        WebView web = page.findViewById(R.id.paydollar_webview);
        // Robolectric's WebView records the last URL given to it instead of loading it, so a
        // non-null value means the page asked for the gateway.
        AppHost.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null, 5000);
        assertNotNull("the card page did not open the gateway", shadowOf(web).getLastLoadedUrl());
        return page;
    }

    /** Follows the gateway's page as the browser would: the address its page sends the browser on to. */
    private static String gatewayNext(Activity page) throws Exception {
        String url = shadowOf((WebView) page.findViewById(R.id.paydollar_webview)).getLastLoadedUrl();
        // The URL is really fetched from the server, which answers with the gateway page.
        try (InputStream in = new URL(url).openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // (?s) lets .* cross line breaks. The match keeps what follows url= up to the next
            // double quote, so a page holding url=X" yields X. With no url= in the page,
            // replaceAll returns the whole page unchanged and the caller's contains check fails.
            return html.replaceAll("(?s).*url=([^\"]*)\".*", "$1");
        }
    }

    private static boolean goTo(Activity page, String url) {
        WebView web = page.findViewById(R.id.paydollar_webview);
        // Calls the page's own WebViewClient directly. A result of true means the app took over
        // this address instead of letting the WebView load it.
        boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        // Idling runs work the client posted, such as showing an alert, before the caller checks
        // for it.
        AppHost.idle();
        return handled;
    }

    @Test
    public void unpaidCardPaymentDoesNotMakeVip() throws Exception {
        StubServer server = AppHost.startServer();
        PaymentPlanActivity plans = V1PlansTest.openPlans(AppHost.login("amy@example.com", "secret1"));
        Activity page = payByCard(plans);
        String fail = gatewayNext(page);
        assertTrue("the gateway does not send the browser to its fail page: " + fail, fail.contains("/PayDollar/Fail"));
        assertTrue(goTo(page, fail));

        assertTrue("the member is not told the payment failed: " + AppHost.popupTexts(),
                AppHost.popupTexts().contains(AppHost.str(R.string.payment_fail)));
        // Confirming the failure alert is what finishes the card page.
        AppHost.clickPopup(AppHost.str(R.string.general_confirm));
        assertTrue("the card page stays open after the failure", page.isFinishing());
        StubServer.Account amy = server.account("amy@example.com");
        assertFalse("an unpaid card payment made the member VIP on the server", server.isVip(amy));
        // Exactly one order was made for this attempt, and it must still be unpaid.
        assertEquals(1, server.orders.size());
        assertEquals("the order is not left unpaid", "unpaid", server.orders.values().iterator().next().status);
    }

    @Test
    public void cancelledCardPaymentClosesWithoutVip() throws Exception {
        StubServer server = AppHost.startServer();
        PaymentPlanActivity plans = V1PlansTest.openPlans(AppHost.login("amy@example.com", "secret1"));
        Activity page = payByCard(plans);
        // The cancel address is built from the server's base URL instead of being read from the
        // gateway page.
        assertTrue(goTo(page, server.baseUrl() + "/PayDollar/Cancel"));
        assertTrue("a cancelled payment does not close the card page", page.isFinishing());
        // A cancel closes the page without any alert, unlike a failure.
        assertTrue("a cancelled payment shows an alert: " + AppHost.popupTexts(), AppHost.popupTexts().isEmpty());
        assertFalse("a cancelled card payment made the member VIP", server.isVip(server.account("amy@example.com")));
    }
}
