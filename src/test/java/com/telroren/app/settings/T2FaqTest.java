/*
 * Drives the app's help screens under Robolectric against the local server that AppHost runs. Each
 * test starts that server, logs a member in and opens the FAQ list through openFaq, then goes from
 * the list to an answer screen and to the comment screen. listText and commentButton read the list
 * through AppHost.rows, so they need its rows laid out, which openFaq's wait provides. The first
 * test checks what the server's answer and the sent comment look like. The second test changes
 * server data, or the app's server address, during the run to raise each error popup.
 */
package com.telroren.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.faq.FAQActivity;
import com.telroren.app.content.activity.faq.FAQAnsActivity;
import com.telroren.app.content.activity.faq.UserCommentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Job T2, help: the FAQ from the main screen's drawer (FAQActivity), an answer (FAQAnsActivity)
 * and a comment to support (UserCommentActivity), against the stand-in server's seeded FAQ.
 */
@RunWith(RobolectricTestRunner.class)
public class T2FaqTest {

    @After
    public void tearDown() {
        // @After runs after a failing test too, so the server is stopped whatever the outcome;
        // each test starts its own server.
        AppHost.stopServer();
    }

    /** Logs amy in and opens the FAQ from the drawer, its list loaded. */
    private static Activity openFaq() {
        Activity main = AppHost.login("amy@example.com", "secret1");
        AppHost.tapDrawerRow(main, R.string.main_drawer_faq);
        Activity faq = AppHost.openStarted(main, FAQActivity.class);
        // The list can only be used once the progress layout is GONE. Waiting for that, with a
        // 5000 timeout, keeps the callers' row lookups from running against an empty list.
        AppHost.waitFor(() -> faq.findViewById(R.id.progress_layout).getVisibility() == View.GONE, 5000);
        return faq;
    }

    /** The texts of the FAQ list's rows. */
    private static String listText(RecyclerView list) {
        StringBuilder text = new StringBuilder();
        for (View row : AppHost.rows(list)) {
            // The space after each row keeps the end of one row and the start of the next from
            // joining into text that no row shows.
            text.append(AppHost.texts(row)).append(' ');
        }
        return text.toString();
    }

    /** The comment button the FAQ list shows in its second-last row. */
    private static View commentButton(RecyclerView list) {
        for (View row : AppHost.rows(list)) {
            View button = row.findViewById(R.id.btnUserComment);
            // A row may hold a btnUserComment that is hidden; only the first row with a visible
            // one is returned.
            if (button != null && button.isShown()) {
                return button;
            }
        }
        // Throwing AssertionError instead of returning null turns a missing button into a test
        // failure with a message, rather than a NullPointerException at performClick.
        throw new AssertionError("the FAQ offers no comment button");
    }

    @Test
    public void questionAnswerAndComment() throws Exception {
        AppHost.startServer();
        Activity faq = openFaq();
        RecyclerView list = faq.findViewById(R.id.faq_recycler_view);
        String rows = listText(list);
        assertTrue("no category \"Account\" in " + rows, rows.contains("Account"));
        assertTrue("no category \"VIP membership\" in " + rows, rows.contains("VIP membership"));
        // Together these checks need both category header rows and question rows from the server's
        // seeded FAQ.
        assertTrue("a seeded question is missing: " + rows, rows.contains("How do I block a member?"));

        View question = AppHost.row(list, "How does a match happen?");
        assertNotNull(question);
        question.performClick();
        Activity answer = AppHost.openStarted(faq, FAQAnsActivity.class);
        TextView tvAnswer = answer.findViewById(R.id.tvAnswer);
        String seeded = "When you and another member both tap \"like\", you are matched and can chat for free.";
        // The answer loads asynchronously and waitFor's result is not checked here, so the
        // assertEquals below gives the failure message when the wait runs out.
        AppHost.waitFor(() -> seeded.equals(String.valueOf(tvAnswer.getText())), 5000);
        assertEquals("the answer shown is not the server's", seeded, String.valueOf(tvAnswer.getText()));
        assertTrue("the question is not shown above its answer", AppHost.visibleTexts(answer).contains("How does a match happen?"));

        // The FAQ list stays open under the answer screen; the comment screen is therefore
        // expected to be started from faq.
        commentButton(list).performClick();
        Activity write = AppHost.openStarted(faq, UserCommentActivity.class);
        ((EditText) write.findViewById(R.id.txtContent)).setText("  Please add a dark mode.  ");
        // The text was padded with spaces, and the server copy is expected without them, so the
        // screen must trim before it sends.
        write.findViewById(R.id.btnSubmit).performClick();
        AppHost.waitFor(write::isFinishing, 5000);

        assertTrue("the comment screen stayed open after sending", write.isFinishing());
        assertEquals("Thank you. We have received your comment.", AppHost.toast());
        List<String[]> comments = AppHost.server.comments;
        assertEquals("the comment did not reach the server", 1, comments.size());
        // Each stored comment is an array of the sender's member key, then the text; M1001 is the
        // member that openFaq logged in.
        assertEquals("M1001", comments.get(0)[0]);
        assertEquals("Please add a dark mode.", comments.get(0)[1]);
    }

