/*
 * Follows the drawer's rate-the-app row into the reward screen and checks what it shows and does.
 * The first test checks that the started intent carries no mode extra, that the screen fetches a
 * code from the server and shows it after its prefix, and that the store button opens the app's
 * store page. The second test waits for the code, taps the Copy button, and checks the clipboard,
 * the confirmation popup and that confirming closes the screen.
 */
package com.telroren.app.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.GiveScoreActivity;
import com.telroren.app.content.activity.bottomview.MainContentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** V6: the rate-the-app reward (GiveScoreActivity) from the main screen's drawer row "Rate the app". */
@RunWith(RobolectricTestRunner.class)
public class V6RateAppTest {

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    @Test
    public void drawerRowOpensTheRewardCode() throws Exception {
        StubServer server = AppHost.startServer();
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");
        AppHost.tapDrawerRow(main, R.string.main_drawer_score);
        Intent started = AppHost.started(main, GiveScoreActivity.class, 5000);
        assertNotNull("the drawer row did not open the rate-the-app screen", started);
        // With no isCode extra, the screen is expected in its code-unlock mode, which the toolbar
        // title check below confirms.
        assertFalse("the drawer row chose a mode by extra", started.hasExtra("isCode"));
        Activity score = AppHost.open(started);

        StubServer.Account amy = server.account("amy@example.com");
        TextView code = score.findViewById(R.id.tvPromoCode);
        // Two things must happen: the server assigns the account a code, and the screen shows it.
        AppHost.waitFor(() -> !amy.giveScoreCode.isEmpty() && code.getText().length() > 0, 5000);
        assertFalse("the screen did not ask the server for a code", amy.giveScoreCode.isEmpty());
        assertEquals("the screen does not show the member's code",
                AppHost.str(R.string.give_score_my_code) + amy.giveScoreCode, code.getText().toString());
        assertEquals(AppHost.str(R.string.give_score_code_unlock), ((TextView) score.findViewById(R.id.my_toolbar_title)).getText().toString());

        score.findViewById(R.id.btnGoGooglePlay).performClick();
        // Robolectric records started intents instead of launching them, so the next one is the
        // store link.
        Intent store = shadowOf(score).getNextStartedActivity();
        assertNotNull("the store button opens nothing", store);
        // The market URI names this app's own package, so the store opens on the app's page.
        assertEquals("market://details?id=" + score.getPackageName(), String.valueOf(store.getData()));
    }

    /** Without the mend, the Copy button stays hidden after the code arrives, so the member cannot copy the code. */
    @Test
    public void copyButtonShowsWithTheCodeAndCopiesIt() throws Exception {
        AppHost.startServer();
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");
        AppHost.tapDrawerRow(main, R.string.main_drawer_score);
        Activity score = AppHost.openStarted(main, GiveScoreActivity.class);
        TextView code = score.findViewById(R.id.tvPromoCode);
        AppHost.waitFor(() -> code.getText().length() > 0, 5000);

        // The button is found by its Copy label among the screen's views.
        View copy = AppHost.find(score.getWindow().getDecorView(), AppHost.str(R.string.layout_copy), true);
        assertNotNull("no Copy button is shown beside the code " + code.getText() + ": " + AppHost.visibleTexts(score), copy);
        copy.performClick();
        AppHost.idle();
        ClipboardManager clipboard = (ClipboardManager) score.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("the clipboard should hold the code as shown", code.getText().toString(),
                String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
        assertTrue("the copy confirmation is missing: " + AppHost.popupTexts(),
                AppHost.popupTexts().contains(AppHost.str(R.string.finish_copy_go_to_step2)));
        // Confirming the copy popup is the step that finishes the screen.
        AppHost.clickPopup(AppHost.str(R.string.general_confirm));
        assertTrue("confirming the copy should close the screen", score.isFinishing());
    }
}
