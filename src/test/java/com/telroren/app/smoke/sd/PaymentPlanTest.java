package com.telroren.app.smoke.sd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.payment.PaymentPlanActivity;
import com.telroren.app.content.activity.payment.PaymentPlanActivity_BK;
import com.telroren.app.content.payment.PayDollarActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentPlanTest {

    @After
    public void tearDown() {
        SdKit.stop();
    }

    private PaymentPlanActivity openPlans(Activity main) {
        Intent i = new Intent(main, PaymentPlanActivity.class);
        i.putExtra("comeFrom", "browse");
        PaymentPlanActivity plans = Robolectric.buildActivity(PaymentPlanActivity.class, i).setup().get();
        SdKit.run(2500);
        return plans;
    }

    @Test
    public void planScreen() throws Exception {
        Activity main = SdKit.login("amy@example.com", "secret1");
        PaymentPlanActivity plans = openPlans(main);
        System.out.println("SMOKE V1 plans " + AppHost.visibleTexts(plans));
        RecyclerView grid = plans.findViewById(R.id.payment_plan_recycler_view);
        RecyclerView methods = plans.findViewById(R.id.payment_method_recycler_view);
        System.out.println("SMOKE V1 grid count " + grid.getAdapter().getItemCount() + " methods " + methods.getAdapter().getItemCount());
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 480, grid.getMeasuredHeight());
        System.out.println("SMOKE V1 grid children " + grid.getChildCount());
        if (grid.getChildCount() > 1) {
            grid.getChildAt(1).findViewById(R.id.paymentPlanContainer).performClick();
            SdKit.run(600);
        }
        AppHost.writePng(plans, new File("target-sd/v1-plans.png"));
        System.out.println("SMOKE V1 after tap " + AppHost.visibleTexts(plans));
    }

    @Test
    public void googlePlayUnpaid() throws Exception {
        Activity main = SdKit.login("amy@example.com", "secret1");
        PaymentPlanActivity plans = openPlans(main);
        RecyclerView methods = plans.findViewById(R.id.payment_method_recycler_view);
        methods.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        methods.layout(0, 0, 480, methods.getMeasuredHeight());
        System.out.println("SMOKE V2 methods children " + methods.getChildCount());
        // no store on the device: tap google play
        methods.getChildAt(0).findViewById(R.id.paymentMethodContainer).performClick();
        SdKit.run(3000);
        System.out.println("SMOKE V2 no-store popup " + SdKit.popupTexts());
        System.out.println("SMOKE V2 vip " + SdKit.server.account("amy@example.com").vipExpireDate);
    }

    @Test
    public void googlePlayStandInStore() throws Exception {
        SdKit.installBillingStandIn();
        Activity main = SdKit.login("amy@example.com", "secret1");
        PaymentPlanActivity plans = openPlans(main);
        RecyclerView methods = plans.findViewById(R.id.payment_method_recycler_view);
        methods.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        methods.layout(0, 0, 480, methods.getMeasuredHeight());
        java.lang.reflect.Field f = PaymentPlanActivity.class.getDeclaredField("mETIABHelper");
        f.setAccessible(true);
        System.out.println("SMOKE V2s helper status " + ((com.telroren.app.content.payment.google.iab.ETIabHelper) f.get(plans)).mHelperStatus);
        methods.getChildAt(0).findViewById(R.id.paymentMethodContainer).performClick();
        SdKit.run(4000);
        System.out.println("SMOKE V2s purchase popup " + SdKit.popupTexts());
        SdKit.clickPopup(SdKit.s(R.string.general_confirm));
        SdKit.run(500);
        // restore
        plans.findViewById(R.id.tvRestore).performClick();
        SdKit.run(4000);
        System.out.println("SMOKE V2s restore visible=" + plans.findViewById(R.id.tvRestore).getVisibility() + " popup " + SdKit.popupTexts());
        for (stubserver.StubServer.Order o : SdKit.server.orders.values()) System.out.println("SMOKE V2s order " + o.ref + " " + o.platform + " " + o.productID + " " + o.status);
        System.out.println("SMOKE V2s vip " + SdKit.server.account("amy@example.com").vipExpireDate);
    }

    @Test
    public void payDollarUnpaid() throws Exception {
        Activity main = SdKit.login("amy@example.com", "secret1");
        PaymentPlanActivity plans = openPlans(main);
        RecyclerView methods = plans.findViewById(R.id.payment_method_recycler_view);
        methods.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        methods.layout(0, 0, 480, methods.getMeasuredHeight());
        methods.getChildAt(1).findViewById(R.id.paymentMethodContainer).performClick();
        Intent next = SdKit.started(plans, PayDollarActivity.class, 8000);
        Activity pd = AppHost.open(next);
        System.out.println("SMOKE V3 reached " + pd.getClass().getSimpleName() + " url=" + pd.getIntent().getStringExtra("redirectURL"));
        SdKit.run(4000);
        System.out.println("SMOKE V3 texts " + AppHost.visibleTexts(pd) + " popups " + SdKit.popupTexts());
        android.webkit.WebView wv = pd.findViewById(R.id.paydollar_webview);
        System.out.println("SMOKE V3 loaded " + shadowOf(wv).getLastLoadedUrl());
        // the stand-in gateway's page sends the browser on to its fail page
        String url = shadowOf(wv).getLastLoadedUrl();
        String html = new String(new java.net.URL(url).openStream().readAllBytes());
        System.out.println("SMOKE V3 gateway page " + html);
        String fail = html.replaceAll("(?s).*url=([^\"]*)\".*", "$1");
        boolean handled = shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, fail);
        SdKit.run(500);
        System.out.println("SMOKE V3 fail handled=" + handled + " popups " + SdKit.popupTexts());
        SdKit.clickPopup(SdKit.s(R.string.general_confirm));
        SdKit.run(300);
        System.out.println("SMOKE V3 finishing=" + pd.isFinishing());
        System.out.println("SMOKE V3 vip " + SdKit.server.account("amy@example.com").vipExpireDate);
    }

    @Test
    public void oldPlanScreenWithFeaturePages() throws Exception {
        Activity main = SdKit.login("amy@example.com", "secret1");
        PaymentPlanActivity_BK plans = Robolectric.buildActivity(PaymentPlanActivity_BK.class, new Intent(main, PaymentPlanActivity_BK.class)).setup().get();
        SdKit.run(2500);
        System.out.println("SMOKE V1bk " + AppHost.visibleTexts(plans));
    }
}
