/*
 * Tests the launcher start against the stub server. A first start ends on landing; after
 * AppHost.login and freshProcess, a second start ends on the main screen with the saved member's
 * key in AppGlobal.LoginUserPkey and a logged-in device on the server. A barred account must see
 * the busy dialog both when logging in by hand and at the next start. The server's maintenance and
 * forceUpdate flags must raise their own dialogs. deviceLoggedIn scans the server's devices under
 * its lock.
 */
package com.telroren.app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.main.LandingActivity;
import com.telroren.app.content.activity.main.LoginActivity;
import com.telroren.app.content.global.AppGlobal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import stubserver.StubServer;

/**
 * S1 Start: the launcher's startup chain (AppStatus, GetAppURL, GetCulture, CheckAutoLogin) ends
 * on the landing screen, or on the main screen with a valid saved login; its status dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class S1StartTest {

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    @Test
    public void startEndsOnLandingThenOnMainWithASavedLogin() throws Exception {
        StubServer server = AppHost.startServer();
        Activity first = AppHost.startFromLauncher(LandingActivity.class, 20000);
        assertTrue("a first start should end on the landing screen, not " + first, first instanceof LandingActivity);

        AppHost.login("amy@example.com", "secret1");
        // The second start runs after freshProcess, so it has to reach the main screen through
        // what the login saved.
        AppHost.freshProcess();
        Activity again = AppHost.startFromLauncher(MainContentActivity.class, 20000);
        assertTrue("a start with a saved login should end on the main screen, not " + again,
                again instanceof MainContentActivity);
        assertEquals("the auto-login should be Amy's", server.account("amy@example.com").pkey, AppGlobal.LoginUserPkey);
        assertTrue("the server should have the device logged in for Amy", deviceLoggedIn(server, AppGlobal.LoginUserPkey));
    }

    @Test
    public void barredMemberSeesTheBlockDialogAtLoginAndAtTheNextStart() throws Exception {
        StubServer server = AppHost.startServer();
        // The account is barred under the server's lock before any request reaches it.
        synchronized (server) {
            server.account("amy@example.com").appBlocked = true;
        }
        Activity landing = AppHost.startFromLauncher(LandingActivity.class, 20000);
        landing.findViewById(R.id.btnLogin).performClick();
        Activity login = AppHost.openStarted(landing, LoginActivity.class);
        ((android.widget.EditText) login.findViewById(R.id.email)).setText("amy@example.com");
        ((android.widget.EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.btnLogin).performClick();
        String busy = AppHost.str(R.string.DataLoader_Retry_Busy);
        assertTrue("a barred member should see the block dialog after logging in: " + AppHost.popupTexts(),
                AppHost.waitFor(() -> AppHost.popupTexts().contains(busy), 10000));
        assertTrue("the block dialog offers Close", AppHost.popupTexts().contains(AppHost.str(R.string.general_close)));
        // started waits 500 ms for a MainContentActivity intent, and null means none was started.
        assertTrue("a barred member should not reach the main screen", AppHost.started(login, MainContentActivity.class, 500) == null);

        // Counts how often the busy text has already been shown, so the wait below needs a new
        // showing rather than the one left over from the login.
        int shown = Collections.frequency(AppHost.popupTexts(), busy);
        AppHost.freshProcess();
        Activity start = AppHost.launch(null);
        assertTrue("the start with the saved login should show the block dialog again: " + AppHost.popupTexts(),
                AppHost.waitFor(() -> Collections.frequency(AppHost.popupTexts(), busy) > shown, 10000));
        // Only 2 s are given because the point is that the main screen never appears. follow
        // returns whatever activity it reached.
        Activity end = AppHost.follow(start, a -> a instanceof MainContentActivity, 2000);
        assertFalse("a barred member should not reach the main screen at the start", end instanceof MainContentActivity);
    }

    @Test
    public void maintenanceAndOptionalUpdateDialogs() throws Exception {
        StubServer server = AppHost.startServer();
        server.maintenance = true;
        AppHost.launch(null);
        assertTrue("maintenance should show the server's message: " + AppHost.popupTexts(),
                AppHost.waitFor(() -> AppHost.popupTexts().toString().contains("under maintenance"), 10000));
        assertTrue("the maintenance dialog offers Close", AppHost.popupTexts().contains(AppHost.str(R.string.general_close)));

        AppHost.freshProcess();
        // Maintenance is cleared first, so the second start gets past it to the update check.
        server.maintenance = false;
        // With forceUpdate set to "2", the dialog is expected to offer Skip as well as Update now.
        server.forceUpdate = "2";
        Activity splash = AppHost.launch(null);
        assertTrue("an optional update should offer Skip: " + AppHost.popupTexts(),
                AppHost.waitFor(() -> AppHost.popupTexts().contains(AppHost.str(R.string.general_skip)), 10000));
        assertTrue("the update dialog offers Update now", AppHost.popupTexts().contains(AppHost.str(R.string.alert_update_confirm_now)));
        AppHost.clickPopup(AppHost.str(R.string.general_skip));
        Activity end = AppHost.follow(splash, a -> a instanceof LandingActivity, 15000);
        assertTrue("skipping the update should go on to the landing screen, not " + end, end instanceof LandingActivity);
    }

    private static boolean deviceLoggedIn(StubServer server, String pkey) {
        synchronized (server) {
            // A device counts only if it is logged in and its memberPkey equals pkey. Devices of
            // other members, and logged-out devices of the same member, are passed over.
            for (StubServer.Device d : server.devices.values()) {
                if (d.loggedIn && pkey.equals(d.memberPkey)) {
                    return true;
                }
            }
            // Also reached when the device map is empty.
            return false;
        }
    }
}
