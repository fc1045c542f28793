/*
 * Covers two startup failures: a stopped stub server and no active network. After the failure
 * popup appears, each test restores the cause, presses Retry and follows activities to the landing
 * screen. The first test also reads the exception log kept in the "weDate" preferences and checks
 * that it names the failed AppStatus request. It then logs in, waits for the server's
 * exceptionLogs to receive that entry, and checks that the entry is gone from the phone
 * afterwards.
 */
package com.telroren.app.start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.main.LandingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

/**
 * S13 Network errors: the retry dialog with its error code, a retry once the server is back, the
 * exception log kept on the phone and uploaded (AppExceptionLogHelper) after the next login.
 */
@RunWith(RobolectricTestRunner.class)
public class S13NetworkErrorTest {

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    private static String keptLogs() {
        // Gives an empty string when no log has been kept, so the contains checks below fail
        // instead of throwing.
        return RuntimeEnvironment.getApplication().getSharedPreferences("weDate", Context.MODE_PRIVATE)
                .getString("Flag_AppExceptionLogs", "");
    }

    @Test
    public void serverDownShowsRetryAndTheLogIsUploadedLater() throws Exception {
        StubServer down = AppHost.startServer();
        // The port is kept before stopping, so the replacement server can listen on the same
        // address the app was started against.
        int port = down.port();
        down.stop();
        Activity splash = AppHost.launch(null);
        String retry = AppHost.str(R.string.general_retry);
        assertTrue("a failed start request should show the retry dialog: " + AppHost.popupTexts(),
                AppHost.waitFor(() -> AppHost.popupTexts().contains(retry), 20000));
        // Only the prefix "(Error: 108:49:12:3:" is compared, so whatever follows the last colon
        // may vary.
        assertTrue("the dialog gives the error code of the start screen's request: " + AppHost.popupTexts(),
                AppHost.popupTexts().toString().contains("(Error: 108:49:12:3:"));
        assertTrue("the failure should be kept in the exception log", keptLogs().contains("AppStatus"));

        StubServer server = StubServer.start(port);
        server.dailyPromote = false;
        // AppHost.server is pointed at the new instance because it replaces the one startServer
        // returned.
        AppHost.server = server;
        AppHost.clickPopup(retry);
        Activity landing = AppHost.follow(splash, a -> a instanceof LandingActivity, 20000);
        assertTrue("a retry with the server back should go on to the landing screen, not " + landing,
                landing instanceof LandingActivity);

        AppHost.login("amy@example.com", "secret1");
        assertTrue("the kept log should reach the server (AddExceptionDetails)",
                AppHost.waitFor(() -> server.exceptionLogs.toString().contains("AppStatus"), 5000));
        // Once uploaded, the entry is no longer in the kept log, so it is not sent a second time.
        assertFalse("an uploaded log is not kept for another upload", keptLogs().contains("AppStatus"));
    }

    @Test
    public void noNetworkShowsItsMessageAndRetryGoesOn() throws Exception {
        AppHost.startServer();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the ConnectivityManager report no connection while the
        // splash screen starts.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity splash = AppHost.launch(null);
        String noNetwork = AppHost.str(R.string.NoNetwork_Error);
        assertTrue("without a network the member should be told so: " + AppHost.popupTexts(),
                AppHost.waitFor(() -> AppHost.popupTexts().toString().contains(noNetwork), 10000));
        // A connected Wi-Fi network is restored before Retry is pressed, so the retried request
        // finds a network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AppHost.clickPopup(AppHost.str(R.string.general_retry));
        Activity landing = AppHost.follow(splash, a -> a instanceof LandingActivity, 20000);
        assertTrue("a retry with the network back should go on to the landing screen, not " + landing,
                landing instanceof LandingActivity);
    }
}
