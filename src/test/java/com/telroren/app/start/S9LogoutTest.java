/*
 * Tests logging out from the settings screen and then logging in as another member. The test opens
 * the settings from the drawer, confirms Log out and follows the SplashActivity it starts to the
 * landing screen. It checks that the token is gone from memory and from SharedPreferences, and
 * that the StubServer has dropped Amy's refresh token and logged out every device. A fresh process
 * then logs in as Bella.
 */
package com.telroren.app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.main.LandingActivity;
import com.telroren.app.content.activity.main.SplashActivity;
import com.telroren.app.content.activity.setting.SettingActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.framework.connection.authorization.TokenHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** S9 Log out from the settings, back to the landing screen, and log in as another member. */
@RunWith(RobolectricTestRunner.class)
public class S9LogoutTest {

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    @Test
    public void logoutEndsTheSessionAndAnotherMemberLogsIn() throws Exception {
        StubServer server = AppHost.startServer();
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");
        // Kept so the server's token map can be checked for Amy's session after the app has
        // dropped its copy.
        String amysRefresh = TokenHelper.Selected_TokenInfo.mRefreshToken;

        AppHost.tapDrawerRow(main, R.string.main_drawer_setting);
        Activity settings = AppHost.openStarted(main, SettingActivity.class);
        assertTrue("the settings should offer Log out",
                AppHost.waitFor(() -> settings.findViewById(R.id.rowLogout) != null && settings.findViewById(R.id.rowLogout).isShown(), 8000));
        settings.findViewById(R.id.rowLogout).performClick();
        // clickPopup's boolean is asserted, so a missing confirm dialog fails here.
        assertTrue("Log out asks to confirm: " + AppHost.popupTexts(), AppHost.clickPopup(AppHost.str(R.string.general_logout)));

        Activity splash = AppHost.openStarted(settings, SplashActivity.class);
        assertTrue("the start screen is told it follows a logout", splash.getIntent().getBooleanExtra("kFlag_isLogout", false));
        assertNull("the token is dropped", TokenHelper.Selected_TokenInfo);
        assertTrue("the saved token is dropped", RuntimeEnvironment.getApplication()
                .getSharedPreferences("AccessTokenPrefs", Context.MODE_PRIVATE).getAll().isEmpty());
        Activity landing = AppHost.follow(splash, a -> a instanceof LandingActivity, 15000);
        assertTrue("a logout should end on the landing screen, not " + landing, landing instanceof LandingActivity);
        // The logout reaches the server after the screen changes, so the test waits first; the
        // assertion below under the lock decides the result.
        AppHost.waitFor(() -> !server.refreshTokens.containsKey(amysRefresh), 8000);
        synchronized (server) {
            assertFalse("the server should have ended Amy's session", server.refreshTokens.containsKey(amysRefresh));
            for (StubServer.Device d : server.devices.values()) {
                // Checks every device record, so no device stays logged in.
                assertFalse("the device should no longer be logged in on the server", d.loggedIn);
            }
        }

        // Starts a new process so that nothing from Amy's session is still held in memory.
        AppHost.freshProcess();
        AppHost.login("bella@example.com", "secret2");
        assertEquals("the other member is now the one logged in", server.account("bella@example.com").pkey, AppGlobal.LoginUserPkey);
        assertEquals("Bella", AppGlobal.mMember().mName);
    }
}
