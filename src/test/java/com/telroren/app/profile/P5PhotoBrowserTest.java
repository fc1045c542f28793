/*
 * Checks that a tap on another member's profile photo opens the photo browser with that member's
 * photos. The test collects Amy's photo keys from the StubServer and opens her profile as David.
 * It then taps the shown photo and checks the browser's intent extra, its pager, its position
 * label, a swipe and the close button.
 */
package com.telroren.app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.memberprofile.MemberProfileActivity;
import com.telroren.app.framework.imageBrowser.ImageBrowserActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** P5: the photo browser (ImageBrowserActivity) opened from a photo of another member's profile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class P5PhotoBrowserTest {

    @After
    public void tearDown() {
        // Stops the server the test started.
        AppHost.stopServer();
    }

    private static ImageView photoView(View view) {
        // Depth-first search for the first IVMemberPhoto ImageView that isShown reports as visible
        // along with its ancestors, so hidden copies in other pages are skipped; returns null when
        // none matches.
        if (view instanceof ImageView && view.getId() == R.id.IVMemberPhoto && view.isShown()) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = photoView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void browserFromProfileShowsTheMembersPhotos() throws Exception {
        StubServer server = AppHost.startServer();
        List<String> amysPhotos = new ArrayList<>();
        // Amy's keys are collected before any screen opens, to compare against the profile's pager
        // and the browser's extra.
        for (StubServer.Photo p : server.photos.values()) {
            if ("M1001".equals(p.owner)) {
                amysPhotos.add(p.pkey);
            }
        }
        // Logs in as David and opens Amy's profile through the discover helper.
        MemberProfileActivity profile = P1MemberProfileTest.openFromDiscover(AppHost.login("david@example.com", "secret4"), "Amy");
        ViewPager pages = profile.findViewById(R.id.VPMemberPhoto);
        assertEquals("the profile does not show Amy's photos", amysPhotos.size(), pages.getAdapter().getCount());

        ImageView photo = photoView(pages);
        assertNotNull("the profile shows no photo to tap", photo);
        photo.performClick();
        Activity browser = AppHost.openStarted(profile, ImageBrowserActivity.class);
        // The browser receives its URLs in the photoUrlArrayList extra.
        ArrayList<String> urls = browser.getIntent().getStringArrayListExtra("photoUrlArrayList");
        assertEquals("the browser does not get all of Amy's photos", amysPhotos.size(), urls.size());
        for (String key : amysPhotos) {
            // A key counts as present when it appears anywhere in the joined URLs, so each URL
            // must contain its photo key.
            assertTrue("the browser does not get Amy's photo " + key + ": " + urls, String.join(" ", urls).contains(key));
        }
        ViewPager browsed = browser.findViewById(R.id.image_pager);
        assertEquals(amysPhotos.size(), browsed.getAdapter().getCount());
        TextView position = browser.findViewById(R.id.tvPosition);
        // The label must read photo 1 of 2, so this check assumes Amy owns two photos.
        assertEquals("the browser does not say which photo it shows",
                AppHost.str(R.string.image_browser_position, 1, 2), position.getText().toString());
        ImageView shown = null;
        // Keeps the last ImageView child of the pager; shown stays null when the pager holds none.
        for (int i = 0; i < browsed.getChildCount(); i++) {
            if (browsed.getChildAt(i) instanceof ImageView) {
                shown = (ImageView) browsed.getChildAt(i);
            }
        }
        final ImageView image = shown;
        // waitFor runs only when an image was found, and it polls up to 5 s for a drawable to
        // appear.
        assertTrue("the browser shows no image", image != null && AppHost.waitFor(() -> image.getDrawable() != null, 5000));

        browsed.setCurrentItem(1);
        // idle lets the page change reach the position label, which should then read 2 of 2.
        AppHost.idle();
        assertEquals("a swipe does not move to the second photo",
                AppHost.str(R.string.image_browser_position, 2, 2), position.getText().toString());
        browser.findViewById(R.id.btnClose).performClick();
        assertTrue("the close button does not close the browser", browser.isFinishing());
    }
}
