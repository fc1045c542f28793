package com.telroren.app.smoke.sa;

import static com.telroren.app.smoke.sa.SaKit.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.main.LandingActivity;
import com.telroren.app.content.activity.main.SplashActivity;
import com.telroren.app.framework.connection.authorization.TokenHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaS1StartTest {
    @After
    public void tearDown() {
        stopServer();
    }

    @Test
    public void freshStartLanding() throws Exception {
        startServer();
        Activity a = start(20000);
        log("S1 fresh " + name(a) + " " + AppHost.visibleTexts(a));
        check(a instanceof LandingActivity, "fresh start ends on landing");
    }

    @Test
    public void savedLoginAutoLogin() throws Exception {
        startServer();
        login("amy@example.com", "secret1");
        String tokenBefore = TokenHelper.Selected_TokenInfo.mAccessToken;
        freshProcess();
        Activity a = start(20000);
        log("S1 restart at once " + AppHost.visibleTexts(a));
        run(2500);
        log("S1 restart " + name(a) + " " + AppHost.visibleTexts(a));
        check(a instanceof MainContentActivity, "restart with a saved login ends on main screen");
    }

    @Test
    public void checkAutoLoginByDevice() throws Exception {
        startServer();
        login("amy@example.com", "secret1");
        // the saved login is gone on the device (e.g. data of the token store lost), the device is the same
        freshProcess();
        RuntimeEnvironment.getApplication().getSharedPreferences("AccessTokenPrefs", Context.MODE_PRIVATE).edit().clear().commit();
        Activity a = start(20000);
        log("S1 device auto-login " + name(a));
        check(a instanceof MainContentActivity, "CheckAutoLogin hands back a token for this device's logged-in member");

        // log out, then start again: landing
        com.telroren.app.content.helper.AccountHelper.SharedHelper(a).doLogout(a);
        Activity sp = follow(a, x -> x instanceof SplashActivity, 5000);
        run(1500);
        freshProcess();
        RuntimeEnvironment.getApplication().getSharedPreferences("AccessTokenPrefs", Context.MODE_PRIVATE).edit().clear().commit();
        a = start(20000);
        log("S1 after logout " + name(a));
        check(a instanceof LandingActivity, "after logout CheckAutoLogin says not logged in");
    }

    @Test
    public void maintenance() throws Exception {
        startServer();
        server.maintenance = true;
        Activity sp = launch(null);
        waitFor(() -> popup() != null, 8000);
        log("S1 maintenance popup " + popupTexts());
        check(popupTexts().contains(str(R.string.general_close)), "maintenance dialog with Close");
    }

    @Test
    public void forceUpdate() throws Exception {
        startServer();
        server.forceUpdate = "1";
        Activity sp = launch(null);
        waitFor(() -> popup() != null, 8000);
        log("S1 force update popup " + popupTexts());
        check(clickPopupButton(str(R.string.alert_update_confirm_now)), "update now button");
        Intent i = nextStarted(sp);
        log("S1 update intent " + i);
        check(i != null && Intent.ACTION_VIEW.equals(i.getAction()), "update opens the store");
    }

    @Test
    public void optionalUpdateSkip() throws Exception {
        startServer();
        server.forceUpdate = "2";
        Activity sp = launch(null);
        waitFor(() -> popup() != null, 8000);
        log("S1 optional update popup " + popupTexts());
        check(clickPopupButton(str(R.string.general_skip)), "skip button");
        Activity a = follow(sp, x -> x instanceof LandingActivity, 10000);
        check(a instanceof LandingActivity, "skip continues to landing: " + name(a));
    }
}
