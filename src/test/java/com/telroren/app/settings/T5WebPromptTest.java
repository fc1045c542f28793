package com.telroren.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.MyApplication;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.payment.PaymentPlanActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job T5, server web prompts: when the member comes back to the app, WebPromptHelper asks
 * /api/WebPrompt/RequestShowWebView; a prompt the stand-in server holds for the member shows in a
 * popup web view whose action links open the app's screens.
 */
@RunWith(RobolectricTestRunner.class)
public class T5WebPromptTest {

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    /** The member leaves the app and comes back to the same screen (the app re-opens its session). */
    private static void comeBack(MainContentActivity main) {
        MyApplication.getApplication(main).onActivitySaveInstanceState(main, new Bundle());
        AppHost.resume(main);
    }

    /** The web view of the open web prompt popup, or null. */
    private static WebView promptWebView() {
        for (View root : AppHost.windowViews()) {
            View web = root.findViewById(R.id.wvContent);
            if (web instanceof WebView && web.isShown()) {
                return (WebView) web;
            }
        }
        return null;
    }

    private static void holdPrompt(String title, String path) {
        synchronized (AppHost.server) {
            AppHost.server.webPrompts.put("M1001", new String[]{title, AppHost.server.baseUrl() + path});
        }
    }

    /** The member taps a link on the prompt's page. */
    private static void tapLink(WebView web, String url) {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        AppHost.idle();
    }

    @Test
    public void promptShowsAndItsLinkOpensThePlans() throws Exception {
        AppHost.startServer();
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");
        holdPrompt("Weekend offer", "/promo/weekend");

        comeBack(main);
        AppHost.waitFor(() -> promptWebView() != null, 5000);
        WebView web = promptWebView();
        assertNotNull("no web prompt when coming back: " + AppHost.popupTexts(), web);
        assertTrue("the prompt's title is not shown", AppHost.popupTexts().contains("Weekend offer"));
        assertEquals(AppHost.server.baseUrl() + "/promo/weekend", shadowOf(web).getLastLoadedUrl());
        assertFalse("the server still holds the shown prompt", AppHost.server.webPrompts.containsKey("M1001"));

        tapLink(web, "mailto:help@example.com");
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertNotNull("an e-mail link opened no mail app", mail);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com", String.valueOf(mail.getData()));

        tapLink(web, "action://type=redirect&page=becomevip&comefrom=yesno&custommessage=Like%20without%20limits");
        Intent plans = AppHost.started(main, PaymentPlanActivity.class, 8000);
        assertNotNull("the link did not open the VIP plans", plans);
        assertEquals("yesNo", plans.getStringExtra("comeFrom"));
        assertEquals("Like without limits", plans.getStringExtra("desc"));
        assertNull("the prompt stayed open after its link", promptWebView());
    }

    @Test
    public void noPromptOnAnErrorAnswerAndTheErrorsOfAPrompt() throws Exception {
        AppHost.startServer();
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");

        // the server has no prompt for the member: it answers with an error, nothing shows
        comeBack(main);
        AppHost.runFor(1500);
        assertNull("a prompt showed on the server's error answer", promptWebView());

        // the next time it has one, it shows (the error answer did not leave the helper stuck)
        holdPrompt("VIP", "/promo/vip");
        comeBack(main);
        AppHost.waitFor(() -> promptWebView() != null, 5000);
        WebView web = promptWebView();
        assertNotNull("no prompt after an earlier error answer", web);

        // its page cannot load: the error page, with a retry link to the page
        String page = AppHost.server.baseUrl() + "/promo/vip";
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", page);
        String errorPage = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue("no error text on the failed page", errorPage.contains(AppHost.str(R.string.base_promptview_webview_errormsg)));
        assertTrue("no retry link to the page", errorPage.contains("href='" + page + "'"));

        // a link to the plans that names no campaign still opens them
        tapLink(web, "action://type=redirect&page=becomevip");
        Intent plans = AppHost.started(main, PaymentPlanActivity.class, 8000);
        assertNotNull("a plans link without a campaign did not open the plans", plans);
        assertNull(plans.getStringExtra("comeFrom"));
    }
}
