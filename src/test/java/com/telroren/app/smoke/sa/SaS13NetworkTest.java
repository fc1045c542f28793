package com.telroren.app.smoke.sa;

import static com.telroren.app.smoke.sa.SaKit.*;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.main.LandingActivity;
import com.telroren.app.framework.connection.authorization.AppExceptionLogHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SaS13NetworkTest {
    @After
    public void tearDown() {
        stopServer();
    }

    static String savedLogs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("weDate", Context.MODE_PRIVATE).getString("Flag_AppExceptionLogs", "");
    }

    @Test
    public void serverDownRetryAndLog() throws Exception {
        freshProcess();
        StubServer probe = StubServer.start(0);
        int port = probe.port();
        probe.stop();
        AppHost.pointAppAt("http://127.0.0.1:" + port);
        Activity sp = launch(null);
        waitFor(() -> popup() != null, 20000);
        log("server down popup " + popupTexts());
        check(popupTexts().contains(str(R.string.general_retry)), "retry dialog");
        check(popupTexts().toString().contains("(Error: 108:49:12:3:"), "error code shown (SplashActivity 49)");
        run(500);
        log("saved exception logs: " + savedLogs().length() + " chars");
        check(savedLogs().contains("AppStatus"), "exception log kept");

        server = StubServer.start(port);
        server.dailyPromote = false;
        clickPopupButton(str(R.string.general_retry));
        Activity land = follow(sp, a -> a instanceof LandingActivity, 20000);
        check(land instanceof LandingActivity, "retry goes on to landing");

        login("amy@example.com", "secret1");
        run(2000);
        log("server got exception logs: " + server.exceptionLogs.size());
        check(!server.exceptionLogs.isEmpty() && server.exceptionLogs.get(0).contains("AppStatus"), "exception log uploaded");
        run(500);
        log("saved after upload: '" + savedLogs() + "'");
        check(!savedLogs().contains("AppStatus"), "uploaded logs not kept for another upload");
    }

    @Test
    public void noNetwork() throws Exception {
        startServer();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        Activity sp = launch(null);
        waitFor(() -> popup() != null, 10000);
        log("no network popup " + popupTexts());
        check(popupTexts().toString().contains(str(R.string.NoNetwork_Error)), "no-network message");
        Shadows.shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        clickPopupButton(str(R.string.general_retry));
        Activity land = follow(sp, a -> a instanceof LandingActivity, 20000);
        check(land instanceof LandingActivity, "retry after the network is back");
    }
}
