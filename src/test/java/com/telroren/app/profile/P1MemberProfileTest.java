/*
 * Exercises another member's profile, reached by tapping a name on the main screen's discover
 * page. openFromDiscover finds the name text with nameView, climbs to a clickable ancestor or
 * sends a synthetic tap, then waits for the profile to load and checks its member by reflection.
 * option drives the profile's options menu dialog. The tests cover like, report, block and
 * unblock, a like that becomes a match, and the daily limit on contact requests for a member who
 * is not VIP, each checked against the StubServer's stored state.
 */
package com.telroren.app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.memberprofile.MemberProfileActivity;
import com.telroren.app.content.activity.memberprofile.edit.TypeSelectionActivity;
import com.telroren.app.content.activity.payment.PaymentPlanActivity;
import com.telroren.app.content.module.Member;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** P1: another member's profile (MemberProfileActivity) opened from the main screen's discover page. */
@RunWith(RobolectricTestRunner.class)
public class P1MemberProfileTest {

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    /**
     * Taps the member on the main screen's discover page (a grid row, or the top card, which opens
     * the profile on a tap without a drag); returns the profile once loaded.
     */
    static MemberProfileActivity openFromDiscover(MainContentActivity main, String name) {
        // Lays out first so the discover views are measured and the name search sees their current
        // visibility.
        AppHost.layout(main);
        View hit = nameView(main.getWindow().getDecorView(), name);
        assertNotNull(name + " is not shown on the main screen: " + AppHost.visibleTexts(main), hit);
        View tapped = hit;
        // Climbs toward the root until it finds a view with a click listener, reaches a parent
        // that is not a View, or reaches a view whose parent is the card container. Stopping there
        // leaves the top card as the target when nothing in it is clickable.
        while (!tapped.hasOnClickListeners() && tapped.getParent() instanceof View
                && ((View) tapped.getParent()).getId() != R.id.cardContainer) {
            tapped = (View) tapped.getParent();
        }
        if (tapped.hasOnClickListeners()) {
            tapped.performClick();
        } else {
            // Nothing clickable was found, so the card gets a raw tap: DOWN then UP at the same
            // point (100, 100), 50 ms apart, with no move between them, which reads as a tap and
            // not a drag.
            long now = SystemClock.uptimeMillis();
            tapped.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
            tapped.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        MemberProfileActivity profile = (MemberProfileActivity) AppHost.openStarted(main, MemberProfileActivity.class);
        AppHost.waitFor(() -> profile.findViewById(R.id.profileContentView).getVisibility() == View.VISIBLE, 8000);
        AppHost.runFor(500);
        // The profile is checked by the member it loaded, read from the private mMember field, and
        // not by the name on screen.
        assertEquals("the tap opened another member's profile", name, ((Member) AppHost.field(profile, "mMember")).mName);
        return profile;
    }

    /** The shown text view whose text is the name, or the name and age ("David, 36 years old"). */
    private static View nameView(View view, String name) {
        // Any view that is not VISIBLE, whether INVISIBLE or GONE, is skipped along with its whole
        // subtree, so hidden cards are never searched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            // Matches the exact name or the name followed by a comma and a space, so David matches
            // "David, 36 years old" but not "Davidson".
            if (text.equals(name) || text.startsWith(name + ", ")) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            // Searches depth-first in child order, and the first match wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = nameView(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the profile's options menu and taps its row (0 report, 1 block or unblock); returns the row's text. */
    private static String option(Activity profile, int which) {
        shadowOf(profile).clickMenuItem(R.id.action_options);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The row's text is read before the click so the caller can check which option was chosen.
        String text = String.valueOf(list.getAdapter().getItem(which));
        // A null view is passed because only the position and id reach the dialog's item listener;
        // idle then runs the work the tap posted.
        list.performItemClick(null, which, which);
        AppHost.idle();
        return text;
    }

    @Test
    public void profileFromListLikeReportBlockUnblock() throws Exception {
        StubServer server = AppHost.startServer();
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");
        MemberProfileActivity profile = openFromDiscover(main, "David");

        assertTrue("the profile does not show the member's name", AppHost.visibleTexts(profile).contains("David"));
        ViewPager photos = profile.findViewById(R.id.VPMemberPhoto);
        assertEquals("the profile does not show David's one photo", 1, photos.getAdapter().getCount());

        profile.findViewById(R.id.iv_like).performClick();
        // The wait result is ignored and the assertion below checks the key again, so a timeout
        // fails with a message.
        AppHost.waitFor(() -> server.yesNo.containsKey("M1001|M2001"), 8000);
        assertTrue("the like did not reach the server", server.yesNo.containsKey("M1001|M2001") && server.yesNo.get("M1001|M2001").yes);

        assertEquals(AppHost.str(R.string.member_profile_option_report), option(profile, 0));
        Intent reasons = AppHost.started(profile, TypeSelectionActivity.class, 5000);
        assertNotNull("report did not open the list of reasons", reasons);
        Activity reasonScreen = AppHost.open(reasons);
        View fake = AppHost.row(reasonScreen.findViewById(R.id.type_recycler_view), "Fake profile");
        assertNotNull("the reasons do not list the server's reasons", fake);
        fake.performClick();
        // finishTo hands the chosen reason back to the profile, which then sends the report.
        AppHost.finishTo(reasonScreen, profile, reasons);
        AppHost.waitFor(() -> !server.reports.isEmpty() && !AppHost.popupTexts().isEmpty(), 5000);
        assertEquals("the report did not reach the server", 1, server.reports.size());
        // Each report is stored as an array: index 1 holds the reported member, M2001, and index 2
        // holds the value sent for the picked reason, "1" here.
        assertEquals("M2001", server.reports.get(0)[1]);
        assertEquals("the picked reason was not sent", "1", server.reports.get(0)[2]);
        assertTrue("the member is not thanked for the report: " + AppHost.popupTexts(),
                AppHost.popupTexts().contains("Thank you. We have received your report about David."));
        AppHost.clickPopup(AppHost.str(R.string.general_confirm));

        // Option 1 reads block while David is not blocked; the confirm popup sends the block,
        // keyed M1001|M2001 as the like was.
        assertEquals(AppHost.str(R.string.member_profile_option_block), option(profile, 1));
        AppHost.clickPopup(AppHost.str(R.string.general_confirm));
        AppHost.waitFor(() -> server.blocks.contains("M1001|M2001"), 5000);
        assertTrue("the block did not reach the server", server.blocks.contains("M1001|M2001"));

        // The same menu slot now reads unblock, so the profile tracks the block state after the
        // server answers.
        assertEquals("the menu does not offer unblock for a blocked member",
                AppHost.str(R.string.member_profile_option_unblock), option(profile, 1));
        AppHost.clickPopup(AppHost.str(R.string.general_confirm));
        AppHost.waitFor(() -> !server.blocks.contains("M1001|M2001"), 5000);
        assertFalse("the unblock did not reach the server", server.blocks.contains("M1001|M2001"));
    }

    @Test
    public void aLikeThatMakesAMatchLeavesTheMemberLiked() throws Exception {
        StubServer server = AppHost.startServer();
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");
        MemberProfileActivity profile = openFromDiscover(main, "David");

        // David likes back at once, so the like makes a match
        profile.findViewById(R.id.iv_like).performClick();
        // The menu item is read from the private mMenuActionLike field, and the poll waits until
        // the app disables it after the match.
        MenuItem like = (MenuItem) AppHost.field(profile, "mMenuActionLike");
        assertTrue("a matched member can be liked again", AppHost.waitFor(() -> !like.isEnabled(), 8000));
        synchronized (server) {
            assertTrue("the like made no match", server.matches.containsKey("M1001|M2001"));
        }
    }

    @Test
    public void contactRequestsBeyondTheFreeOnesNeedVip() throws Exception {
        StubServer server = AppHost.startServer();
        synchronized (server) {
            // Three requests from M1001, dated now, are seeded before login to three other
            // members, so the day's free requests are used up before David is asked.
            for (String to : new String[]{"M1003", "M2002", "M2003"}) {
                StubServer.ContactRequest c = new StubServer.ContactRequest();
                c.pkey = "CR" + to;
                c.from = "M1001";
                c.to = to;
                c.type = "line";
                c.time = System.currentTimeMillis();
                server.contactRequests.put(c.pkey, c);
            }
        }
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");
        MemberProfileActivity profile = openFromDiscover(main, "David");
        LinearLayout icons = profile.findViewById(R.id.contactInfoContainer);
        assertTrue("the profile shows no contact icons", icons.getChildCount() > 0);

        // This fourth request must open the payment plans instead, and the stored count must stay
        // at the three seeded.
        icons.getChildAt(0).findViewById(R.id.ivContactIcon).performClick();
        assertNotNull("a fourth request of the day did not open the VIP plans",
                AppHost.started(profile, PaymentPlanActivity.class, 5000));
        assertEquals("a request beyond the free ones was stored", 3, server.contactRequests.size());

        // The VIP date is set on the server only, and the same icon is tapped again without
        // reopening the profile; this time a fourth request must be stored.
        server.account("amy@example.com").vipExpireDate = "2099-12-31 23:59:59";
        icons.getChildAt(0).findViewById(R.id.ivContactIcon).performClick();
        AppHost.waitFor(() -> server.contactRequests.size() == 4, 5000);
        assertEquals("a VIP's request did not reach the server", 4, server.contactRequests.size());
        assertTrue("the member is not told the request was sent", AppHost.waitFor(() -> !AppHost.popupTexts().isEmpty(), 8000));
    }
}
