/*
 * Exercises one conversation screen against a StubServer: paging older messages, sending text,
 * block and unblock, delete, the VIP gate on photo messages, and how photos that fail to send are
 * kept, resent or deleted. Each test seeds messages under the server's monitor, logs in as Amy
 * (M1001), opens a conversation from its row on the Chats tab and then waits on the UI or on the
 * server's collections. Private helpers reach into the detail fragment's RecyclerView and bind
 * rows themselves to read message texts. They also drive the photo picker by handing the activity
 * an album result, and make the server listen again on its old port by reflection.
 */
package com.telroren.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.darsh.multipleimageselect.models.Image;
import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.chat.ChatDetailActivity;
import com.telroren.app.content.activity.payment.PaymentPlanActivity;
import com.telroren.app.content.helper.ChatDetailStorageHelper;
import com.telroren.app.content.module.Chat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** C2: a conversation (ChatDetailActivity, ChatDetailFragment, ChatDetailAdapter): load, older messages, send, block, photos. */
@RunWith(RobolectricTestRunner.class)
public class C2ConversationTest {

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    @Test
    public void conversationOlderMessagesSendBlockAndDelete() throws Exception {
        StubServer server = AppHost.startServer();
        // Three days back, in milliseconds; the 35 messages then follow one minute apart, so index
        // 34 is the newest and index 0 the oldest.
        long start = System.currentTimeMillis() - 3 * 86400000L;
        synchronized (server) {
            for (int i = 0; i < 35; i++) {
                // Even indexes are from David (M2001) to Amy, odd ones from Amy to David.
                boolean fromDavid = i % 2 == 0;
                AppHost.message(server, fromDavid ? "M2001" : "M1001", fromDavid ? "M1001" : "M2001", "old message " + i, start + i * 60000L);
            }
        }
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(3).select();
        RecyclerView chats = main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":3").getView().findViewById(R.id.fragment_recycler_view);
        assertTrue("the Chats tab lists David", AppHost.waitFor(() -> AppHost.row(chats, "David") != null, 6000));
        AppHost.row(chats, "David").performClick();
        Intent opened = AppHost.started(main, ChatDetailActivity.class, 8000);
        Activity chat = openChat(opened);

        // With 35 messages and a first page of 30, messages 5 to 34 show and 0 to 4 are left for
        // the next page, hence the checks on 34 and 4.
        assertEquals("the first page shows the newest 30 messages", 30, count(chat));
        List<String> shown = messages(chat);
        assertTrue("the newest message is shown", shown.contains("old message 34"));
        assertFalse("the oldest messages wait", shown.contains("old message 4"));
        // The list is moved to its first row and then 10 px further up, and laid out again, to ask
        // for the page above.
        list(chat).scrollToPosition(0);
        list(chat).scrollBy(0, -10);
        AppHost.layout(chat);
        // Polls up to 6 s until the adapter holds at least all 35 items.
        assertTrue("scrolling to the top loads the older messages", AppHost.waitFor(() -> count(chat) >= 35, 6000));
        assertTrue("the oldest message is shown", messages(chat).contains("old message 0"));

        EditText input = chat.findViewById(R.id.etChatInput);
        input.setText("Hello David, nice hiking photos");
        chat.findViewById(R.id.ivChatBtn).performClick();
        assertTrue("the sent text shows in the conversation",
                AppHost.waitFor(() -> messages(chat).contains("Hello David, nice hiking photos"), 6000));
        assertEquals("the input is cleared", "", input.getText().toString());
        // Exactly one match is required, so a message that reached the server twice fails here.
        synchronized (server) {
            assertEquals("the message reached the server once", 1, server.messages.stream()
                    .filter(m -> m.from.equals("M1001") && m.to.equals("M2001") && m.text.equals("Hello David, nice hiking photos")).count());
        }