    @Test
    public void errorsOfTheHelpScreens() throws Exception {
        AppHost.startServer();
        Activity faq = openFaq();
        RecyclerView list = faq.findViewById(R.id.faq_recycler_view);

        // a question withdrawn on the server after the list was loaded: its error, the screen stays
        synchronized (AppHost.server) {
            // The lock keeps the server from reading the list while it changes. The app loaded its
            // list before this, so the row for the question tapped next stays shown.
            AppHost.server.faqQuestions.removeIf(q -> q.pkey.equals("Q302"));
        }
        AppHost.row(list, "How do I cancel a recurring payment?").performClick();
        Activity answer = AppHost.openStarted(faq, FAQAnsActivity.class);
        AppHost.waitFor(() -> !AppHost.popupTexts().isEmpty(), 5000);
        assertTrue("no error for a withdrawn question: " + AppHost.popupTexts(),
                String.join(" ", AppHost.popupTexts()).contains("This question does not exist."));
        AppHost.clickPopup(answer.getString(R.string.general_confirm));
        // Confirming this error must leave the answer screen open; it is then finished by hand so
        // the comment step starts from the list.
        assertFalse("the answer screen closed on the error", answer.isFinishing());
        answer.finish();

        // a blank comment is not sent
        commentButton(list).performClick();
        Activity write = AppHost.openStarted(faq, UserCommentActivity.class);
        EditText content = write.findViewById(R.id.txtContent);
        content.setText("   ");
        write.findViewById(R.id.btnSubmit).performClick();
        // There is no finish to wait for here, so the screen gets a fixed 300 to react before the
        // checks.
        AppHost.runFor(300);
        assertEquals("a blank comment is not marked as required", write.getString(R.string.error_field_required),
                String.valueOf(content.getError()));
        // A blank comment must leave the field enabled and show the required-field error, and the
        // server's comments list stays empty.
        assertTrue("the member cannot type again after a blank comment", content.isEnabled());
        assertTrue("a blank comment reached the server", AppHost.server.comments.isEmpty());

        // the list cannot load: the error, and its confirm closes the FAQ
        AppHost.pointAppAt("http://127.0.0.1:9");
        // A new FAQActivity is opened so that its list load uses the new address; the first FAQ
        // screen had already loaded its list.
        Activity failed = AppHost.open(new Intent(faq, FAQActivity.class));
        // The timeout is 10000, twice the others, leaving room for a connection attempt that
        // fails.
        AppHost.waitFor(() -> !AppHost.popupTexts().isEmpty(), 10000);
        assertTrue("no error when the FAQ cannot load: " + AppHost.popupTexts(),
                String.join(" ", AppHost.popupTexts()).contains(failed.getString(R.string.Connection_Fail_ErrorResponse)));
        AppHost.clickPopup(failed.getString(R.string.general_confirm));
        // Unlike the answer screen's error above, confirming a failed list load must finish the
        // screen.
        assertTrue("the empty FAQ stayed open after the error", failed.isFinishing());
    }
}
