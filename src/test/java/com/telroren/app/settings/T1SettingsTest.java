/*
 * Drives the settings screens and checks each change both on the app's member
 * (AppGlobal.mMember()) and on the StubServer's account. The tests cover notification frequency,
 * receiving e-mail, disabling the account and logging out. They also cover a change that fails
 * without network, and check that closing the settings leaves no queued retries. openSettings and
 * choose are shared steps. choose must follow the tap that starts TypeSelectionActivity; it ticks
 * the option by its text and returns the result through finishTo. Every test starts a server, and
 * tearDown stops it.
 */
package com.telroren.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.main.LandingActivity;
import com.telroren.app.content.activity.main.SplashActivity;
import com.telroren.app.content.activity.memberprofile.edit.TypeSelectionActivity;
import com.telroren.app.content.activity.setting.NotificationSettingActivity;
import com.telroren.app.content.activity.setting.OtherSettingActivity;
import com.telroren.app.content.activity.setting.RemoveAccPopupActivity;
import com.telroren.app.content.activity.setting.SettingActivity;
import com.telroren.app.content.activity.setting.SettingFragment;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.framework.connection.authorization.TokenHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Job T1, settings: from the main screen's drawer to SettingActivity, the notification
 * frequencies, receive e-mail, disabling the account and logging out, checked on the screens and
 * in the stand-in server's state.
 */
@RunWith(RobolectricTestRunner.class)
public class T1SettingsTest {

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    /** Logs amy in and opens the settings from the drawer's "Settings" row. */
    private static Activity openSettings() {
        Activity main = AppHost.login("amy@example.com", "secret1");
        AppHost.tapDrawerRow(main, R.string.main_drawer_setting);
        Activity setting = AppHost.openStarted(main, SettingActivity.class);
        // contentView turns VISIBLE once the settings have loaded; the test waits up to 5 s.
        AppHost.waitFor(() -> setting.findViewById(R.id.contentView).getVisibility() == View.VISIBLE, 5000);
        return setting;
    }

    /** Picks the option with this text on the selection screen the parent started, and hands the result back. */
    private static void choose(Activity parent, String option) {
        // Returns the intent of the selection screen the parent just started, or null after 5 s.
        Intent started = AppHost.started(parent, TypeSelectionActivity.class, 5000);
        assertNotNull(parent.getClass().getSimpleName() + " opened no selection screen", started);
        Activity type = AppHost.open(started);
        // Finds the row by its text, then clicks that row's rbSelect radio button.
        View row = AppHost.row(type.findViewById(R.id.type_recycler_view), option);
        assertNotNull("the selection screen offers no \"" + option + "\"", row);
        row.findViewById(R.id.rbSelect).performClick();
        // Finishes the selection screen and delivers its result to parent.
        AppHost.finishTo(type, parent, started);
    }

    @Test
    public void changesFromTheSettingsReachTheServer() throws Exception {
        AppHost.startServer();
        // amy is the server's account record; the test reads its fields directly after each
        // change.
        StubServer.Account amy = AppHost.server.account("amy@example.com");
        Activity setting = openSettings();
        assertTrue("the settings screen shows no receive e-mail row",
                AppHost.visibleTexts(setting).contains(setting.getString(R.string.setting_receive_email)));

        // notification frequency: who viewed me, at most once a day
        setting.findViewById(R.id.rowNotification).performClick();
        Activity notif = AppHost.openStarted(setting, NotificationSettingActivity.class);
        notif.findViewById(R.id.rowNotifyBrowseRecord).performClick();
        choose(notif, "At most once a day");
        // 1440 minutes is one day. The wait is on the app's member, and the server's record is
        // checked after it.
        AppHost.waitFor(() -> AppGlobal.mMember().mReceiveBrowseNotifyInterval == 1440, 5000);
        assertEquals("the chosen frequency did not reach the account", 1440, amy.receiveBrowseNotifyInterval);
        assertEquals("the member's own setting did not change", 1440, AppGlobal.mMember().mReceiveBrowseNotifyInterval);
        // A change that succeeds must leave no popup.
        assertTrue("an alert showed after a good change: " + AppHost.popupTexts(), AppHost.popupTexts().isEmpty());
        // Closed by hand so the settings screen is on top again for the next row.
        notif.finish();

        // receive e-mail: no
        setting.findViewById(R.id.rowReceiveEmail).performClick();
        choose(setting, setting.getString(R.string.type_select_not_receive));
        // Picking not-receive must turn mSubscribeEDM off in the app and subscribeEDM off on the
        // server.
        AppHost.waitFor(() -> !AppGlobal.mMember().mSubscribeEDM, 5000);
        assertFalse("turning e-mail off did not reach the account", amy.subscribeEDM);

        // disable the account
        setting.findViewById(R.id.rowOthers).performClick();
        Activity other = AppHost.openStarted(setting, OtherSettingActivity.class);
        assertTrue("other settings offer no way to disable the account",
                AppHost.visibleTexts(other).contains(other.getString(R.string.setting_disable_ac)));
        other.findViewById(R.id.rowDelAcc).performClick();
        // The confirmation is a separate popup activity, opened from the intent that other
        // settings started.
        Intent startedRemove = AppHost.started(other, RemoveAccPopupActivity.class, 8000);
        Activity remove = AppHost.open(startedRemove);
        assertTrue("the popup does not ask to disable the account",
                AppHost.visibleTexts(remove).contains(remove.getString(R.string.prompt_acc_disable_title)));
        remove.findViewById(R.id.tvConfirm).performClick();
        AppHost.waitFor(remove::isFinishing, 5000);
        // accActive going false on the server is what marks the account disabled.
        assertFalse("disabling did not reach the account", amy.accActive);
        assertTrue("the popup stayed open after disabling", remove.isFinishing());
        AppHost.finishTo(remove, other, startedRemove);
        // Finishing the popup back to other settings must close that screen too.
        assertTrue("other settings stayed open after the account was disabled", other.isFinishing());
    }