        menu(chat, R.id.action_block);
        assertTrue("the app asks before blocking", AppHost.popupTexts().contains(AppHost.str(R.string.chat_block_user_title)));
        AppHost.clickPopup(AppHost.str(R.string.general_confirm));
        assertTrue("the block reaches the server", AppHost.waitFor(() -> blocked(server), 5000));
        TextView tips = chat.findViewById(R.id.tvTips);
        // The tips bar is polled first and the wait's result ignored; the assertEquals below then
        // reports the text that was actually there.
        AppHost.waitFor(() -> AppHost.str(R.string.chat_top_alert_user_blocked).equals(tips.getText().toString()), 5000);
        assertEquals("the tips bar says the member is blocked", AppHost.str(R.string.chat_top_alert_user_blocked),
                tips.getText().toString());
        // The same menu item is tapped again; on a blocked member the popup asks to unblock
        // instead.
        menu(chat, R.id.action_block);
        assertTrue("the app asks before unblocking", AppHost.popupTexts().contains(AppHost.str(R.string.chat_unblock_user_title)));
        AppHost.clickPopup(AppHost.str(R.string.general_confirm));
        assertTrue("the unblock reaches the server", AppHost.waitFor(() -> !blocked(server), 5000));

        menu(chat, R.id.action_delete);
        AppHost.clickPopup(AppHost.str(R.string.general_confirm));
        // Delete is confirmed in a popup and ends with the activity finishing; its result Intent
        // carries the action the chat list acts on.
        assertTrue("deleting the conversation closes it", AppHost.waitFor(chat::isFinishing, 5000));
        assertEquals("the chat list is told to remove the row", "RemoveConversation",
                shadowOf(chat).getResultIntent().getStringExtra("action"));
        synchronized (server) {
            assertTrue("the server removed the conversation", server.removedConversations.containsKey("M1001|M2001"));
        }
    }

    /**
     * Amy starts without VIP, so the camera button leads to PaymentPlanActivity and nothing is
     * stored or sent. Once her account's vipExpireDate lies far ahead and the chat has resumed,
     * the same button leads to the picker and the photo reaches the server.
     */
    @Test
    public void photoMessagesNeedVip() throws Exception {
        StubServer server = AppHost.startServer();
        synchronized (server) {
            AppHost.message(server, "M2002", "M1001", "Hi Amy, Eric here", System.currentTimeMillis() - 600000);
        }
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");
        Activity chat = openChat(chatWithEric(main));

        chat.findViewById(R.id.ivCameraBtn).performClick();
        Intent plans = AppHost.started(chat, PaymentPlanActivity.class, 8000);
        assertNotNull("a member who is not VIP gets the VIP prompt", plans);
        assertEquals("the prompt says it is for a chat photo", "chatPhoto", plans.getStringExtra("comeFrom"));
        // getChatsDetail returns what is kept locally for the conversation with M2002; an empty
        // list means no message is waiting to be sent.
        assertTrue("nothing is kept to send", ChatDetailStorageHelper.getChatsDetail(chat, "M2002").isEmpty());
        assertEquals("no photo reached the server", 0, photos(server));

        server.account("amy@example.com").vipExpireDate = "2099-12-31 23:59:59";
        // After the server-side change the chat is resumed and run for a second before the next
        // pick.
        AppHost.resume(chat);
        AppHost.runFor(1000);
        pickPhoto(chat, photoFile("vip.png"));
        assertTrue("a VIP's photo message reaches the server", AppHost.waitFor(() -> photos(server) == 1, 8000));
        synchronized (server) {
            assertEquals("the photo message is to Eric", "M2002", server.messages.stream()
                    .filter(m -> "image".equals(m.type)).findFirst().get().to);
        }
    }

    /**
     * Three phases in order: sends while the server is stopped, delivery after it is back and a
     * resend in a reopened chat, then a second failed photo that is deleted.
     */
    @Test
    public void failedMessagesKeptResentOnceAndDeletedNeverSent() throws Exception {
        StubServer server = AppHost.startServer();
        server.account("amy@example.com").vipExpireDate = "2099-12-31 23:59:59";
        synchronized (server) {
            AppHost.message(server, "M2002", "M1001", "Hi Amy, Eric here", System.currentTimeMillis() - 600000);
        }
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");
        Intent opened = chatWithEric(main);
        Activity first = openChat(opened);
        // The port is saved before stopping so restart can listen on the same one the app already
        // uses.
        int port = server.port();

        // sent while the server is stopped: the text stays in the input, the photo is kept as failed
        server.stop();
        EditText input = first.findViewById(R.id.etChatInput);
        input.setText("Are you there, Eric?");
        first.findViewById(R.id.ivChatBtn).performClick();
        // The failure popup comes only after the app's retries, so this wait gets 15 s, longer
        // than the others.
        assertTrue("after its retries the app says it could not connect", AppHost.waitFor(
                () -> AppHost.popupTexts().contains(AppHost.str(R.string.Connection_Fail_Message)), 15000));
        assertEquals("the unsent text stays in the input", "Are you there, Eric?", input.getText().toString());
        AppHost.clickPopup(AppHost.str(R.string.general_confirm));
        pickPhoto(first, photoFile("first.png"));
        assertTrue("the photo that could not be sent shows its error icon", AppHost.waitFor(() -> errorIcon(first) != null, 8000));
        List<Chat> kept = ChatDetailStorageHelper.getChatsDetail(first, "M2002");
        assertEquals("the failed photo is kept", 1, kept.size());
        // mLocalKey identifies the kept photo; the resend later must carry this same key to the
        // server.
        String localKey = kept.get(0).mLocalKey;

        // the server is back: the text goes with a second tap
        restart(server, port);
        // Only the send button is tapped again; the text left in the input by the failed attempt
        // is what goes.
        first.findViewById(R.id.ivChatBtn).performClick();
        assertTrue("the text reaches the server", AppHost.waitFor(() -> texts(server, "Are you there, Eric?") == 1, 6000));
        // A second more of running after the first arrival, then the count again, so a duplicate
        // delivery fails the test.
        AppHost.runFor(1000);
        assertEquals("the text reached the server once", 1, texts(server, "Are you there, Eric?"));

        // the conversation opened again still shows the failed photo, and resend delivers it once
        first.onBackPressed();
        AppHost.finishTo(first, main, opened);
        Activity chat = openChat(chatWithEric(main));
        // The new activity has no memory of the earlier one, so the error icon can only come from
        // what ChatDetailStorageHelper kept.
        assertNotNull("the failed photo is shown again from what was kept", errorIcon(chat));
        errorIcon(chat).performClick();
        assertTrue("the app offers to resend: " + AppHost.popupTexts(),
                AppHost.popupTexts().contains(AppHost.str(R.string.chat_option_resend_msg)));
        // The popup from the error icon offers resend and delete; this picks resend.
        AppHost.clickPopup(AppHost.str(R.string.chat_option_resend_msg));
        assertTrue("the resent photo reaches the server", AppHost.waitFor(() -> photos(server) == 1, 8000));
        // Waits another 1.5 s after the first arrival before recounting, so a second copy of the
        // photo would be counted.
        AppHost.runFor(1500);
        synchronized (server) {
            assertEquals("the server has the photo message once", 1, photos(server));
            assertEquals("it carries the kept local key", localKey, server.messages.stream()
                    .filter(m -> "image".equals(m.type)).findFirst().get().localKey);
        }
        // After a successful resend the kept entry is removed.
        assertTrue("nothing is left to send", ChatDetailStorageHelper.getChatsDetail(chat, "M2002").isEmpty());

        // another one fails and is deleted: it never reaches the server
        server.stop();
        pickPhoto(chat, photoFile("second.png"));
        assertTrue("the second failed photo shows its error icon", AppHost.waitFor(() -> errorIcon(chat) != null, 8000));
        // The row count is taken before the delete so a drop of exactly one can be checked.
        int rows = count(chat);
        errorIcon(chat).performClick();
        AppHost.clickPopup(AppHost.str(R.string.chat_option_delete_msg));
        assertEquals("the deleted photo leaves the conversation", rows - 1, count(chat));
        assertTrue("the deleted photo is no longer kept", ChatDetailStorageHelper.getChatsDetail(chat, "M2002").isEmpty());
        // The server comes back and the chat is resumed for 2 s; the photo count must stay at the
        // 1 from the resend.
        restart(server, port);
        AppHost.resume(chat);
        AppHost.runFor(2000);
        assertEquals("the deleted photo never reached the server", 1, photos(server));
        assertNull("it does not come back", errorIcon(chat));
    }

    /** The Chats tab's row for Eric, tapped. */
    private static Intent chatWithEric(MainContentActivity main) {
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(3).select();
        RecyclerView chats = main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":3").getView().findViewById(R.id.fragment_recycler_view);
        // Polls up to 6 s because the tab loads its rows from the server.
        assertTrue("the Chats tab lists Eric", AppHost.waitFor(() -> AppHost.row(chats, "Eric") != null, 6000));
        AppHost.row(chats, "Eric").performClick();
        return AppHost.started(main, ChatDetailActivity.class, 8000);
    }

    /**
     * Asserts the Intent, starts the activity from it and waits up to 8 s for the detail
     * fragment's view to exist and its progress layout to hide, then runs 0.5 s and lays the
     * activity out. The wait's result is not asserted.
     */
    private static Activity openChat(Intent intent) {
        assertNotNull("the row opens the conversation", intent);
        Activity chat = AppHost.open(intent);
        // The null check comes first because the fragment's view may not exist yet when polling
        // starts.
        AppHost.waitFor(() -> detail(chat).getView() != null
                && detail(chat).getView().findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE, 8000);
        AppHost.runFor(500);
        AppHost.layout(chat);
        return chat;
    }

    private static Fragment detail(Activity chat) {
        return ((AppCompatActivity) chat).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static RecyclerView list(Activity chat) {
        return detail(chat).getView().findViewById(R.id.fragment_recycler_view);
    }

    /**
     * Gives 0 while no adapter is set.
     */
    private static int count(Activity chat) {
        RecyclerView.Adapter<?> adapter = list(chat).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** The text of every message row (each bound as the list would bind it). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<String> messages(Activity chat) {
        // Rows are created and bound straight from the adapter for every position rather than read
        // from the RecyclerView's children, so messages scrolled out of view are included.
        RecyclerView list = list(chat);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView text = holder.itemView.findViewById(R.id.tvMessage);
            // A row type without tvMessage, such as a photo row, adds an empty string, which keeps
            // the list aligned with adapter positions.
            texts.add(text == null ? "" : text.getText().toString());
        }
        return texts;
    }

    /** The visible error icon of a photo that could not be sent, or null. */
    private static View errorIcon(Activity chat) {
        // Returns the first row whose ivPhotoError is visible; rows with no such view are skipped.
        for (View row : AppHost.rows(list(chat))) {
            View icon = row.findViewById(R.id.ivPhotoError);
            if (icon != null && icon.getVisibility() == View.VISIBLE) {
                return icon;
            }
        }
        return null;
    }

    private static void menu(Activity chat, int item) {
        shadowOf(chat).clickMenuItem(item);
        // Idles the looper so the popup or request the menu item starts has run before the caller
        // checks it.
        AppHost.idle();
    }

    private static boolean blocked(StubServer server) {
        synchronized (server) {
            // blocks holds the blocker's and the blocked member's keys joined with a bar, Amy's
            // first.
            return server.blocks.contains("M1001|M2001");
        }
    }

    private static int texts(StubServer server, String text) {
        synchronized (server) {
            return (int) server.messages.stream().filter(m -> m.from.equals("M1001") && m.text.equals(text)).count();
        }
    }

    /**
     * Counts only image messages sent by Amy, so the seeded text messages never add to it.
     */
    private static int photos(StubServer server) {
        synchronized (server) {
            return (int) server.messages.stream().filter(m -> m.from.equals("M1001") && "image".equals(m.type)).count();
        }
    }

    private static File photoFile(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // Each call copies the same sample PNG into the app's files directory under the name
        // given, replacing any earlier copy, so each pick is a separate file.
        Files.copy(new File("stubs/server/photos/p5.png").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    /** The camera button, Album in the picker, and the album's answer with the file. */
    private static void pickPhoto(Activity chat, File file) {
        chat.findViewById(R.id.ivCameraBtn).performClick();
        AppHost.idle();
        // The camera button opens a picker popup; Album is chosen in it, and the activity it
        // starts is then answered directly.
        assertTrue("the picker offers the album: " + AppHost.popupTexts(), AppHost.clickPopup(AppHost.str(R.string.general_album)));
        Intent album = shadowOf(chat).getNextStartedActivity();
        assertNotNull("the album is opened", album);
        ArrayList<Image> images = new ArrayList<>();
        images.add(new Image(file.getAbsolutePath()));
        // The album's answer is RESULT_OK with a list of one Image, holding the file's absolute
        // path, under the images extra.
        shadowOf(chat).receiveResult(album, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", images));
        AppHost.idle();
    }

    /** The stand-in server listens again on its port, with its state kept. */
    private static void restart(StubServer server, int port) throws Exception {
        // listen is private on StubServer, so it is looked up and made accessible by reflection,
        // then called with the saved port.
        Method listen = StubServer.class.getDeclaredMethod("listen", int.class);
        listen.setAccessible(true);
        listen.invoke(server, port);
    }
}
