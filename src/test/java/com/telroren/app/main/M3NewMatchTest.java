/*
 * Takes a member (M1001) through two matches in a row on the cards page, with stub member M2002
 * set to like back automatically, and checks the new-match popup queue. A second match while a
 * popup is open is held back, and Continue closes the popup. The held popup appears only after ten
 * seconds of advanced time. Chat now opens the conversation with the matched member and closes the
 * popup. The cards-page helpers are the same as in the yes/no tests.
 */
package com.telroren.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.chat.ChatDetailActivity;
import com.telroren.app.content.activity.chat.ChatRecommendActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.StubServer;

/** M3: the new-match popup queue (ChatRecommendActivity): continue, the next popup 10 s later, chat now. */
@RunWith(RobolectricTestRunner.class)
public class M3NewMatchTest {

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    @Test
    public void matchPopupsQueueContinueAndChatNow() throws Exception {
        StubServer server = AppHost.startServer();
        // Only M2002 is set to like back here; the last assertion still expects a match with
        // M2001.
        server.member("M2002").autoLike = true;
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");
        shadowOf(main).clickMenuItem(R.id.action_yesno);
        AppHost.runFor(500);
        AppHost.layout(main);

        assertTrue("David's card is on top: " + topCard(main), topCard(main).startsWith("David"));
        tap(main, R.id.btnYes);
        // The first popup is expected from the first yes, within 9000 ms, which allows for the
        // answer batch to be sent.
        Intent first = AppHost.started(main, ChatRecommendActivity.class, 9000);
        assertNotNull("a match with David shows the new-match popup", first);
        Activity popupA = AppHost.open(first);
        assertTrue("the popup names David: " + AppHost.visibleTexts(popupA),
                AppHost.visibleTexts(popupA).toString().contains("David"));

        // a second match while the first popup is open waits in the queue
        assertTrue("Eric's card follows: " + topCard(main), topCard(main).startsWith("Eric"));
        tap(main, R.id.btnYes);
        assertTrue("Eric likes back: a match on the server",
                AppHost.waitFor(() -> matched(server, "M1001|M2002"), 9000));
        AppHost.runFor(1000);
        // A short 300 ms probe is enough, since the claim is that nothing has started while the
        // first popup stays open.
        assertNull("the second popup waits while the first is open",
                AppHost.started(main, ChatRecommendActivity.class, 300));

        popupA.findViewById(R.id.btnContinue).performClick();
        assertTrue("Continue closes the popup", popupA.isFinishing());
        AppHost.finishTo(popupA, main, first);
        AppHost.runFor(300);
        // 300 ms after Continue is well inside the 10 s gap, so no popup may start yet; the clock
        // is then advanced by the full gap.
        assertNull("the next popup keeps a 10 s gap", AppHost.started(main, ChatRecommendActivity.class, 300));
        AppHost.advance(10000);
        Intent second = AppHost.started(main, ChatRecommendActivity.class, 8000);
        assertNotNull("the queued popup comes 10 s later", second);
        Activity popupB = AppHost.open(second);
        assertTrue("the second popup names Eric: " + AppHost.visibleTexts(popupB),
                AppHost.visibleTexts(popupB).toString().contains("Eric"));

        popupB.findViewById(R.id.btnChat).performClick();
        Intent chat = AppHost.started(popupB, ChatDetailActivity.class, 8000);
        assertNotNull("Chat now opens the conversation", chat);
        assertEquals("the conversation is with Eric", "M2002", chat.getStringExtra("memberKey"));
        // Checked right after the click, so the popup must finish within the click that starts the
        // chat.
        assertTrue("Chat now closes the popup", popupB.isFinishing());
        assertTrue("the match with David is on the server", matched(server, "M1001|M2001"));
    }

    private static Fragment cardsPage(MainContentActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
    }

    private static String topCard(MainContentActivity main) {
        // Like the yes/no tests, the top card is the container's last child, and "" stands for an
        // empty stack.
        ViewGroup cards = cardsPage(main).getView().findViewById(R.id.cardContainer);
        if (cards.getChildCount() == 0) {
            return "";
        }
        List<String> texts = AppHost.texts(cards.getChildAt(cards.getChildCount() - 1));
        return texts.isEmpty() ? "" : texts.get(0);
    }

    private static void tap(MainContentActivity main, int button) {
        cardsPage(main).getView().findViewById(button).performClick();
        AppHost.runFor(700);
    }

    /**
     * Reads the server's match map under its monitor, with keys in "M1001|other" form.
     */
    private static boolean matched(StubServer server, String key) {
        synchronized (server) {
            return server.matches.containsKey(key);
        }
    }
}
