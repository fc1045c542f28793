/*
 * Covers blog posts under Robolectric and the StubServer. Amy writes a post from her own profile
 * and sees it on the blog strip, and a second post is refused until her account has VIP. David
 * opens a long post of Amy's in a detail dialog. write drives the post screen and hands back the
 * started intent through an array, which finishTo needs to return the result to the profile.
 * postsOf reads the server's blog map to check what was stored.
 */
package com.telroren.app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.BlogAddActivity;
import com.telroren.app.content.activity.memberprofile.MemberProfileActivity;
import com.telroren.app.content.activity.memberprofile.SelfProfileActivity;
import com.telroren.app.content.activity.payment.PaymentPlanActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** P6: the blog: write a post from the own profile (BlogAddActivity), read it on the profile (BlogDetailDialog). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class P6BlogTest {

    private static final String POST = "Sunday hike up Lion Rock. The view over Kowloon was wonderful.";
    /**
     * Appends the same extra sentences eight times to POST, so the text is too long for the
     * profile's blog strip and must be opened in full.
     */
    private static final String LONG_POST = POST + " We walked on to Beacon Hill and down to the sea, and stopped for noodles on the way home.".repeat(8);

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    private static List<String> postsOf(StubServer server, String owner) {
        List<String> texts = new ArrayList<>();
        // Reads the blog map while holding the server object's monitor and copies the text of each
        // post the owner has.
        synchronized (server) {
            for (StubServer.Blog b : server.blogs.values()) {
                if (owner.equals(b.owner)) {
                    texts.add(b.content);
                }
            }
        }
        return texts;
    }

    /** Taps the blog strip of the own profile, types text and saves; returns the post screen. */
    private static Activity write(SelfProfileActivity self, Intent[] startedOut, String text) {
        // rlBlog is the own profile's blog strip, and a tap on it starts BlogAddActivity.
        self.findViewById(R.id.rlBlog).performClick();
        Intent started = AppHost.started(self, BlogAddActivity.class, 5000);
        assertNotNull("the blog strip did not open the post screen", started);
        // The started intent goes back through a one-element array because the method already
        // returns the activity; callers pass the intent to finishTo.
        startedOut[0] = started;
        Activity add = AppHost.open(started);
        ((EditText) add.findViewById(R.id.txtEdit)).setText(text);
        // Save only sends the post; the caller then waits for the screen to finish or for a popup.
        shadowOf(add).clickMenuItem(R.id.action_save);
        return add;
    }

    @Test
    public void writePostShownOnOwnProfile() throws Exception {
        StubServer server = AppHost.startServer();
        SelfProfileActivity self = P2OwnProfileTest.openOwnProfile(AppHost.login("amy@example.com", "secret1"));
        Intent[] started = new Intent[1];
        Activity add = write(self, started, POST);
        AppHost.waitFor(add::isFinishing, 5000);
        assertTrue("the post screen did not close after sending", add.isFinishing());
        // Comparing with List.of(POST) also requires that Amy had no posts before: exactly one
        // stored post.
        assertEquals("the post did not reach the server", List.of(POST), postsOf(server, "M1001"));
        // Hands the post screen's result back to the profile, after which tvBlog must show POST
        // within 8 s.
        AppHost.finishTo(add, self, started[0]);
        AppHost.waitFor(() -> POST.equals(((TextView) self.findViewById(R.id.tvBlog)).getText().toString()), 8000);
        assertEquals("the own profile does not show the new post", POST, ((TextView) self.findViewById(R.id.tvBlog)).getText().toString());
    }

    @Test
    public void postsBeyondTheFreeOneNeedVip() throws Exception {
        StubServer server = AppHost.startServer();
        SelfProfileActivity self = P2OwnProfileTest.openOwnProfile(AppHost.login("amy@example.com", "secret1"));
        Intent[] started = new Intent[1];
        Activity first = write(self, started, POST);
        AppHost.waitFor(first::isFinishing, 5000);
        // The first post is free; its screen is finished back to the profile before the second
        // write.
        AppHost.finishTo(first, self, started[0]);

        Activity second = write(self, started, "A second post.");
        // The second save is answered with a popup instead of closing the screen.
        AppHost.waitFor(() -> !AppHost.popupTexts().isEmpty(), 5000);
        assertTrue("a member who is not VIP is not told a second post needs VIP: " + AppHost.popupTexts(),
                AppHost.popupTexts().contains("Become VIP to write more posts."));
        AppHost.clickPopup(AppHost.str(R.string.general_confirm));
        assertNotNull("the VIP plans did not open", AppHost.started(second, PaymentPlanActivity.class, 8000));
        // Confirming starts PaymentPlanActivity, and the post screen must close as well.
        assertTrue("the post screen stays open behind the plans", second.isFinishing());
        // The server must still hold only the first post.
        assertEquals("a second post was stored for a member who is not VIP", 1, postsOf(server, "M1001").size());
        AppHost.finishTo(second, self, started[0]);

        // Gives Amy's server account a VIP expiry far in the future, so the same text saved again
        // must now go through.
        server.account("amy@example.com").vipExpireDate = "2099-12-31 23:59:59";
        Activity third = write(self, started, "A second post.");
        AppHost.waitFor(third::isFinishing, 5000);
        // One free post plus the VIP post makes 2.
        assertEquals("a VIP's second post did not reach the server", 2, postsOf(server, "M1001").size());
    }

    /** A post too long for the profile's strip opens in full on a tap. */
    @Test
    public void otherMemberReadsThePost() throws Exception {
        StubServer server = AppHost.startServer();
        // Adds post B900 straight into the server's blog map under its lock, before David logs in,
        // so the profile's first load includes it.
        synchronized (server) {
            StubServer.Blog b = new StubServer.Blog();
            b.pkey = "B900";
            b.owner = "M1001";
            b.content = LONG_POST;
            b.created = System.currentTimeMillis();
            server.blogs.put(b.pkey, b);
        }
        MemberProfileActivity profile = P1MemberProfileTest.openFromDiscover(AppHost.login("david@example.com", "secret4"), "Amy");
        View strip = profile.findViewById(R.id.rl_blog);
        assertEquals("Amy's profile does not show her post", View.VISIBLE, strip.getVisibility());
        // The profile is laid out before the tap so the strip has a measured size when it is
        // clicked.
        AppHost.layout(profile);
        strip.performClick();
        AppHost.idle();
        // The detail dialog is a platform Fragment, found by its tag Dialog_Blog_Detail.
        Fragment detail = profile.getFragmentManager().findFragmentByTag("Dialog_Blog_Detail");
        assertNotNull("a tap on the post does not open it", detail);
        // The dialog must show the whole LONG_POST text, not a shortened one.
        assertTrue("the open post does not show its text: " + AppHost.texts(detail.getView()),
                AppHost.texts(detail.getView()).contains(LONG_POST));
    }
}
