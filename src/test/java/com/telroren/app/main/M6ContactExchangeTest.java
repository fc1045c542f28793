/*
 * Checks the contact-exchange tab as Frank. The test opens the main pager's first page, waits for
 * Cindy's row and taps her first contact icon. It then checks the popup, the request and chat
 * message stored on the StubServer, the icon's dimmed state and the profile opened from the row.
 * firstIcon reaches the icon through the row's contact container, so each call sees the row's
 * current views.
 */
package com.telroren.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.memberprofile.MemberProfileActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** M6: the contact-exchange list (ContactInfoFragment): ask for a contact, the icon's state. */
@RunWith(RobolectricTestRunner.class)
public class M6ContactExchangeTest {

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    @Test
    public void askForAContactReachesTheServerAndDimsTheIcon() throws Exception {
        StubServer server = AppHost.startServer();
        MainContentActivity main = AppHost.login("frank@example.com", "secret6");
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(0).select();
        // Pager page fragments are tagged android:switcher:<pager id>:<position>, the scheme of
        // FragmentPagerAdapter, so position 0 gives the Contacts page.
        RecyclerView list = main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView().findViewById(R.id.fragment_recycler_view);
        assertTrue("the Contacts tab lists Cindy", AppHost.waitFor(() -> {
            AppHost.layout(main);
            return AppHost.row(list, "Cindy") != null;
        }, 6000));

        ImageView icon = firstIcon(AppHost.row(list, "Cindy"));
        assertNotNull("Cindy's row shows a contact icon", icon.getDrawable());
        assertTrue("the icon can be tapped", icon.hasOnClickListeners());
        icon.performClick();
        // The failure message includes the current popup texts, so a timeout shows what the app
        // said instead.
        assertTrue("the app confirms the request: " + AppHost.popupTexts(), AppHost.waitFor(
                () -> AppHost.popupTexts().toString().contains("Your request has been sent"), 5000));
        // Server collections are read under the server's lock. The request must be the only one
        // and must go from M2003 to M1003, with a chat message to M1003 that needs a reply.
        synchronized (server) {
            assertEquals("one request reached the server", 1, server.contactRequests.size());
            StubServer.ContactRequest request = server.contactRequests.values().iterator().next();
            assertEquals("the request is Frank's", "M2003", request.from);
            assertEquals("the request is to Cindy", "M1003", request.to);
            assertTrue("Cindy is asked in the chat", server.messages.stream()
                    .anyMatch(m -> m.to.equals("M1003") && m.needReply && m.text.startsWith("Frank would like to know")));
        }
        // The popup is dismissed, then the activity is laid out again so the row rebinds before
        // its icon is fetched afresh.
        AppHost.clickPopup(AppHost.str(R.string.general_confirm));
        AppHost.layout(main);
        icon = firstIcon(AppHost.row(list, "Cindy"));
        assertNotNull("the asked icon is dimmed", icon.getColorFilter());
        assertFalse("the asked icon cannot be tapped again", icon.hasOnClickListeners());

        AppHost.row(list, "Cindy").performClick();
        Intent profile = AppHost.started(main, MemberProfileActivity.class, 8000);
        assertNotNull("the row opens Cindy's profile", profile);
        assertEquals("the profile is Cindy's", "M1003", profile.getStringExtra("userKey"));
        // comeFrom tells the profile which screen opened it, here the contact list.
        assertEquals("the profile reports back to the contact list", "ContactInfoFragment", profile.getStringExtra("comeFrom"));
    }

    /**
     * Only the first child of the container is checked; a row with no contact entries would throw
     * here rather than return null.
     */
    private static ImageView firstIcon(View row) {
        LinearLayout icons = row.findViewById(R.id.contactInfoContainer);
        return icons.getChildAt(0).findViewById(R.id.ivContactIcon);
    }

}
