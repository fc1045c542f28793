package com.telroren.app.smoke.sd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.setting.NotificationSettingActivity;
import com.telroren.app.content.activity.setting.SettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotifyPromptTest {

    @After
    public void tearDown() {
        SdKit.stop();
    }

    @Test
    public void deviceNotificationsOff() throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(false);
        Activity main = SdKit.login("amy@example.com", "secret1");
        SdKit.run(1500);
        System.out.println("SMOKE T4 popup " + SdKit.popupTexts());
        SdKit.clickPopup(main.getString(R.string.notification_setting_goto_setting));
        Intent next = shadowOf(main).getNextStartedActivity();
        while (next != null && next.getComponent() != null) next = shadowOf(main).getNextStartedActivity();
        System.out.println("SMOKE T4 settings intent " + next + " " + (next == null ? null : next.getExtras()));
    }

    @Test
    public void appNotificationsOff() throws Exception {
        StubSetup.allIntervalsOff = true;
        SdKit.server = stubserver.StubServer.start(0);
        stubserver.StubServer.Account amy = SdKit.server.account("amy@example.com");
        amy.receiveEmailNotifyInterval = -1; amy.receiveNotifyMsgInterval = -1; amy.receiveBrowseNotifyInterval = -1; amy.receiveYNNotifyInterval = -1;
        Activity main = SdKit.loginOn(SdKit.server, "amy@example.com", "secret1");
        SdKit.run(1500);
        System.out.println("SMOKE T4a popup " + SdKit.popupTexts());
        SdKit.clickPopup(main.getString(R.string.notification_setting_goto_setting));
        Activity setting = SdKit.openStarted(main, SettingActivity.class);
        Activity notif = SdKit.openStarted(setting, NotificationSettingActivity.class);
        System.out.println("SMOKE T4a -> " + notif.getClass().getSimpleName() + " " + AppHost.visibleTexts(notif));
    }

    static class StubSetup {
        static boolean allIntervalsOff;
    }
}
