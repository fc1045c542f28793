package com.telroren.app.smoke.sd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.telroren.app.AppHost;
import com.telroren.app.content.MyApplication;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.payment.PaymentPlanActivity;
import com.telroren.app.content.activity.setting.SettingActivity;
import com.telroren.app.content.helper.WebPromptHelper;
import com.telroren.app.framework.other.PromptWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPromptTest {

    @After
    public void tearDown() {
        SdKit.stop();
    }

    static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    static WebView popupWebView() {
        java.util.List<View> views = SdKit.windowViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i).getClass().getName().equals("com.android.internal.policy.DecorView")) continue;
            WebView w = findWebView(views.get(i));
            if (w != null) return w;
        }
        return null;
    }

    /** The app goes to the background and the member comes back to the same screen. */
    static void comeBack(Activity screen) {
        MyApplication app = MyApplication.getApplication(screen);
        app.onActivitySaveInstanceState(screen, new Bundle());
        app.onActivityResumed(screen);
        SdKit.run(3000);
    }

    @Test
    public void promptOnComingBack() throws Exception {
        Activity main = SdKit.login("amy@example.com", "secret1");
        SdKit.server.webPrompts.put("M1001", new String[]{"Weekend offer", SdKit.server.baseUrl() + "/promo/weekend"});
        comeBack(main);
        System.out.println("SMOKE T5 popup " + SdKit.popupTexts());
        WebView wv = popupWebView();
        System.out.println("SMOKE T5 webview url " + (wv == null ? null : shadowOf(wv).getLastLoadedUrl()));
        // the page fails to load
        shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "offline", shadowOf(wv).getLastLoadedUrl());
        System.out.println("SMOKE T5 error page " + shadowOf(wv).getLastLoadDataWithBaseURL().data);
        // a link on the page: become VIP
        boolean handled = shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "action://type=redirect&page=becomevip&comefrom=yesno&custommessage=Like%20without%20limits");
        Intent plans = SdKit.started(main, PaymentPlanActivity.class, 3000);
        System.out.println("SMOKE T5 becomevip handled=" + handled + " -> " + plans + " " + (plans == null ? null : plans.getExtras()) + " popup now " + SdKit.popupTexts());

        // next prompt: a link to the settings, then one to the chat list while on the main screen
        SdKit.server.webPrompts.put("M1001", new String[]{"Settings", SdKit.server.baseUrl() + "/promo/settings"});
        comeBack(main);
        wv = popupWebView();
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "action://type=redirect&page=setting");
        System.out.println("SMOKE T5 setting -> " + SdKit.started(main, SettingActivity.class, 3000));
        SdKit.server.webPrompts.put("M1001", new String[]{"Chats", SdKit.server.baseUrl() + "/promo/chats"});
        comeBack(main);
        wv = popupWebView();
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "action://type=redirect&page=chatlisting");
        SdKit.run(500);
        System.out.println("SMOKE T5 chatlisting function=" + PushTest.function(main) + " popup " + SdKit.popupTexts());
        // a link without comefrom
        SdKit.server.webPrompts.put("M1001", new String[]{"VIP", SdKit.server.baseUrl() + "/promo/vip"});
        comeBack(main);
        wv = popupWebView();
        try {
            shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "action://type=redirect&page=becomevip");
            System.out.println("SMOKE T5 becomevip without comefrom -> " + SdKit.started(main, PaymentPlanActivity.class, 3000));
        } catch (Throwable t) {
            System.out.println("SMOKE T5 becomevip without comefrom CRASH " + t);
        }
    }

    @Test
    public void promptWebView() throws Exception {
        Activity main = SdKit.login("amy@example.com", "secret1");
        PromptWebView.SharedPromptView().show(main, SdKit.server.baseUrl() + "/page/about");
        SdKit.run(500);
        System.out.println("SMOKE T5p popup " + SdKit.popupTexts() + " shown=" + PromptWebView.SharedPromptView().isPromptViewShown());
        WebView wv = popupWebView();
        shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "offline", shadowOf(wv).getLastLoadedUrl());
        System.out.println("SMOKE T5p error page " + shadowOf(wv).getLastLoadDataWithBaseURL().data);
        PromptWebView.SharedPromptView().closePromptView();
        System.out.println("SMOKE T5p closed shown=" + PromptWebView.SharedPromptView().isPromptViewShown());
    }
}
