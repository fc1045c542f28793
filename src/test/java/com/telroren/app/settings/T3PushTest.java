/*
 * Tests the app's push handling under Robolectric. push builds the Intent that Firebase would
 * deliver, runs MyFcmListenerService through create and startCommand, and waits until the service
 * stops itself. notifications reads what the app posted from the shadow NotificationManager, and
 * tapNewest replays the newest notification's tap until the main screen opens. Tests that expect a
 * notification call toBackground first: the foreground test shows that a chat push then posts
 * none. The token test clears FirebaseInstanceId's static instance to get a new token, runs
 * MyInstanceIDListenerService, and then reads the server's device map.
 */
package com.telroren.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.MyApplication;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.framework.fcm.MyFcmListenerService;
import com.telroren.app.framework.fcm.MyInstanceIDListenerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import stubserver.StubServer;

/**
 * Job T3, push messages: a message delivered to MyFcmListenerService as the Firebase stand-in
 * delivers it shows a notification whose tap opens the app on the right page, and a new push
 * token (MyInstanceIDListenerService) reaches the stand-in server's device state.
 */
@RunWith(RobolectricTestRunner.class)
public class T3PushTest {

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    /**
     * Delivers a push message with these data pairs, as Firebase starts the app's service, and
     * waits until the service has handled it (it stops itself).
     */
    private static void push(String... data) {
        // The action and the sender extra make the Intent a message delivery. Each later pair of
        // arguments becomes one string extra, so push("badge", "3") adds badge=3. An odd argument
        // count throws ArrayIndexOutOfBoundsException on the last key.
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra(FirebaseMessagingService.EXTRA_FROM, "12345");
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        // startCommand(0, 1) passes flags 0 and start id 1. The message is handled asynchronously,
        // so the method waits below instead of returning here.
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class, message).create().startCommand(0, 1).get();
        // The method returns only after the service has stopped itself; a service that never stops
        // fails the test after 10000.
        assertTrue("the push service did not finish with the message",
                AppHost.waitFor(() -> shadowOf(service).isStoppedBySelf(), 10000));
    }

    private static ShadowNotificationManager notifications() {
        // The shadow of the application's NotificationManager records each notification the app
        // posts, so size() counts them.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The member leaves the app (its screen's state is saved, as when going home). */
    private static void toBackground(Activity screen) {
        // Only MyApplication's lifecycle callback is called. The activity is not paused or
        // stopped, so the screen can still be used afterwards.
        MyApplication.getApplication(screen).onActivitySaveInstanceState(screen, new Bundle());
    }

    /** Taps the newest notification and follows the app to its main screen. */
    private static MainContentActivity tapNewest() {
        List<Notification> shown = notifications().getAllNotifications();
        // The last notification in the list is taken as the newest. getSavedIntent gives the
        // Intent that its PendingIntent was built with, which is then opened as the system would
        // open it.
        Intent tap = shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent();
        // follow walks the screens that the tap starts, up to 15000, until one is a
        // MainContentActivity, passing over any screens in between.
        Activity end = AppHost.follow(AppHost.open(tap), a -> a instanceof MainContentActivity, 15000);
        assertTrue("the tap did not open the main screen: " + end, end instanceof MainContentActivity);
        // The 500 lets the main screen switch to the page the notification asks for before the
        // caller reads it.
        AppHost.runFor(500);
        return (MainContentActivity) end;
    }

    private static int page(MainContentActivity main) {
        // The page is read from the private field mCurrentFunction; these tests expect 3 for the
        // chat list and 1 for who viewed me.
        return (Integer) AppHost.field(main, "mCurrentFunction");
    }

    @Test
    public void chatPushShowsANotificationThatOpensTheChats() throws Exception {
        AppHost.startServer();
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");
        toBackground(main);

        // isChatNotification "1" marks a chat message, and badge "3" is the count the launcher
        // badge should show.
        push("title", "David", "message", "David: Hi Amy!", "isChatNotification", "1", "badge", "3");
        AppHost.waitFor(() -> notifications().size() == 1, 5000);
        assertEquals("no notification for the message", 1, notifications().size());
        Notification shown = notifications().getAllNotifications().get(0);
        assertEquals("David", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("David: Hi Amy!", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Intent badge = null;
        // All broadcasts sent so far are scanned, and the last badge update wins.
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(broadcast.getAction())) {
                badge = broadcast;
            }
        }
        assertNotNull("the launcher badge was not set", badge);
        // The default of -1 makes a broadcast without a badge_count extra fail.
        assertEquals(3, badge.getIntExtra("badge_count", -1));

        MainContentActivity opened = tapNewest();
        assertEquals("the tap did not open the chat list", 3, page(opened));
        // Opening the app from the notification must report it to the server. Each log entry holds
        // the member key, then the notification type.
        AppHost.waitFor(() -> !AppHost.server.notificationLogs.isEmpty(), 8000);
        assertEquals("the server has no record of the opened notification", 1, AppHost.server.notificationLogs.size());
        assertEquals("M1001", AppHost.server.notificationLogs.get(0)[0]);
        assertEquals("Chat", AppHost.server.notificationLogs.get(0)[1]);
    }

    @Test
    public void newPushTokenReachesTheServer() throws Exception {
        AppHost.startServer();
        AppHost.login("amy@example.com", "secret1");
        String oldToken = FirebaseInstanceId.getInstance().getToken();
        // The token current at login must be the key of the device entry that the login
        // registered.
        assertTrue("the login did not register the device", AppHost.server.devices.containsKey(oldToken));

        // Firebase issues a new token and tells the app's service
        AppHost.setStatic(FirebaseInstanceId.class, "sInstance", null);
        // With the static instance cleared, getInstance builds a new one, and its token is the one
        // the service has to send.
        String newToken = FirebaseInstanceId.getInstance().getToken();
        Intent event = new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT);
        // The service gets the token-refresh action. Its request to the server is asynchronous, so
        // the device map is polled below.
        Robolectric.buildService(MyInstanceIDListenerService.class, event).create().startCommand(0, 1);

        AppHost.waitFor(() -> AppHost.server.devices.containsKey(newToken), 5000);
        StubServer.Device device = AppHost.server.devices.get(newToken);
        assertNotNull("the new token did not reach the server", device);
        assertEquals("the new token is not the member's", "M1001", device.memberPkey);
        // The entry for the new token must belong to the logged-in member and be marked logged in.
        assertTrue("the device is not logged in with the new token", device.loggedIn);
    }

    @Test
    public void foregroundChatListRefreshesAndWhoViewedMeTap() throws Exception {
        AppHost.startServer();
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");

        // with the app open on the chat list, a message shows no notification but the list loads it
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(3).select();
        // This gives the chat tab time to load its list before the message arrives.
        AppHost.runFor(1500);
        // The message is stored on the server before the push, so the list reload that the push
        // causes has it to show.
        AppHost.message(AppHost.server, "M2002", "M1001", "Hello from Eric", System.currentTimeMillis());
        push("title", "Eric", "message", "Hello from Eric", "isChatNotification", "1", "badge", "1");
        AppHost.waitFor(() -> AppHost.visibleTexts(main).contains("Hello from Eric"), 5000);
        assertTrue("the open chat list did not show the new message: " + AppHost.visibleTexts(main),
                AppHost.visibleTexts(main).contains("Hello from Eric"));
        // In the foreground, a chat push only refreshes the list and posts no notification.
        assertEquals("a notification showed while the app was open", 0, notifications().size());

        // in the background it does, and its tap opens who viewed me
        toBackground(main);
        // isBrowseNotification marks a profile view; its tap should open page 1.
        push("title", "Someone viewed you", "message", "Eric viewed your profile", "isBrowseNotification", "1");
        AppHost.waitFor(() -> notifications().size() == 1, 5000);
        assertEquals("no notification in the background", 1, notifications().size());
        assertEquals("the tap did not open who viewed me", 1, page(tapNewest()));
        AppHost.waitFor(() -> !AppHost.server.notificationLogs.isEmpty(), 8000);
        // Each test has its own server, so this is the only log entry, and its type must be
        // BrowseRecord.
        assertEquals("BrowseRecord", AppHost.server.notificationLogs.get(0)[1]);
    }
}
