/*
 * Runs the Chats tab end to end against a StubServer that AppHost starts. The first test seeds
 * messages on the server, logs in as Amy (M1001) and selects tab 3. It then checks row order,
 * unread badges, a reply sent from ChatDetailActivity, read-all, long-press removal and the empty
 * state, each by polling the UI or the server's collections through AppHost.waitFor. The second
 * test stops the server after login and checks that both the loading view and the pull spinner
 * stop.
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.chat.ChatDetailActivity;
import com.telroren.app.request.DataLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.StubServer;

/** C1: the chat list (ChatMemberListFragment, ChatMemberListAdapter): conversations, unread counts, chat results, empty state. */
@RunWith(RobolectricTestRunner.class)
public class C1ChatListTest {

    /**
     * Runs after every test, failed ones included; in the second test the server was already
     * stopped mid-test and stopServer is called again anyway.
     */
    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    @Test
    public void conversationsUnreadCountsChatResultReadAllRemoveAndEmptyState() throws Exception {
        StubServer server = AppHost.startServer();
        // Times are offsets from now in milliseconds: Frank's pair is 2 h and about 1 h 58 min
        // old, Eric's about 1 h and 58 min old, so Eric holds the newest message and his
        // conversation should sort first.
        long now = System.currentTimeMillis();
        // The test holds the server's monitor whenever it writes or reads the server's
        // collections, here and in every check below.
        synchronized (server) {
            AppHost.message(server, "M2003", "M1001", "Hi Amy, Frank here", now - 7200000);
            // Only Amy's reply is marked read, so the three messages to M1001 stay unread: 1 from
            // Frank and 2 from Eric, the badge values asserted below.
            AppHost.message(server, "M1001", "M2003", "Hi Frank", now - 7100000).read = true;
            AppHost.message(server, "M2002", "M1001", "Eric says hello", now - 3600000);
            AppHost.message(server, "M2002", "M1001", "Are you there?", now - 3500000);
        }
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(3).select();
        // A FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, so this
        // finds the Chats page at position 3 without going through the adapter.
        Fragment page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
        RecyclerView list = page.getView().findViewById(R.id.fragment_recycler_view);
        // The list fills asynchronously from the server, so rows are polled for up to 6 s before
        // any texts are read.
        assertTrue("the Chats tab lists the conversations", AppHost.waitFor(() -> AppHost.row(list, "Frank") != null, 6000));
        List<String> texts = AppHost.texts(list);
        // Row order is compared through indexOf on the flattened texts, where a smaller index
        // means a higher row.
        assertTrue("Eric's newer conversation is above Frank's: " + texts, texts.indexOf("Eric") < texts.indexOf("Frank"));
        assertEquals("Eric's row counts 2 unread", "2", unread(AppHost.row(list, "Eric")));
        assertEquals("Frank's row counts 1 unread", "1", unread(AppHost.row(list, "Frank")));

        // open Frank's conversation, answer, come back: his row shows the answer on top
        AppHost.row(list, "Frank").performClick();
        // Waits up to 8 s for main to start ChatDetailActivity and returns its Intent; the next
        // line asserts that one was found.
        Intent opened = AppHost.started(main, ChatDetailActivity.class, 8000);
        assertNotNull("the row opens the conversation", opened);
        assertEquals("the conversation is with Frank", "M2003", opened.getStringExtra("memberKey"));
        Activity chat = AppHost.open(opened);
        Fragment detail = ((AppCompatActivity) chat).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The answer is typed only once the detail fragment's progress layout has stopped showing;
        // the wait's result is ignored, so a slow load fails at the next assertion rather than
        // here.
        AppHost.waitFor(() -> detail.getView().findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE, 8000);
        ((EditText) chat.findViewById(R.id.etChatInput)).setText("Back to you, Frank");
        chat.findViewById(R.id.ivChatBtn).performClick();
        assertTrue("the answer reaches the server", AppHost.waitFor(() -> {
            synchronized (server) {
                return server.messages.stream().anyMatch(m -> m.from.equals("M1001") && m.text.equals("Back to you, Frank"));
            }
        }, 6000));
        // One more second of running after the server has the answer, then back, return to main
        // through finishTo, and a fresh layout before the list's texts are read.
        AppHost.runFor(1000);
        chat.onBackPressed();
        AppHost.finishTo(chat, main, opened);
        AppHost.layout(main);
        texts = AppHost.texts(list);
        assertTrue("Frank's row moves to the top with the answer: " + texts,
                texts.indexOf("Frank") < texts.indexOf("Eric") && texts.contains("Back to you, Frank"));
        // An empty string from unread means the badge is hidden, not that it shows no number.
        assertEquals("Frank's row has no unread left", "", unread(AppHost.row(list, "Frank")));

        // read all
        shadowOf(main).clickMenuItem(R.id.action_read_all);
        // Read-all is checked on the server first, where no message addressed to M1001 may still
        // be unread, and only then in Eric's row.
        assertTrue("the server marks every message read", AppHost.waitFor(() -> {
            synchronized (server) {
                return server.messages.stream().noneMatch(m -> m.to.equals("M1001") && !m.read);
            }
        }, 5000));
        assertTrue("Eric's row has no unread left",
                AppHost.waitFor(() -> "".equals(unread(AppHost.row(list, "Eric"))), 5000));

        // remove both conversations (long press); a refresh then shows the empty state
        for (String name : new String[] {"Eric", "Frank"}) {
            AppHost.row(list, name).performLongClick();
            // clickPopup's result is asserted, so the removal must go through a popup whose button
            // reads the general confirm string.
            assertTrue("the app asks before removing " + name, AppHost.clickPopup(AppHost.str(R.string.general_confirm)));
            assertTrue(name + "'s row goes", AppHost.waitFor(() -> AppHost.row(list, name) == null, 5000));
        }
        synchronized (server) {
            // removedConversations is keyed by the two member keys joined with a bar, Amy's first.
            assertTrue("the server removed Eric's conversation", server.removedConversations.containsKey("M1001|M2002"));
            assertTrue("the server removed Frank's conversation", server.removedConversations.containsKey("M1001|M2003"));
        }
        SwipeRefreshLayout pull = page.getView().findViewById(R.id.sl);
        // Waits, without asserting, until DataLoader's shared loader reports the all-member chat
        // listing as refreshable before any refresh is started.
        AppHost.waitFor(() -> DataLoader.SharedLoader(main).canRefresh(DataLoader.kType_ChatListing_AllMember), 6000);
        ((SwipeRefreshLayout.OnRefreshListener) AppHost.field(pull, "mListener")).onRefresh();
        assertTrue("the empty list says so: " + AppHost.texts(page.getView()), AppHost.waitFor(
                () -> AppHost.texts(page.getView()).contains(AppHost.str(R.string.chat_member_empty_msg)), 6000));
        RecyclerView greet = page.getView().findViewById(R.id.empty_recycler_view);
        AppHost.layout(main);
        assertEquals("members to greet are offered", View.VISIBLE, page.getView().findViewById(R.id.llEmptyMember).getVisibility());
        // The greeting list's texts are joined into one string, so David may match anywhere in any
        // of its rows.
        assertTrue("the members to greet include David: " + AppHost.texts(greet), AppHost.texts(greet).toString().contains("David"));
        assertNull("no conversation row is left", AppHost.row(list, "Eric"));
    }

