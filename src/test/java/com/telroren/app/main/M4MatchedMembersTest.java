/*
 * Seeds matches for a member (M1001) directly into StubServer state and opens the matched list
 * from the drawer. It checks that the list shows them newest first, that the read flags empty the
 * server's unread set, and that a cell opens a profile. It also checks that the activity's static
 * shown flag clears once the list is finished. A second test seeds no matches and expects the
 * server's empty-list message instead of the say-hello header, with the description hidden.
 */
package com.telroren.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.matchedMember.ChatMatchedMemberListActivity;
import com.telroren.app.content.activity.memberprofile.MemberProfileActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.StubServer;

/** M4: matched members (ChatMatchedMemberListActivity with ChatMatchedMemberListFragment) and their read flags. */
@RunWith(RobolectricTestRunner.class)
public class M4MatchedMembersTest {

    @After
    public void tearDown() {
        // Runs after both tests so each starts with a fresh server.
        AppHost.stopServer();
    }

    @Test
    public void matchedMembersFromTheDrawerAndReadFlags() throws Exception {
        StubServer server = AppHost.startServer();
        synchronized (server) {
            long now = System.currentTimeMillis();
            // Each match is stored in both directions and marked unread for M1001. now drops by
            // 60000 per member, so M2001 is a minute newer than M2002, and the order check relies
            // on that.
            for (String other : new String[] {"M2001", "M2002"}) {
                server.matches.put("M1001|" + other, now);
                server.matches.put(other + "|M1001", now);
                server.unreadMatches.add("M1001|" + other);
                now -= 60000;
            }
        }
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");
        AppHost.layout(main);
        AppHost.tapDrawerRow(main, R.string.main_drawer_matched);
        Intent opened = AppHost.started(main, ChatMatchedMemberListActivity.class, 8000);
        assertNotNull("My matches opens the matched list", opened);
        Activity list = AppHost.open(opened);
        // The static flag is read directly while the list is open; the end of the test checks that
        // it drops.
        assertTrue("the matched list knows it is shown", ChatMatchedMemberListActivity.isActivityShown);

        RecyclerView grid = list.findViewById(R.id.fragment_recycler_view);
        assertTrue("the list shows the server's matches, David and Eric",
                AppHost.waitFor(() -> names(AppHost.texts(grid), "David") && names(AppHost.texts(grid), "Eric"), 6000));
        List<String> texts = AppHost.texts(grid);
        // indexOf gives the first text position, so a smaller index means the cell comes earlier
        // in the list.
        assertTrue("the newest match comes first: " + texts, indexOf(texts, "David") < indexOf(texts, "Eric"));
        assertTrue("the both-like read flags reach the server", AppHost.waitFor(() -> {
            synchronized (server) {
                return !server.unreadMatches.contains("M1001|M2001") && !server.unreadMatches.contains("M1001|M2002");
            }
        }, 5000));

        View david = null;
        // The loop keeps the last matching cell; only one cell with this name is expected.
        for (View cell : AppHost.rows(grid)) {
            if (names(AppHost.texts(cell), "David")) {
                david = cell;
            }
        }
        assertNotNull("David has a cell", david);
        david.performClick();
        Intent profile = AppHost.started(list, MemberProfileActivity.class, 8000);
        assertNotNull("a cell opens the member's profile", profile);
        assertEquals("the profile is David's", "M2001", profile.getStringExtra("userKey"));
        // The list is finished explicitly first; the flag is expected to be cleared once finishTo
        // has taken it off the screen.
        list.finish();
        AppHost.finishTo(list, main, opened);
        assertFalse("the matched list is no longer shown", ChatMatchedMemberListActivity.isActivityShown);
    }

    /** Without the mend a member with no matches sees the "say hello" header and no empty-list message. */
    @Test
    public void noMatchesShowsTheEmptyMessageInsteadOfTheSayHelloHeader() throws Exception {
        // Nothing is seeded, so the server has no matches for this member.
        AppHost.startServer();
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");
        AppHost.layout(main);
        AppHost.tapDrawerRow(main, R.string.main_drawer_matched);
        Intent opened = AppHost.started(main, ChatMatchedMemberListActivity.class, 8000);
        assertNotNull("My matches opens the matched list", opened);
        Activity list = AppHost.open(opened);
        View progress = list.findViewById(R.id.progress_layout);
        // Anything other than VISIBLE counts as loaded, so INVISIBLE and GONE both end the wait.
        assertTrue("the matched list finishes loading",
                AppHost.waitFor(() -> progress.getVisibility() != View.VISIBLE, 8000));

        RecyclerView grid = list.findViewById(R.id.fragment_recycler_view);
        List<String> texts = AppHost.texts(grid);
        // The header is built from the same string resources, with general_he as its argument, so
        // the check follows any change to those strings.
        String header = list.getString(R.string.chat_matched_desc, list.getString(R.string.general_he));
        assertTrue("the empty row shows the server's message: " + texts,
                texts.contains("No matches yet. Like the members you are interested in!"));
        assertFalse("no \"say hello\" header without matches: " + texts, texts.contains(header));
        assertEquals("the description above the list is hidden", View.GONE, list.findViewById(R.id.tvDesc).getVisibility());
    }

    private static boolean names(List<String> texts, String name) {
        return indexOf(texts, name) >= 0;
    }

    /**
     * Returns the first position whose text is the name or starts with the name and a comma, and
     * -1 if there is none; names is this index being at least 0.
     */
    private static int indexOf(List<String> texts, String name) {
        for (int i = 0; i < texts.size(); i++) {
            if (texts.get(i).equals(name) || texts.get(i).startsWith(name + ",")) {
                return i;
            }
        }
        return -1;
    }
}
