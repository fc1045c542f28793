package com.telroren.app.smoke.sb;

import static com.telroren.app.smoke.sb.SbKit.*;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.chat.ChatRecommendActivity;
import com.telroren.app.content.global.AppGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SbM2YesNoTest {

    static Fragment page(MainContentActivity a, int p) {
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + p);
    }

    static String topCardName(MainContentActivity main) {
        ViewGroup c = page(main, 2).getView().findViewById(R.id.cardContainer);
        if (c.getChildCount() == 0) return null;
        View top = c.getChildAt(c.getChildCount() - 1);
        java.util.List<String> t = texts(top);
        return t.isEmpty() ? "?" : t.get(0);
    }

    @Test
    public void yesNoCardsGridBatchesLimitAndMatch() throws Exception {
        StubServer s = startServer();
        MainContentActivity main = login("amy@example.com", "secret1");
        ViewPager pager = main.findViewById(R.id.pager);
        log("start page " + pager.getCurrentItem());
        // grid first (server default): cells for the men
        if (pager.getCurrentItem() != 1) main.changeYesNoListType(0);
        run(1500);
        layout(main);
        RecyclerView grid = page(main, 1).getView().findViewById(R.id.fragment_recycler_view);
        log("grid texts " + texts(grid));
        check(grid.getAdapter().getItemCount() == 3, "grid has 3 men: " + grid.getAdapter().getItemCount());
        View cell = row(grid, "Eric");
        check(cell != null, "Eric cell");
        if (cell != null) {
            cell.findViewById(R.id.item_member_photo).performClick();
            idle();
            Intent prof = nextStarted(main);
            check(prof != null && prof.getComponent().getClassName().endsWith("MemberProfileActivity") && "M2002".equals(prof.getStringExtra("userKey")), "grid cell opens profile " + prof);
        }

        // cards
        main.changeYesNoListType(1);
        run(1500);
        layout(main);
        check(pager.getCurrentItem() == 2, "card page shown");
        String first = topCardName(main);
        log("top card " + first + " texts " + texts(page(main, 2).getView()));
        check(first != null && first.startsWith("David"), "David on top (likes her first): " + first);

        // pass on Eric? first card is David: like him -> match (autoLike) -> popup
        page(main, 2).getView().findViewById(R.id.btnYes).performClick();
        run(800);
        String second = topCardName(main);
        log("after yes top " + second);
        check(second != null && !second.startsWith("David"), "next card after yes");
        page(main, 2).getView().findViewById(R.id.btnNo).performClick();
        run(800);
        log("after no top " + topCardName(main));
        int answers;
        synchronized (s) { answers = s.yesNo.size(); }
        check(answers == 0, "batch not sent at once: " + answers);
        // batch goes after yesNoSendInterval (5 s)
        boolean sent = waitFor(() -> { synchronized (s) { return s.yesNo.containsKey("M1001|M2001") && s.yesNo.size() >= 3; } }, 9000);
        synchronized (s) { log("yesNo " + s.yesNo.keySet() + " matches " + s.matches.keySet()); }
        check(sent, "batch sent");
        check(s.matches.containsKey("M1001|M2001"), "match with David");

        // new-match popup
        Intent pop = null;
        long end = System.currentTimeMillis() + 4000;
        while (pop == null && System.currentTimeMillis() < end) {
            run(100);
            Intent n = nextStarted(main);
            if (n != null && n.getComponent().getClassName().endsWith("ChatRecommendActivity")) pop = n;
            else if (n != null) log("started " + n);
        }
        check(pop != null, "match popup started");
        if (pop != null) {
            Activity rec = open(pop);
            run(500);
            log("popup texts " + AppHost.visibleTexts(rec));
            check(AppHost.visibleTexts(rec).toString().contains("David"), "popup names David");
            AppHost.writePng(rec, new File("target-sb/m3-popup.png"));
            run(2600);
            rec.findViewById(R.id.btnChat).performClick();
            idle();
            Intent chat = nextStarted(rec);
            log("chat now -> " + chat);
            check(chat != null && chat.getComponent().getClassName().endsWith("ChatDetailActivity") && "M2001".equals(chat.getStringExtra("memberKey")), "chat now opens David's chat");
            check(rec.isFinishing(), "popup closed");
            ctl(rec).pause().stop().destroy();
            idle();
        }

        // daily limit: 10 yes today already
        synchronized (s) {
            for (int i = 0; i < 10; i++) {
                StubServer.YesNo y = new StubServer.YesNo();
                y.yes = true; y.time = System.currentTimeMillis();
                s.yesNo.put("M1001|FAKE" + i, y);
            }
        }
        com.telroren.app.content.helper.YesNoHelper.getSharedHelper(main).resetRightInfo();
        String before = topCardName(main);
        log("limit: top before " + before);
        if (before == null) {
            // no more cards: refresh to get Frank again (no answer yet)
            page(main, 2).getView().findViewById(R.id.btnCardRefresh).performClick();
            run(2000);
            before = topCardName(main);
            log("after refresh top " + before);
        }
        page(main, 2).getView().findViewById(R.id.btnYes).performClick();
        boolean alert = waitFor(() -> popup() != null, 4000);
        log("limit alert " + popupTexts());
        check(alert && popupTexts().toString().contains("VIP"), "daily limit alert");
        run(500);
        String back = topCardName(main);
        check(before != null && before.equals(back), "card comes back after refusal: " + before + " / " + back);
        if (alert) {
            clickPopupButton(str(R.string.yes_no_alert_become_vip_title));
            idle();
            Intent pay = nextStarted(main);
            log("become VIP -> " + pay);
            check(pay != null && pay.getComponent().getClassName().endsWith("PaymentPlanActivity"), "become VIP opens plans");
        }
        // a "no" is not limited
        AppGlobal.dismissAllGlobalDialog();
        run(300);
        end();
    }

    @Test
    public void listingTypeSavedAcrossLogin() throws Exception {
        StubServer s = startServer();
        MainContentActivity main = login("amy@example.com", "secret1");
        ViewPager pager = main.findViewById(R.id.pager);
        int first = pager.getCurrentItem();
        int want = first == 1 ? 1 : 0; // switch to the other type
        main.changeYesNoListType(want);
        run(1500);
        int chosen = pager.getCurrentItem();
        log("first page " + first + " chosen page " + chosen + " server " + s.account("amy@example.com").yesNoListingType);
        // new login on a new "device"
        freshProcess();
        AppHost.pointAppAt(s.baseUrl());
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("weDate", 0).edit().clear().commit();
        MainContentActivity again = login("amy@example.com", "secret1");
        run(1000);
        int page2 = ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem();
        check(page2 == chosen, "saved listing type shown after login: " + page2 + " want " + chosen);
        end();
    }
}