    /** Without the mend the Chats tab spins its loading view forever once the server can no longer be reached. */
    @Test
    public void chatListLoadThatKeepsFailingStopsTheSpinners() throws Exception {
        // Login needs the server, so it is stopped only afterwards and before the Chats tab is
        // selected; every load that tab makes then fails.
        AppHost.startServer();
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");
        AppHost.stopServer();
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(3).select();
        Fragment page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
        View progress = page.getView().findViewById(R.id.progress_layout);
        SwipeRefreshLayout pull = page.getView().findViewById(R.id.sl);
        assertEquals("the Chats tab starts loading", View.VISIBLE, progress.getVisibility());
        // the first request and the loader's silent retries (every getDataFailRetryInterval s) all fail
        for (int i = 0; i < 5 && progress.getVisibility() == View.VISIBLE; i++) {
            AppHost.runFor(1000);
            AppHost.advance(3000);
        }
        // The check is for GONE, not merely for not visible.
        assertTrue("the loading view goes once the retries are used up",
                AppHost.waitFor(() -> progress.getVisibility() == View.GONE, 3000));
        assertFalse("the pull-to-refresh spinner is not left turning", pull.isRefreshing());
    }

    /**
     * Reads a row's unread badge text, or an empty string when the badge is not visible; every row
     * passed in must contain tvUnreadNum.
     */
    private static String unread(View row) {
        TextView badge = row.findViewById(R.id.tvUnreadNum);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }
}
