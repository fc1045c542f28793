/*
 * Covers one member's (M1001) yes/no answers against a StubServer. Answers on the cards are held
 * and sent together rather than per tap, and a mutual yes becomes a match. The server's daily yes
 * limit stops a non-VIP member with a popup and puts the card back, while a VIP passes. When a
 * batch cannot be sent, the answered card returns to the top. Each test logs in, switches Discover
 * to the cards page through the menu and presses the Yes/No buttons, then reads the top card and
 * the stored answers through shared helpers keyed "answerer|answered".
 */
package com.telroren.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.memberprofile.MemberProfileActivity;
import com.telroren.app.content.activity.payment.PaymentPlanActivity;
import com.telroren.app.request.DataLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.StubServer;

/** M2: yes/no on the grid and the cards (YesNoFragment, YesNoHelper), sent in batches; the daily yes limit. */
@RunWith(RobolectricTestRunner.class)
public class M2YesNoTest {

    @After
    public void tearDown() {
        // Runs after every test, including the one that stops the server itself midway.
        AppHost.stopServer();
    }

    @Test
    public void likeAndPassReachTheServerInOneBatchAndAMutualYesMatches() throws Exception {
        StubServer server = AppHost.startServer();
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");
        ViewPager pager = main.findViewById(R.id.pager);
        // The listing type stored for this account opens Discover on pager page 1, the grid.
        assertEquals("Discover opens on the grid the server keeps for Amy", 1, pager.getCurrentItem());
        AppHost.layout(main);
        RecyclerView grid = page(main, 1).getView().findViewById(R.id.fragment_recycler_view);
        // a load-more that the layout started shows its spinner cell (null) until the answer comes
        List<?> cells = (List<?>) AppHost.field(page(main, 1), "mGridDataset");
        // The result of the wait is not asserted; a timeout shows up as a wrong count on the next
        // line.
        AppHost.waitFor(() -> !cells.contains(null), 8000);
        assertEquals("the grid shows the three men", 3, grid.getAdapter().getItemCount());
        View eric = rowNamed(grid, "Eric");
        assertNotNull("the grid has a cell for Eric", eric);
        eric.findViewById(R.id.item_member_photo).performClick();
        Intent profile = AppHost.started(main, MemberProfileActivity.class, 8000);
        assertNotNull("a grid cell opens the member's profile", profile);
        assertEquals("the profile is Eric's", "M2002", profile.getStringExtra("userKey"));

        // The same menu item toggles between the two pages; from the grid it leads to the cards,
        // page 2.
        shadowOf(main).clickMenuItem(R.id.action_yesno);
        AppHost.runFor(500);
        assertEquals("the menu switches to the cards", 2, pager.getCurrentItem());
        AppHost.layout(main);
        assertTrue("David's card is on top: " + topCard(main), topCard(main).startsWith("David"));
        tap(main, R.id.btnYes);
        assertTrue("Eric's card follows: " + topCard(main), topCard(main).startsWith("Eric"));
        tap(main, R.id.btnNo);
        // Both taps are done and the server still holds no answer, which shows answers are not
        // sent per tap.
        synchronized (server) {
            assertEquals("answers wait for the batch", 0, server.yesNo.size());
        }
        // The wait is on the later answer, so once it lands both of the batch can be read; 9000 ms
        // leaves room for the send interval.
        assertTrue("the batch reaches the server after the send interval",
                AppHost.waitFor(() -> answer(server, "M1001|M2002") != null, 9000));
        assertEquals("the like for David reached the server", Boolean.TRUE, answer(server, "M1001|M2001"));
        assertEquals("the pass on Eric reached the server", Boolean.FALSE, answer(server, "M1001|M2002"));
        synchronized (server) {
            // Only the yes is expected to create a match entry; the pass must not.
            assertTrue("David likes back: a match", server.matches.containsKey("M1001|M2001"));
            assertFalse("no match with Eric", server.matches.containsKey("M1001|M2002"));
        }
    }

