/*
 * Drives the visitors page end to end under Robolectric against a StubServer. Each test seeds two
 * browse records pointing at Frank's account, logs in as Frank and opens the Visitors tab, then
 * checks rows, server state and the screens that get started. The first test makes Frank a VIP
 * before login and follows the like, chat and profile taps. The second starts him with no VIP
 * date, checks that blurred rows do nothing, then sets the date and replays the payment screen's
 * return. tearDown stops the server after every test, so each test starts its own.
 */
package com.telroren.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.chat.ChatDetailActivity;
import com.telroren.app.content.activity.memberprofile.MemberProfileActivity;
import com.telroren.app.content.activity.payment.PaymentPlanActivity;
import com.telroren.app.request.DataLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubserver.StubServer;

/** M5: who viewed me (BrowseRecordFragment, BrowseRecordAdapter): list, like, chat, read flags, blur for members who are not VIP. */
@RunWith(RobolectricTestRunner.class)
public class M5WhoViewedMeTest {

    /**
     * Runs after each test, whether it passed or failed, so no stub outlives its test.
     */
    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    @Test
    public void visitorsListedLikedAndReadForAVip() throws Exception {
        StubServer server = AppHost.startServer();
        seedVisitors(server);
        // The VIP date is written to the server's account before login, so the app sees Frank as a
        // VIP from the list's first load.
        server.account("frank@example.com").vipExpireDate = "2099-12-31 23:59:59";
        MainContentActivity main = AppHost.login("frank@example.com", "secret6");
        RecyclerView list = showVisitors(main);
        View bella = AppHost.row(list, "Bella");
        assertNotNull("Bella, who viewed Frank, is listed: " + AppHost.texts(list), bella);
        assertNotNull("Amy, who viewed Frank, is listed", AppHost.row(list, "Amy"));
        assertEquals("a new visitor shows the unread icon", View.VISIBLE, bella.findViewById(R.id.ivUnreadIcon).getVisibility());
        // The poll returns true only when every record in the server's map has read set; the map
        // is read under the server's lock, as seedVisitors writes it.
        assertTrue("the read flags reach the server", AppHost.waitFor(() -> {
            synchronized (server) {
                return server.browseRecords.values().stream().allMatch(b -> b.read);
            }
        }, 5000));

        bella.findViewById(R.id.item_btn_like).performClick();
        // Likes are keyed liker|liked, here Frank's M2003 then Bella's M1002. That is the reverse
        // of the browse-record keys, which put the viewer first.
        assertTrue("the like for Bella reaches the server", AppHost.waitFor(() -> {
            synchronized (server) {
                return server.yesNo.containsKey("M2003|M1002") && server.yesNo.get("M2003|M1002").yes;
            }
        }, 6000));
        // Gives the adapter time to rebind after the server answers; the row is looked up again
        // because the old View may have been rebound or replaced.
        AppHost.runFor(500);
        bella = AppHost.row(list, "Bella");
        assertEquals("the like icon turns gray", R.drawable.ic_like_gray, resId(bella.findViewById(R.id.item_btn_like)));

        bella.findViewById(R.id.item_btn_chat).performClick();
        Intent chat = AppHost.started(main, ChatDetailActivity.class, 8000);
        assertNotNull("the chat button opens the conversation", chat);
        assertEquals("the conversation is with Bella", "M1002", chat.getStringExtra("memberKey"));
        // A tap on the row itself, outside its buttons, opens the profile, which carries the
        // member under userKey while the chat uses memberKey.
        bella.performClick();
        Intent profile = AppHost.started(main, MemberProfileActivity.class, 8000);
        assertNotNull("the row opens the member's profile", profile);
        assertEquals("the profile is Bella's", "M1002", profile.getStringExtra("userKey"));
    }