    @Test
    public void logOutFromTheSettings() throws Exception {
        AppHost.startServer();
        Activity setting = openSettings();
        // Captured before logging out, since logging out must clear Selected_TokenInfo.
        String refresh = TokenHelper.Selected_TokenInfo.mRefreshToken;
        assertTrue("the server knows no session before logging out", AppHost.server.refreshTokens.containsKey(refresh));

        setting.findViewById(R.id.rowLogout).performClick();
        AppHost.idle();
        // The expected question is built by formatting the logout message with the app name.
        assertTrue("no log-out question: " + AppHost.popupTexts(),
                AppHost.popupTexts().contains(setting.getString(R.string.setting_logout_msg, setting.getString(R.string.app_name))));
        assertTrue(AppHost.clickPopup(setting.getString(R.string.general_logout)));
        Activity splash = AppHost.openStarted(setting, SplashActivity.class);
        // follow moves on through the activities started after the splash until a LandingActivity
        // appears, for up to 15 s.
        Activity end = AppHost.follow(splash, a -> a instanceof LandingActivity, 15000);

        assertTrue("after logging out the app is not on the landing screen: " + end, end instanceof LandingActivity);
        assertEquals("the app still keeps a token", null, TokenHelper.Selected_TokenInfo);
        // The server may drop the session after the app has moved on, so the test waits for the
        // token to leave refreshTokens.
        AppHost.waitFor(() -> !AppHost.server.refreshTokens.containsKey(refresh), 8000);
        assertFalse("the server still keeps the logged-out session", AppHost.server.refreshTokens.containsKey(refresh));
    }

    @Test
    public void aFrequencyChangeTheServerDidNotGetIsKeptOff() throws Exception {
        AppHost.startServer();
        StubServer.Account amy = AppHost.server.account("amy@example.com");
        Activity setting = openSettings();
        setting.findViewById(R.id.rowNotification).performClick();
        Activity notif = AppHost.openStarted(setting, NotificationSettingActivity.class);

        // the network is gone while the member picks "Off" for chat messages
        AppHost.pointAppAt("http://127.0.0.1:9");
        notif.findViewById(R.id.rowNotifyChat).performClick();
        // The chat row's choice is stored in mReceiveEmailNotifyInterval on both sides, which is
        // what the assertions below read.
        choose(notif, "Off");
        AppHost.waitFor(() -> !AppHost.popupTexts().isEmpty(), 8000);
        String popup = String.join(" ", AppHost.popupTexts());
        assertTrue("no connection error shown: " + popup, popup.contains(notif.getString(R.string.Connection_Fail_ErrorResponse)));
        // Both values must still be 0: the app must not keep a value the server never confirmed.
        assertEquals("the app took a change the server never got", 0, AppGlobal.mMember().mReceiveEmailNotifyInterval);
        assertEquals(0, amy.receiveEmailNotifyInterval);
        assertTrue(AppHost.clickPopup(notif.getString(R.string.general_confirm)));

        // back on the network, the next pick goes through (the failed one no longer blocks it)
        AppHost.pointAppAt(AppHost.server.baseUrl());
        notif.findViewById(R.id.rowNotifyChat).performClick();
        choose(notif, "Off");
        // Off is stored as -1 once the server accepts it.
        AppHost.waitFor(() -> AppGlobal.mMember().mReceiveEmailNotifyInterval == -1, 5000);
        assertEquals("the retried change did not reach the account", -1, amy.receiveEmailNotifyInterval);
        assertTrue("an alert showed after the retried change: " + AppHost.popupTexts(), AppHost.popupTexts().isEmpty());
    }

    @Test
    public void leavingTheSettingsBeforeTheChatRightAnswerStopsWaitingForIt() throws Exception {
        AppHost.startServer();
        Activity main = AppHost.login("amy@example.com", "secret1");
        // the server holds its answers until the member has left the settings again
        synchronized (AppHost.server) {
            AppHost.tapDrawerRow(main, R.string.main_drawer_setting);
            Intent started = AppHost.started(main, SettingActivity.class, 5000);
            AppHost.finishTo(AppHost.open(started), main, started);
        }
        // Lets 2 s of main-looper time pass after the lock is released, so the answers and
        // anything they schedule get processed.
        AppHost.runFor(2000);
        // Walks the main looper's pending messages by reflection, starting at mMessages and
        // following each message's next field.
        for (Message m = (Message) AppHost.field(Looper.getMainLooper().getQueue(), "mMessages"); m != null;
                m = (Message) AppHost.field(m, "next")) {
            // A callback whose class name starts with SettingFragment$ belongs to a nested or
            // anonymous class of SettingFragment, so any such message means the closed settings
            // still have work queued.
            assertFalse("the closed settings keep retrying the chat right's answer",
                    m.getCallback() != null && m.getCallback().getClass().getName().startsWith(SettingFragment.class.getName() + "$"));
        }
    }
}
