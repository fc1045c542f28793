package com.telroren.app.smoke.sd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telroren.app.AppHost;
import com.telroren.app.content.MyApplication;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.main.SplashActivity;
import com.telroren.app.framework.fcm.MyFcmListenerService;
import com.telroren.app.framework.fcm.MyInstanceIDListenerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {

    @After
    public void tearDown() {
        SdKit.stop();
    }

    static void push(String... kv) {
        Intent i = new Intent("com.google.firebase.MESSAGING_EVENT");
        i.putExtra("from", "12345");
        for (int k = 0; k < kv.length; k += 2) i.putExtra(kv[k], kv[k + 1]);
        Robolectric.buildService(MyFcmListenerService.class, i).create().startCommand(0, 1);
        SdKit.run(1500);
    }

    static int function(Activity main) throws Exception {
        java.lang.reflect.Field f = MainContentActivity.class.getDeclaredField("mCurrentFunction");
        f.setAccessible(true);
        return f.getInt(main);
    }

    @Test
    public void pushInBackgroundThenTap() throws Exception {
        Activity main = SdKit.login("amy@example.com", "secret1");
        System.out.println("SMOKE T3 devices " + SdKit.server.devices.keySet() + " local token " + com.telroren.app.framework.gcm.PlayServiceHelper.loadGCMRegistrationID(main));
        System.out.println("SMOKE T3 main function before " + function(main));
        // the app goes to the background
        MyApplication app = MyApplication.getApplication(main);
        app.onActivitySaveInstanceState(main, new Bundle());
        System.out.println("SMOKE T3 foreground=" + app.isForeground());

        push("title", "New message", "message", "David: Hi Amy!", "isChatNotification", "1", "badge", "3",
                "notificationType", "Chat", "image", "/photos/p2.png");
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        System.out.println("SMOKE T3 notifications " + all.size());
        Notification n = all.get(all.size() - 1);
        System.out.println("SMOKE T3 title=" + n.extras.getString(Notification.EXTRA_TITLE) + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " channel=" + n.getChannelId() + " largeIcon=" + (n.getLargeIcon() != null));
        for (Intent b : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (b.getAction() != null && b.getAction().contains("BADGE")) System.out.println("SMOKE T3 badge broadcast " + b.getExtras());
        }
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        System.out.println("SMOKE T3 tap intent " + tap + " extras " + tap.getExtras());

        // the member taps it: the app opens on the chat list
        Activity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        Activity end = AppHost.follow(splash, a -> a instanceof MainContentActivity, 15000);
        SdKit.run(1500);
        System.out.println("SMOKE T3 tapped -> " + end.getClass().getSimpleName() + " function=" + (end instanceof MainContentActivity ? function(end) : -9)
                + " texts " + AppHost.visibleTexts(end));
        for (String[] l : SdKit.server.notificationLogs) System.out.println("SMOKE T3 server log " + java.util.Arrays.toString(l));
    }

    @Test
    public void browsePushTapAndForeground() throws Exception {
        Activity main = SdKit.login("amy@example.com", "secret1");
        // foreground: no notification
        push("title", "Someone viewed you", "message", "Eric viewed your profile", "isBrowseNotification", "1");
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("SMOKE T3f foreground notifications " + shadowOf(nm).getAllNotifications().size());
        MyApplication.getApplication(main).onActivitySaveInstanceState(main, new Bundle());
        push("title", "Someone viewed you", "message", "Eric viewed your profile", "isBrowseNotification", "1");
        List<Notification> all = shadowOf(nm).getAllNotifications();
        Intent tap = shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
        Activity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        Activity end = AppHost.follow(splash, a -> a instanceof MainContentActivity, 15000);
        SdKit.run(1000);
        System.out.println("SMOKE T3b tapped -> " + end.getClass().getSimpleName() + " function=" + (end instanceof MainContentActivity ? function(end) : -9));
    }

    @Test
    public void tokenRefresh() throws Exception {
        Activity main = SdKit.login("amy@example.com", "secret1");
        Intent i = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
        MyInstanceIDListenerService s = Robolectric.buildService(MyInstanceIDListenerService.class, i).create().get();
        s.onStartCommand(i, 0, 1);
        SdKit.run(1000);
        System.out.println("SMOKE T3t token=" + s.getFCMToken() + " server devices " + SdKit.server.devices.keySet());
    }

    @Test
    public void foregroundScreensRefresh() throws Exception {
        Activity main = SdKit.login("amy@example.com", "secret1");
        // David writes to Amy while her conversation with him is open
        Activity chat = AppHost.open(new Intent(main, com.telroren.app.content.activity.chat.ChatDetailActivity.class)
                .putExtra("memberKey", "M2001").putExtra("memberName", "David"));
        SdKit.run(2000);
        System.out.println("SMOKE T3c chat before " + AppHost.visibleTexts(chat));
        synchronized (SdKit.server) {
            stubserver.StubServer.Message m = new stubserver.StubServer.Message();
            m.pkey = "MSGX1"; m.from = "M2001"; m.to = "M1001"; m.text = "Are you free on Saturday?"; m.time = System.currentTimeMillis();
            java.lang.reflect.Field f = SdKit.server.getClass().getDeclaredField("messages");
            f.setAccessible(true);
            Object msgs = f.get(SdKit.server);
            if (msgs instanceof java.util.Map) ((java.util.Map<String, Object>) msgs).put(m.pkey, m);
            else ((java.util.List<Object>) msgs).add(m);
        }
        push("title", "David", "message", "Are you free on Saturday?", "isChatNotification", "1", "badge", "1");
        SdKit.run(2000);
        System.out.println("SMOKE T3c chat after " + AppHost.visibleTexts(chat));
    }

    @Test
    public void chatListRefreshesInForeground() throws Exception {
        Activity main = SdKit.login("amy@example.com", "secret1");
        ((MainContentActivity) main).changeFunction(3);
        SdKit.run(2000);
        System.out.println("SMOKE T3l chats before " + AppHost.visibleTexts(main));
        synchronized (SdKit.server) {
            stubserver.StubServer.Message m = new stubserver.StubServer.Message();
            m.pkey = "MSGX2"; m.from = "M2002"; m.to = "M1001"; m.text = "Hello from Eric"; m.time = System.currentTimeMillis();
            SdKit.server.messages.add(m);
        }
        push("title", "Eric", "message", "Hello from Eric", "isChatNotification", "1", "badge", "1");
        SdKit.run(3000);
        System.out.println("SMOKE T3l chats after " + AppHost.visibleTexts(main));
    }
}