    @Test
    public void rowsBlurredForAMemberWhoIsNotVipAndClearForAVip() throws Exception {
        StubServer server = AppHost.startServer();
        seedVisitors(server);
        // No VIP date is set here, so Frank logs in as a member who is not VIP.
        MainContentActivity main = AppHost.login("frank@example.com", "secret6");
        RecyclerView list = showVisitors(main);
        View amy = AppHost.row(list, "Amy");
        assertNotNull("Amy's row is there, blurred: " + AppHost.texts(list), amy);
        // A blurred name is drawn through a mask filter on the text paint; the clear check at the
        // end waits for that filter to be gone.
        assertNotNull("the name is blurred", ((TextView) amy.findViewById(R.id.member_name)).getPaint().getMaskFilter());
        assertEquals("the like icon is blurred", R.drawable.ic_like_blur, resId(amy.findViewById(R.id.item_btn_like)));
        amy.findViewById(R.id.item_btn_like).performClick();
        amy.performClick();
        AppHost.runFor(1000);
        // Both taps get a second of run time, then started looks for the profile with a short 300
        // ms limit; null means nothing was started.
        assertNull("a blurred row opens nothing", AppHost.started(main, MemberProfileActivity.class, 300));
        synchronized (server) {
            // An empty yes/no map shows the like tap sent nothing, since no like was seeded.
            assertTrue("no like reaches the server from a blurred row", server.yesNo.isEmpty());
        }
        View becomeVip = null;
        // Every row is searched and the last visible Become VIP button wins; the test needs only
        // one such button somewhere in the list.
        for (View r : AppHost.rows(list)) {
            View button = r.findViewById(R.id.btnBecomeVIP);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                becomeVip = button;
            }
        }
        assertNotNull("a Become VIP button is offered among the rows", becomeVip);
        becomeVip.performClick();
        Intent plans = AppHost.started(main, PaymentPlanActivity.class, 8000);
        assertNotNull("Become VIP opens the plans", plans);
        assertEquals("the plans know they come from the visitors", "browse", plans.getStringExtra("comeFrom"));

        // VIP (set in the server's state); the payment screen brings the main screen back
        server.account("frank@example.com").vipExpireDate = "2099-12-31 23:59:59";
        // Clearing the loaded data makes the list load again, now with the VIP date set on the
        // server.
        backFromPayment(main);
        // The poll ends once Amy's name paint has no mask filter; the row is looked up afresh on
        // each poll because the list is rebuilt.
        assertTrue("the rows come back clear for a VIP", AppHost.waitFor(() -> {
            View row = AppHost.row(list, "Amy");
            return row != null && ((TextView) row.findViewById(R.id.member_name)).getPaint().getMaskFilter() == null;
        }, 6000));
        assertEquals("a VIP sees the purple like icon", R.drawable.ic_like_purple,
                resId(AppHost.row(list, "Amy").findViewById(R.id.item_btn_like)));
    }

    /**
     * Stores two browse records, M1001 then M1002, both viewing M2003 and keyed viewer|viewed.
     * Times step back one second each, so M1001 is 1000 ms old and M1002 2000 ms old, making M1001
     * the more recent visit.
     */
    private static void seedVisitors(StubServer server) {
        synchronized (server) {
            String[] viewers = {"M1001", "M1002"};
            for (int i = 0; i < viewers.length; i++) {
                StubServer.BrowseRecord record = new StubServer.BrowseRecord();
                record.viewer = viewers[i];
                record.viewed = "M2003";
                record.time = System.currentTimeMillis() - 1000 * (i + 1);
                server.browseRecords.put(viewers[i] + "|M2003", record);
            }
        }
    }

    /** Taps the Visitors tab and waits for its rows. */
    private static RecyclerView showVisitors(MainContentActivity main) {
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(1).select();
        // The fragment is found by its tag, and getView() needs the page to have been created by
        // the tab select above.
        View page = main.getSupportFragmentManager().findFragmentByTag("MainContentActivity_BrowseRecord").getView();
        RecyclerView list = page.findViewById(R.id.fragment_recycler_view);
        // The wait result is not asserted, because callers look up rows themselves and fail with
        // their own message. Each poll lays out the activity so the RecyclerView binds its rows.
        AppHost.waitFor(() -> {
            AppHost.layout(main);
            return AppHost.row(list, "Amy") != null;
        }, 6000);
        return list;
    }


    /**
     * Maps an icon back to the drawable resource it was created from, through Robolectric's
     * shadow, so tests can compare against R.drawable ids; returns 0 when no drawable is set.
     */
    private static int resId(ImageView icon) {
        Drawable drawable = icon.getDrawable();
        return drawable == null ? 0 : Shadows.shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * What the payment screen does after a paid purchase (PaymentPlanActivity): clears the loaded
     * lists and brings the main screen back (single top) with finishedPayment.
     */
    private static void backFromPayment(MainContentActivity main) {
        // The clear runs before the intent so the reloaded main screen cannot reuse lists fetched
        // while Frank was not a VIP.
        DataLoader.SharedLoader(main).clearAllData();
        AppHost.newIntent(main, new Intent(main, MainContentActivity.class).putExtra("finishedPayment", "true"));
    }
}
