/*
 * Checks the main screen against a StubServer that is seeded before login with one message from
 * M1002 to the member M2003 and one visit by M1003. It checks the four tab titles in order, the
 * unread and visitor badges, and that each tab shows its pager page. It also checks the Discover
 * menu toggle, which flips between two pager pages and saves the choice on the server, the drawer
 * rows and Settings entry, and that the chat badge clears once the server's messages are read.
 * Helpers find each pager fragment by its tag and each badge in its tab's custom view.
 */
package com.telroren.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.setting.SettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** M1: the main screen (MainContentActivity): its tabs and pages, unread badges and drawer rows. */
@RunWith(RobolectricTestRunner.class)
public class M1MainScreenTest {

    @After
    public void tearDown() {
        // Runs after each test, pass or fail, so the server started below never outlives it.
        AppHost.stopServer();
    }

    @Test
    public void tabsPagesBadgesAndDrawer() throws Exception {
        StubServer server = AppHost.startServer();
        // The data is seeded under the server's monitor before login, so the app's first loads
        // already see the message and the visit.
        synchronized (server) {
            AppHost.message(server, "M1002", "M2003", "Hi Frank from Bella", System.currentTimeMillis() - 60000);
            StubServer.BrowseRecord b = new StubServer.BrowseRecord();
            b.viewer = "M1003";
            b.viewed = "M2003";
            b.time = System.currentTimeMillis() - 30000;
            // Browse records are keyed "viewer|viewed", the same pipe form used for the other
            // server keys in these tests.
            server.browseRecords.put("M1003|M2003", b);
        }
        MainContentActivity main = AppHost.login("frank@example.com", "secret6");
        AppHost.layout(main);

        TabLayout tabs = main.findViewById(R.id.main_tab_layout);
        List<String> tabTitles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Each tab has a custom view, and its first text is taken as the title, so any text
            // placed before the title would break the comparison.
            tabTitles.add(AppHost.texts(tabs.getTabAt(i).getCustomView()).get(0));
        }
        assertEquals("the main screen's tabs", Arrays.asList(AppHost.str(R.string.main_tab_contact),
                AppHost.str(R.string.main_tab_browse_record), AppHost.str(R.string.main_tab_yes_no),
                AppHost.str(R.string.main_tab_chat)), tabTitles);

        // the server counts one unread message and one visitor
        assertTrue("the Chats tab shows the server's 1 unread message: '" + badge(main, 3) + "'",
                AppHost.waitFor(() -> "1".equals(badge(main, 3)), 6000));
        // This is read without waiting, so it relies on the visitor count having arrived by the
        // time the chat badge did.
        assertEquals("the Visitors tab shows the server's 1 new visitor", "1", badge(main, 1));

        ViewPager pager = main.findViewById(R.id.pager);
        tabs.getTabAt(3).select();
        assertTrue("the Chats tab shows the conversation with Bella",
                AppHost.waitFor(() -> names(textsOf(page(main, 3)), "Bella"), 6000));
        assertEquals("the Chats tab shows the chat page", 3, pager.getCurrentItem());

        tabs.getTabAt(0).select();
        assertTrue("the Contacts tab lists members to exchange contacts with: " + textsOf(page(main, 0)),
                AppHost.waitFor(() -> names(textsOf(page(main, 0)), "Amy"), 6000));
        assertEquals("the Contacts tab shows the contact page", 0, pager.getCurrentItem());

        tabs.getTabAt(1).select();
        AppHost.runFor(300);
        assertEquals("the Visitors tab shows who viewed me", View.VISIBLE,
                main.findViewById(R.id.browse_record_container).getVisibility());

        // Discover: the menu switches grid and cards; the server keeps the choice
        tabs.getTabAt(2).select();
        AppHost.runFor(300);
        // Discover owns two pager pages, 1 for the grid and 2 for the cards. Which one opens
        // depends on the listing type the server stores for the account, so the test branches on
        // it.
        int before = pager.getCurrentItem();
        assertTrue("the Discover tab shows the grid or the cards", before == 1 || before == 2);
        shadowOf(main).clickMenuItem(R.id.action_yesno);
        // Toggling from the grid (page 1) must save type "0" and show page 2; from the cards (page
        // 2) it must save "1" and show page 1.
        String wanted = before == 1 ? "0" : "1";
        assertTrue("the server keeps the chosen listing type",
                AppHost.waitFor(() -> wanted.equals(server.account("frank@example.com").yesNoListingType), 5000));
        assertEquals("the other listing page is shown", before == 1 ? 2 : 1, pager.getCurrentItem());

        // drawer
        ListView drawer = main.findViewById(R.id.lvDrawer);
        // ListView children exist only after layout, and the rows are read from them.
        AppHost.layout(main);
        List<String> rows = AppHost.texts(drawer);
        assertEquals("the drawer rows", Arrays.asList(AppHost.str(R.string.main_drawer_profile),
                AppHost.str(R.string.main_drawer_photo), AppHost.str(R.string.main_drawer_matched),
                AppHost.str(R.string.main_drawer_vip), AppHost.str(R.string.main_drawer_setting),
                AppHost.str(R.string.main_drawer_faq), AppHost.str(R.string.main_drawer_score)), rows);
        int settings = rows.indexOf(AppHost.str(R.string.main_drawer_setting));
        // The settings index is taken from the row labels, and it is passed as the child, the
        // position and the item id.
        drawer.performItemClick(drawer.getChildAt(settings), settings, settings);
        assertNotNull("the Settings row opens the settings screen", AppHost.started(main, SettingActivity.class, 8000));
        assertTrue("the drawer header names the member",
                ((TextView) main.findViewById(R.id.tvNavName)).getText().toString().startsWith("Frank"));

        // badges follow the server: the message is read elsewhere
        synchronized (server) {
            for (StubServer.Message m : server.messages) {
                m.read = true;
            }
        }
        com.telroren.app.content.helper.BadgeReloadHelper.SharedHelper(main).setReloadNow();
        assertTrue("the Chats badge goes when the server counts no unread message",
                AppHost.waitFor(() -> "".equals(badge(main, 3)), 6000));
    }

    private static Fragment page(MainContentActivity main, int position) {
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /**
     * Lays out the activity first so the page's views are current. It returns an empty list while
     * the fragment has no view, so waitFor keeps retrying instead of throwing.
     */
    private static List<String> textsOf(Fragment fragment) {
        AppHost.layout(fragment.getActivity());
        return fragment.getView() == null ? new ArrayList<>() : AppHost.texts(fragment.getView());
    }

    /** Whether a row text starts with the member's name (rows show "name, age"). */
    private static boolean names(List<String> texts, String name) {
        for (String text : texts) {
            // A bare prefix is not enough: "Bell" does not match "Bella, 28", but "Bella" does.
            if (text.equals(name) || text.startsWith(name + ",")) {
                return true;
            }
        }
        return false;
    }

    private static String badge(MainContentActivity main, int tab) {
        TabLayout tabs = main.findViewById(R.id.main_tab_layout);
        TextView badge = tabs.getTabAt(tab).getCustomView().findViewById(R.id.tvTabBadge);
        // Any badge that is not VISIBLE reads as "", whatever its text, so a hidden badge and an
        // empty one compare the same.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }
}
