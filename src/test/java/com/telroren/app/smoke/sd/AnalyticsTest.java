package com.telroren.app.smoke.sd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.payment.PayDollarActivity;
import com.telroren.app.framework.Pixel.AppPixel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalyticsTest {

    @After
    public void tearDown() {
        SdKit.stop();
    }

    static void dump(String label) {
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) {
            if (l.tag.equals("GoogleAnalytics") || l.tag.equals("FirebaseAnalytics") || l.tag.equals("AdWordsConversion") || l.tag.startsWith("CampaignTracking") || l.tag.contains("Campaign"))
                System.out.println("SMOKE " + label + " " + l.tag + ": " + l.msg);
        }
        ShadowLog.clear();
    }

    @Test
    public void analyticsOnPathsAndCardSuccessInTestOnly() throws Exception {
        Activity main = SdKit.login("amy@example.com", "secret1");
        dump("T6 start");
        // the gateway (in this test only) answers success: the app logs the purchase, shows success
        Intent i = new Intent(main, PayDollarActivity.class)
                .putExtra("redirectURL", SdKit.server.baseUrl() + "/PayDollar/Pay?orderRef=PDX&successUrl=" + SdKit.server.baseUrl() + "/PayDollar/Success")
                .putExtra("productID", "vip_3mth");
        Activity pd = AppHost.open(i);
        SdKit.run(1500);
        WebView wv = pd.findViewById(R.id.paydollar_webview);
        // a load error, then the member taps the retry link on the error page
        shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "offline", i.getStringExtra("redirectURL"));
        boolean handled = shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, i.getStringExtra("redirectURL"));
        SdKit.run(1500);
        System.out.println("SMOKE T6 retry link handled=" + handled + " popups " + SdKit.popupTexts());
        dump("T6 retry");
        Activity pd2 = AppHost.open(i);
        SdKit.run(1500);
        WebView wv2 = pd2.findViewById(R.id.paydollar_webview);
        shadowOf(wv2).getWebViewClient().shouldOverrideUrlLoading(wv2, SdKit.server.baseUrl() + "/PayDollar/Success?Ref=PDX");
        SdKit.run(1500);
        System.out.println("SMOKE T6 success popups " + SdKit.popupTexts() + " server vip=" + SdKit.server.account("amy@example.com").vipExpireDate);
        dump("T6 success");
        new com.telroren.app.framework.gcm.MyCampaignTrackingReceiver().onReceive(main,
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dgoogle%26utm_medium%3Dcpc%26utm_campaign%3Dspring"));
        AppPixel.LogProductByPeriod_GooglePay(main, "vip_12mth");
        AppPixel.LogGooglePlayPurchase(main);
        AppPixel.LogBankInPurchase(main);
        AppPixel.LogSignUp(main);
        dump("T6 direct");
    }
}
