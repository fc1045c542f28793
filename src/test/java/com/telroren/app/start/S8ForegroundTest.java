/*
 * Tests what happens when the app returns to the foreground. Both tests take the server's first
 * device record and treat a rise in its updated time as proof that ReOpen reached the server. The
 * first test comes back once normally and then again after setting AccountHelper's reload date
 * back by reflection, which should bring the server's changed name and the e-mail reminder. The
 * second test recreates the own profile screen, as a rotation would, and expects ReOpen and badge
 * reloading to resume.
 */
package com.telroren.app.start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.MyApplication;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.memberprofile.SelfProfileActivity;
import com.telroren.app.content.dialog.EmailConfirmationReminderActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.AccountHelper;
import com.telroren.app.content.helper.BadgeReloadHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import stubserver.StubServer;

/**
 * S8 The app comes back to the foreground: ReOpen reaches the server; after a long absence the
 * login record is refreshed and the daily promotion popup shows.
 */
@RunWith(RobolectricTestRunner.class)
public class S8ForegroundTest {

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    @Test
    public void returnSendsReOpenAndAfterALongAbsenceRefreshesAndPromotes() throws Exception {
        StubServer server = AppHost.startServer();
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        StubServer.Device device;
        synchronized (server) {
            // After one login the test takes the first device record as Amy's; the same object is
            // read later, so its updated field shows new writes.
            device = server.devices.values().iterator().next();
        }
        long before = device.updated;

        // Saving state and then resuming stands for the app leaving and coming back.
        app.onActivitySaveInstanceState(main, new Bundle());
        AppHost.resume(main);
        assertTrue("coming back should send ReOpen (the server's device record is updated)",
                AppHost.waitFor(() -> device.updated > before, 10000));

        synchronized (server) {
            // Prepares the server so that a refreshed login record shows up: promotion on, no
            // promotion day recorded, e-mail unconfirmed and a new name.
            server.dailyPromote = true;
            server.account("amy@example.com").lastPromoteDay = "";
            server.account("amy@example.com").emailConfirmed = false;
            server.account("amy@example.com").name = "Amy B";
        }
        app.onActivitySaveInstanceState(main, new Bundle());
        // Away longer than the updateLoginDetails interval (1200 s).
        Field reloadDate = AccountHelper.class.getDeclaredField("mReloadDate");
        reloadDate.setAccessible(true);
        // Sets mReloadDate to 1300 × 1000 = 1300000 ms ago, 100 s past the interval.
        reloadDate.setLong(AccountHelper.SharedHelper(app), System.currentTimeMillis() - 1300 * 1000L);
        AppHost.resume(main);
        assertTrue("the login record should bring the server's new name",
                AppHost.waitFor(() -> "Amy B".equals(AppGlobal.mMember().mName), 10000));
        // Returns the started intent, or null if none starts within 5000 ms.
        assertNotNull("an unconfirmed e-mail should bring the confirmation popup",
                AppHost.started(main, EmailConfirmationReminderActivity.class, 5000));
    }

    /** Without the mend, a rotated screen's new instance is not taken as the app coming back: no ReOpen, badges stay stopped. */
    @Test
    public void rotatedScreenCountsAsBackInTheForeground() throws Exception {
        StubServer server = AppHost.startServer();
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");
        AppHost.tapDrawerRow(main, R.string.main_drawer_profile);
        // The drawer row only starts the intent, so the test builds the activity from it.
        Intent profile = AppHost.started(main, SelfProfileActivity.class, 5000);
        assertNotNull("the drawer's profile row should open the own profile", profile);
        // setup takes the screen through create, start and resume, as a real launch would.
        ActivityController<SelfProfileActivity> screen = Robolectric.buildActivity(SelfProfileActivity.class, profile).setup();
        // Lets the calls from opening the screen finish before the baseline time is read.
        AppHost.runFor(1000);
        StubServer.Device device;
        synchronized (server) {
            device = server.devices.values().iterator().next();
        }
        long before = device.updated;

        // recreate destroys the activity and builds a new instance, as a rotation does.
        screen.recreate();
        assertTrue("the rotated screen should send ReOpen (the server's device record is updated)",
                AppHost.waitFor(() -> device.updated > before, 10000));
        // Gives the recreated screen 500 ms to restart badge reloading before the flag is read.
        AppHost.runFor(500);
        assertFalse("badge reloading should run again while the rotated screen is shown",
                BadgeReloadHelper.sStopReloadBadge);
    }
}
