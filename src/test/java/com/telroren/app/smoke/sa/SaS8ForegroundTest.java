package com.telroren.app.smoke.sa;

import static com.telroren.app.smoke.sa.SaKit.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.telroren.app.AppHost;
import com.telroren.app.content.MyApplication;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.managephoto.UploadPhotoActivity;
import com.telroren.app.content.activity.userbcchat.UserBCChatMsgPopupActivity;
import com.telroren.app.content.dialog.ContactFillInReminderActivity;
import com.telroren.app.content.dialog.EmailConfirmationReminderActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.AccountHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SaS8ForegroundTest {
    @After
    public void tearDown() {
        stopServer();
    }

    Intent popupAfterLogin(String email, String pw) throws Exception {
        freshProcess();
        Activity main = login(email, pw);
        run(1500);
        Intent i = nextStarted(main);
        log("daily promote for " + email + ": " + i);
        if (i != null) {
            Activity pop = open(i);
            run(500);
            log("  shows " + AppHost.visibleTexts(pop));
        }
        return i;
    }

    static boolean is(Intent i, Class<?> c) {
        return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(c.getName());
    }

    @Test
    public void dailyPromotePopups() throws Exception {
        startServer();
        server.dailyPromote = true;
        check(is(popupAfterLogin("frank@example.com", "secret6"), UploadPhotoActivity.class), "no photos: upload photo popup");
        check(is(popupAfterLogin("cindy@example.com", "secret3"), ContactFillInReminderActivity.class), "no contact: contact fill-in popup");
        synchronized (server) {
            server.account("amy@example.com").emailConfirmed = false;
        }
        check(is(popupAfterLogin("amy@example.com", "secret1"), EmailConfirmationReminderActivity.class), "e-mail not confirmed: confirmation popup");
        synchronized (server) {
            server.account("bella@example.com").emailConfirmed = true;
        }
        check(is(popupAfterLogin("bella@example.com", "secret2"), UserBCChatMsgPopupActivity.class), "no greeting yet: fate message popup");
        check(popupAfterLogin("bella@example.com", "secret2") == null, "once a day only");
    }

    @Test
    public void backToForeground() throws Exception {
        startServer();
        Activity main = login("amy@example.com", "secret1");
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        StubServer.Device d;
        synchronized (server) {
            d = server.devices.values().iterator().next();
        }
        long before = d.updated;
        // to the background and back
        app.onActivitySaveInstanceState(main, new Bundle());
        run(300);
        resume(main);
        run(2000);
        check(d.updated > before, "ReOpen sent on return (device record updated)");

        // away longer than updateLoginDetails: login record refreshed, daily promotion checked
        synchronized (server) {
            server.dailyPromote = true;
            server.account("amy@example.com").lastPromoteDay = "";
            server.account("amy@example.com").emailConfirmed = false;
            server.account("amy@example.com").name = "Amy B";
        }
        app.onActivitySaveInstanceState(main, new Bundle());
        Field f = AccountHelper.class.getDeclaredField("mReloadDate");
        f.setAccessible(true);
        f.setLong(AccountHelper.SharedHelper(app), System.currentTimeMillis() - 1300 * 1000L);
        resume(main);
        run(3000);
        log("member name now " + AppGlobal.mMember().mName);
        check("Amy B".equals(AppGlobal.mMember().mName), "login record refreshed the member");
        Intent i = nextStarted(main);
        log("popup on return " + i);
        check(is(i, EmailConfirmationReminderActivity.class), "daily promotion popup on return");
    }
}
