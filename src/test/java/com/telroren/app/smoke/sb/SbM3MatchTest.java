package com.telroren.app.smoke.sb;

import static com.telroren.app.smoke.sb.SbKit.*;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.matchedMember.ChatMatchedMemberListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SbM3MatchTest {

    static Fragment page(MainContentActivity a, int p) {
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + p);
    }

    static String top(MainContentActivity main) {
        ViewGroup c = page(main, 2).getView().findViewById(R.id.cardContainer);
        if (c.getChildCount() == 0) return null;
        java.util.List<String> t = texts(c.getChildAt(c.getChildCount() - 1));
        return t.isEmpty() ? "?" : t.get(0);
    }

    static void answerTop(MainContentActivity main, String name, boolean yes) {
        for (int i = 0; i < 4 && top(main) != null && !top(main).startsWith(name); i++) {
            page(main, 2).getView().findViewById(R.id.btnNo).performClick();
            run(600);
        }
        check(top(main) != null && top(main).startsWith(name), "card of " + name + " on top: " + top(main));
        page(main, 2).getView().findViewById(yes ? R.id.btnYes : R.id.btnNo).performClick();
        run(600);
    }

    static Intent waitStarted(Activity any, String cls, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            run(100);
            Intent n = nextStarted(any);
            if (n != null && n.getComponent().getClassName().endsWith(cls)) return n;
            if (n != null) log("started " + n.getComponent().getShortClassName());
        }
        return null;
    }

    @Test
    public void popupQueueAndMatchedList() throws Exception {
        StubServer s = startServer();
        synchronized (s) { s.member("M2002").autoLike = true; s.member("M2003").autoLike = true; }
        MainContentActivity main = login("amy@example.com", "secret1");
        main.changeYesNoListType(1);
        run(1500);
        layout(main);

        // first match: David
        answerTop(main, "David", true);
        Intent popA = waitStarted(main, "ChatRecommendActivity", 9000);
        check(popA != null, "popup A (David)");
        Activity recA = open(popA);
        run(300);
        log("popup A " + AppHost.visibleTexts(recA));

        // second match while A is open: Eric -> queued, not started
        answerTop(main, "Eric", true);
        boolean matched = waitFor(() -> { synchronized (s) { return s.matches.containsKey("M1001|M2002"); } }, 9000);
        check(matched, "match with Eric");
        run(500);
        Intent early = nextStarted(recA);
        check(early == null, "second popup waits in the queue: " + early);

        // Continue closes A; B comes 10 s later
        run(2600);
        recA.findViewById(R.id.btnContinue).performClick();
        idle();
        check(recA.isFinishing(), "continue closes popup A");
        ctl(recA).pause().stop().destroy();
        resume(main);
        advance(10500);
        run(300);
        Intent popB = waitStarted(main, "ChatRecommendActivity", 2000);
        check(popB != null, "popup B after 10 s");
        if (popB != null) {
            Activity recB = open(popB);
            run(300);
            log("popup B " + AppHost.visibleTexts(recB));
            check(AppHost.visibleTexts(recB).toString().contains("Eric"), "popup B names Eric");
            run(2600);
            recB.findViewById(R.id.tvMoreNum).performClick();
            idle();
            Intent more = nextStarted(recB);
            log("more matches -> " + more);
            check(more != null && more.getComponent().getClassName().endsWith("ChatMatchedMemberListActivity"), "more matches opens matched list");
            ctl(recB).pause().stop().destroy();
        }

        // matched list
        int unreadBefore;
        synchronized (s) { unreadBefore = (int) s.unreadMatches.stream().filter(k -> k.startsWith("M1001|")).count(); }
        log("unread matches before " + unreadBefore);
        Activity list = open(new Intent(main, ChatMatchedMemberListActivity.class));
        check(ChatMatchedMemberListActivity.isActivityShown, "isActivityShown while open");
        run(2500);
        layout(list);
        RecyclerView rv = list.findViewById(R.id.fragment_recycler_view);
        log("matched texts " + texts(rv));
        check(texts(rv).toString().contains("David") && texts(rv).toString().contains("Eric"), "matched list has David and Eric");
        boolean read = waitFor(() -> { synchronized (s) { return (int) s.unreadMatches.stream().filter(k -> k.startsWith("M1001|")).count() == 0; } }, 4000);
        check(read, "both-like read flags sent");
        AppHost.writePng(list, new File("target-sb/m4-matched.png"));
        View cell = row(rv, "David");
        if (check(cell != null, "David cell")) {
            cell.performClick();
            idle();
            Intent prof = nextStarted(list);
            log("cell -> " + prof);
            check(prof != null && prof.getComponent().getClassName().endsWith("MemberProfileActivity"), "cell opens profile");
        }
        ctl(list).pause().stop().destroy();
        check(!ChatMatchedMemberListActivity.isActivityShown, "isActivityShown cleared");
        end();
    }
}