    @Test
    public void dailyYesLimitStopsMembersWhoAreNotVipOnly() throws Exception {
        StubServer server = AppHost.startServer();
        int limit;
        synchronized (server) {
            // The limit comes from the server's settings, so the test follows whatever value the
            // stub carries.
            limit = Integer.parseInt(server.settings.get("yesNoDailyLimit"));
            // Storing limit - 1 of today's yes answers leaves exactly one allowed. With a limit of
            // 20, 19 are stored, the 20th goes through and the 21st is refused. The EARLIER keys
            // cannot clash with real member keys.
            for (int i = 0; i < limit - 1; i++) {
                StubServer.YesNo yes = new StubServer.YesNo();
                yes.yes = true;
                yes.time = System.currentTimeMillis();
                server.yesNo.put("M1001|EARLIER" + i, yes);
            }
        }
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");
        shadowOf(main).clickMenuItem(R.id.action_yesno);
        AppHost.runFor(500);
        AppHost.layout(main);

        // the last like of the day goes through
        tap(main, R.id.btnYes);
        AppHost.runFor(1500);
        assertTrue("Eric's card follows: " + topCard(main), topCard(main).startsWith("Eric"));
        tap(main, R.id.btnYes);
        assertTrue("the limit message is shown: " + AppHost.popupTexts(),
                AppHost.waitFor(() -> AppHost.popupTexts().contains(AppHost.str(R.string.yes_no_check_right_alert_title)), 8000));
        // popupTexts is searched in its string form, so the phrase may sit inside any one of its
        // texts.
        assertTrue("the message names the server's limit: " + AppHost.popupTexts(),
                AppHost.popupTexts().toString().contains("used today's " + limit + " likes"));
        // The refused card is back on top, so an over-limit tap does not use up the card.
        assertTrue("Eric's card comes back: " + topCard(main), topCard(main).startsWith("Eric"));
        AppHost.waitFor(() -> answer(server, "M1001|M2001") != null, 9000);
        assertEquals("the like within the limit reached the server", Boolean.TRUE, answer(server, "M1001|M2001"));
        AppHost.runFor(1000);
        // The extra second after the allowed answer lands gives a refused answer time to show up
        // if it had been sent; null means it was never stored.
        assertNull("the like over the limit never reached the server", answer(server, "M1001|M2002"));
        AppHost.clickPopup(AppHost.str(R.string.yes_no_alert_become_vip_title));
        assertNotNull("Become VIP opens the plans", AppHost.started(main, PaymentPlanActivity.class, 8000));

        // VIP (set in the server's state); the payment screen brings the main screen back
        server.account("amy@example.com").vipExpireDate = "2099-12-31 23:59:59";
        backFromPayment(main);
        AppHost.runFor(1000);
        AppHost.layout(main);
        assertTrue("Eric's card is on top: " + topCard(main), topCard(main).startsWith("Eric"));
        tap(main, R.id.btnYes);
        assertTrue("a VIP's like over the limit reaches the server",
                AppHost.waitFor(() -> Boolean.TRUE.equals(answer(server, "M1001|M2002")), 9000));
        assertFalse("no limit message for a VIP",
                AppHost.popupTexts().contains(AppHost.str(R.string.yes_no_check_right_alert_title)));
    }

    /** Without the mend, a swiped card whose batch fails to send is gone for good: the answer never reaches the server and the card never comes back. */
    @Test
    public void cardsOfABatchThatFailsToSendComeBackOnTheStack() throws Exception {
        StubServer server = AppHost.startServer();
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");
        shadowOf(main).clickMenuItem(R.id.action_yesno);
        AppHost.runFor(500);
        AppHost.layout(main);
        assertTrue("David's card is on top: " + topCard(main), topCard(main).startsWith("David"));
        tap(main, R.id.btnYes);
        assertTrue("Eric's card follows: " + topCard(main), topCard(main).startsWith("Eric"));
        synchronized (server) {
            assertEquals("the like waits for the batch", 0, server.yesNo.size());
        }

        // the server goes away before the batch is sent
        AppHost.stopServer();
        // A long wait is allowed because the card can return only after the send interval and the
        // failed request.
        assertTrue("David's card comes back on top after the batch fails: " + topCard(main),
                AppHost.waitFor(() -> topCard(main).startsWith("David"), 20000));
    }

    private static Fragment page(MainContentActivity main, int position) {
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /** The first text of the top card (its name and age), or "" when no card is left. */
    private static String topCard(MainContentActivity main) {
        // The card container's last child is taken as the top card, since later children of a
        // ViewGroup draw over earlier ones; callers match its first text with startsWith.
        ViewGroup cards = page(main, 2).getView().findViewById(R.id.cardContainer);
        if (cards.getChildCount() == 0) {
            return "";
        }
        List<String> texts = AppHost.texts(cards.getChildAt(cards.getChildCount() - 1));
        return texts.isEmpty() ? "" : texts.get(0);
    }

    /**
     * Every tap is followed by 700 ms of run time before the caller reads the top card.
     */
    private static void tap(MainContentActivity main, int button) {
        page(main, 2).getView().findViewById(button).performClick();
        AppHost.runFor(700);
    }

    private static View rowNamed(RecyclerView list, String name) {
        for (View row : AppHost.rows(list)) {
            for (String text : AppHost.texts(row)) {
                if (text.equals(name) || text.startsWith(name + ",")) {
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when nothing is stored, TRUE for yes and FALSE for no; callers compare with
     * Boolean constants, so a null never unboxes.
     */
    private static Boolean answer(StubServer server, String key) {
        synchronized (server) {
            StubServer.YesNo answer = server.yesNo.get(key);
            return answer == null ? null : answer.yes;
        }
    }

    /**
     * What the payment screen does after a paid purchase (PaymentPlanActivity): clears the loaded
     * lists and brings the main screen back (single top) with finishedPayment.
     */
    private static void backFromPayment(MainContentActivity main) {
        // Clearing comes first, so whatever the new intent starts loads fresh from the server.
        DataLoader.SharedLoader(main).clearAllData();
        AppHost.newIntent(main, new Intent(main, MainContentActivity.class).putExtra("finishedPayment", "true"));
    }
}
