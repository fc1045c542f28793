package com.telroren.app.smoke.sd;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.faq.FAQActivity;
import com.telroren.app.content.activity.faq.FAQAnsActivity;
import com.telroren.app.content.activity.faq.UserCommentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaqTest {

    @After
    public void tearDown() {
        SdKit.stop();
    }

    @Test
    public void faqAndComment() throws Exception {
        Activity main = SdKit.login("amy@example.com", "secret1");
        SettingsTest.openDrawer(main, R.string.main_drawer_faq);
        Activity faq = SdKit.openStarted(main, FAQActivity.class);
        SdKit.run(1500);
        RecyclerView rv = faq.findViewById(R.id.faq_recycler_view);
        System.out.println("SMOKE T2 faq rows " + SdKit.rows(rv));
        // tap the first question (position 1, after the first category)
        View q = SdKit.row(rv, 1);
        q.performClick();
        Activity ans = SdKit.openStarted(faq, FAQAnsActivity.class);
        SdKit.run(1500);
        System.out.println("SMOKE T2 answer " + AppHost.visibleTexts(ans));
        // comment button in the second-last row
        View report = SdKit.row(rv, rv.getAdapter().getItemCount() - 2);
        System.out.println("SMOKE T2 report row " + (report == null ? null : SdKit.rows(rv).get(rv.getChildCount() - 2)));
        report.findViewById(R.id.btnUserComment).performClick();
        Activity comment = SdKit.openStarted(faq, UserCommentActivity.class);
        System.out.println("SMOKE T2 comment screen " + AppHost.visibleTexts(comment));
        comment.findViewById(R.id.btnSubmit).performClick();
        System.out.println("SMOKE T2 empty error " + ((EditText) comment.findViewById(R.id.txtContent)).getError());
        ((EditText) comment.findViewById(R.id.txtContent)).setText("  Please add a dark mode.  ");
        comment.findViewById(R.id.btnSubmit).performClick();
        SdKit.run(1500);
        System.out.println("SMOKE T2 sent finishing=" + comment.isFinishing() + " toast=" + ShadowToast.getTextOfLatestToast());
        java.lang.reflect.Field f = SdKit.server.getClass().getDeclaredField("comments");
        f.setAccessible(true);
        for (Object o : (java.util.List<?>) f.get(SdKit.server)) System.out.println("SMOKE T2 server comment " + java.util.Arrays.toString((String[]) o));
    }
}
