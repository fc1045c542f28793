/*
 * Checks when the main screen asks the member to turn notifications on. The phone-level case is
 * set through the shadow NotificationManager. The app-level case is set by making all four of the
 * account's notify intervals -1 on the server before login. promptShows moves the clock past the
 * prompt's delay and polls the popups; it returns false instead of failing, so tests can also
 * assert that no prompt came. The gap and count tests write the SharedPreferences keys
 * FlagOfShowNotificationTime and FlagOfShowNotificationAlert directly, to move time or the count
 * without waiting.
 */
package com.telroren.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.main.SplashActivity;
import com.telroren.app.content.activity.setting.NotificationSettingActivity;
import com.telroren.app.content.activity.setting.SettingActivity;
import com.telroren.app.content.global.AppNotificationSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Job T4, the ask-to-turn-notifications-on prompt (AppNotificationSetting) that the main screen
 * shows when the phone's or every app notification is off, limited by the server's maxPromptNum
 * (3) and promptInterval (86400).
 */
@RunWith(RobolectricTestRunner.class)
public class T4NotificationPromptTest {

    /**
     * One hour in milliseconds, 3 600 000; the gap test moves the last prompt time back by
     * multiples of it.
     */
    private static final long HOUR = 3600 * 1000L;

    @Before
    public void setUp() {
        // no prompt pending, as in a new process
        AppHost.setStatic(AppNotificationSetting.class, "IsAlertShown", false);
        // Both flags are static, so without this a value left by an earlier test in the same class
        // loader would be seen here.
        AppHost.setStatic(AppNotificationSetting.class, "IsAllDisable", false);
    }

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    private static void phoneNotifications(boolean enabled) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the shadow's enabled state changes; the app sees it through NotificationManager.
        shadowOf(manager).setNotificationsEnabled(enabled);
    }

    /** Whether the prompt with this text shows (it comes one second after the screen). */
    private static boolean promptShows(int textRes) {
        String text = AppHost.str(textRes);
        // The clock moves 1500, past the one-second delay. waitFor then polls for up to 2000 and
        // returns its result, false when no prompt with the text shows.
        AppHost.advance(1500);
        return AppHost.waitFor(() -> AppHost.popupTexts().contains(text), 2000);
    }

    @Test
    public void promptWhenThePhoneHasNotificationsOff() throws Exception {
        AppHost.startServer();
        phoneNotifications(false);
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");

        assertTrue("no prompt while the phone has notifications off: " + AppHost.popupTexts(),
                promptShows(R.string.notification_setting_device_female));
        // clickPopup returns whether it found and clicked a button with that text.
        assertTrue(AppHost.clickPopup(AppHost.str(R.string.notification_setting_goto_setting)));
        Intent settings = null;
        // Every activity the main screen started is drained, and the last one with the
        // app-notification-settings action is kept, so other started screens do not matter.
        for (Intent next = shadowOf(main).getNextStartedActivity(); next != null; next = shadowOf(main).getNextStartedActivity()) {
            if (Settings.ACTION_APP_NOTIFICATION_SETTINGS.equals(next.getAction())) {
                settings = next;
            }
        }
        assertNotNull("the prompt's Settings did not open the phone's notification settings", settings);
        // The settings intent must name this app's package so that the phone opens this app's
        // page.
        assertEquals(main.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void promptWhenEveryAppNotificationIsOff() throws Exception {
        AppHost.startServer();
        StubServer.Account amy = AppHost.server.account("amy@example.com");
        // The test turns each app notification type off by setting its interval to -1; with all
        // four off, the app-level prompt text is expected.
        amy.receiveEmailNotifyInterval = -1;
        amy.receiveNotifyMsgInterval = -1;
        amy.receiveBrowseNotifyInterval = -1;
        amy.receiveYNNotifyInterval = -1;
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");

        assertTrue("no prompt while every app notification is off: " + AppHost.popupTexts(),
                promptShows(R.string.notification_setting_app_female));
        assertTrue(AppHost.clickPopup(AppHost.str(R.string.notification_setting_goto_setting)));
        // The prompt's settings button must go through SettingActivity, which in turn starts
        // NotificationSettingActivity.
        Activity setting = AppHost.openStarted(main, SettingActivity.class);
        AppHost.openStarted(setting, NotificationSettingActivity.class);
    }

    @Test
    public void promptKeepsTheServersGapAndCount() throws Exception {
        AppHost.startServer();
        phoneNotifications(false);
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");
        // The counters live in the SharedPreferences file named after the app_name string.
        SharedPreferences counters = main.getSharedPreferences(main.getString(R.string.app_name), Context.MODE_PRIVATE);
        String notNow = AppHost.str(R.string.notification_setting_cancel);

        assertTrue("no first prompt", promptShows(R.string.notification_setting_device_female));
        assertTrue(AppHost.clickPopup(notNow));

        // back on the main screen at once, and two hours later: within the gap, no prompt
        AppHost.resume(main);
        // Resuming right after a declined prompt falls within the gap, so no prompt may show.
        assertFalse("asked again at once", promptShows(R.string.notification_setting_device_female));
        // Moving the last prompt time back two hours (7 200 000 ms) must still count as inside the
        // server's gap.
        counters.edit().putLong("FlagOfShowNotificationTime", System.currentTimeMillis() - 2 * HOUR).commit();
        AppHost.resume(main);
        assertFalse("asked again two hours later, within the server's gap", promptShows(R.string.notification_setting_device_female));

        // after the gap, asked again up to the server's count of three
        for (int prompt = 2; prompt <= 3; prompt++) {
            // 1000 * 24 * HOUR is 1000 days, 86 400 000 000 ms, far past the gap. HOUR is a long,
            // so the product is computed as a long and does not overflow int.
            counters.edit().putLong("FlagOfShowNotificationTime", System.currentTimeMillis() - 1000 * 24 * HOUR).commit();
            AppHost.resume(main);
            assertTrue("no prompt " + prompt + " after the gap", promptShows(R.string.notification_setting_device_female));
            assertTrue(AppHost.clickPopup(notNow));
        }
        counters.edit().putLong("FlagOfShowNotificationTime", System.currentTimeMillis() - 1000 * 24 * HOUR).commit();
        AppHost.resume(main);
        // After prompts one to three the stored count is 3, the server's maximum, so even past the
        // gap a fourth must not come.
        assertFalse("asked a fourth time, over the server's count", promptShows(R.string.notification_setting_device_female));
        // The count must still be 3: the refused fourth try did not add to it.
        assertEquals(3, counters.getInt("FlagOfShowNotificationAlert", 0));
    }

    @Test
    public void promptCountStartsAgainAfterLogOut() throws Exception {
        AppHost.startServer();
        phoneNotifications(false);
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");
        assertTrue("no first prompt", promptShows(R.string.notification_setting_device_female));
        assertTrue(AppHost.clickPopup(AppHost.str(R.string.notification_setting_cancel)));
        // the member has been asked as often as the server allows
        main.getSharedPreferences(main.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                .putInt("FlagOfShowNotificationAlert", 3).commit();

        // With the count at 3 the account looks fully prompted, so the prompt can only return if
        // logging out clears the count.
        AppHost.tapDrawerRow(main, R.string.main_drawer_setting);
        Activity setting = AppHost.openStarted(main, SettingActivity.class);
        // The logout row is tapped only once the settings content is visible.
        AppHost.waitFor(() -> setting.findViewById(R.id.contentView).isShown(), 5000);
        setting.findViewById(R.id.rowLogout).performClick();
        assertTrue(AppHost.clickPopup(AppHost.str(R.string.general_logout)));
        // Logging out must end on SplashActivity before the member logs in again.
        AppHost.openStarted(setting, SplashActivity.class);

        AppHost.login("amy@example.com", "secret1");
        assertTrue("no prompt after logging out and in again: the count was not cleared",
                promptShows(R.string.notification_setting_device_female));
    }
}
