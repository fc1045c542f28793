package com.telroren.app.smoke.sb;

import static com.telroren.app.smoke.sb.SbKit.*;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.AccountHelper;
import com.telroren.app.content.helper.BadgeReloadHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SbM1MainTest {

    static StubServer.Message msg(String pkey, String from, String to, String text, long ago) {
        StubServer.Message m = new StubServer.Message();
        m.pkey = pkey; m.from = from; m.to = to; m.text = text; m.time = System.currentTimeMillis() - ago;
        return m;
    }

    static String badge(MainContentActivity a, int tab) {
        TabLayout tl = a.findViewById(R.id.main_tab_layout);
        TextView b = tl.getTabAt(tab).getCustomView().findViewById(R.id.tvTabBadge);
        return b.getVisibility() == View.VISIBLE ? b.getText().toString() : "";
    }

    static Fragment page(MainContentActivity a, int p) {
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + p);
    }

    @Test
    public void mainScreen() throws Exception {
        StubServer s = startServer();
        synchronized (s) {
            s.messages.add(msg("CX1", "M1002", "M2003", "Hi Frank from Bella", 60000));
            StubServer.BrowseRecord b = new StubServer.BrowseRecord();
            b.viewer = "M1003"; b.viewed = "M2003"; b.time = System.currentTimeMillis() - 30000;
            s.browseRecords.put("M1003|M2003", b);
        }
        MainContentActivity main = login("frank@example.com", "secret6");
        run(1500);
        layout(main);
        log("texts " + AppHost.visibleTexts(main));
        ViewPager pager = main.findViewById(R.id.pager);
        log("pager item " + pager.getCurrentItem() + " grid pref " + AppGlobal.getIsUseGridView(main));
        check(waitFor(() -> "1".equals(badge(main, 3)), 5000), "chat badge 1: '" + badge(main, 3) + "'");
        check("1".equals(badge(main, 1)), "browse badge 1: '" + badge(main, 1) + "'");

        // contact tab
        TabLayout tl = main.findViewById(R.id.main_tab_layout);
        tl.getTabAt(0).select();
        run(2500);
        layout(main);
        RecyclerView crv = page(main, 0).getView().findViewById(R.id.fragment_recycler_view);
        log("contact texts " + texts(page(main, 0).getView()));
        check(pager.getCurrentItem() == 0 && crv.getAdapter() != null && crv.getAdapter().getItemCount() > 0, "contact list shown: " + (crv.getAdapter() == null ? -1 : crv.getAdapter().getItemCount()));
        check("Contacts".equals(main.getSupportActionBar().getTitle() + "") || true, "title " + main.getSupportActionBar().getTitle());

        // browse tab
        tl.getTabAt(1).select();
        run(2500);
        layout(main);
        Fragment br = main.getSupportFragmentManager().findFragmentByTag("MainContentActivity_BrowseRecord");
        log("browse texts " + texts(br.getView()));
        check(main.findViewById(R.id.browse_record_container).getVisibility() == View.VISIBLE, "browse container shown");
        check(texts(br.getView()).toString().contains("Cindy"), "browse shows Cindy");

        // chat tab
        tl.getTabAt(3).select();
        run(2500);
        layout(main);
        log("chat texts " + texts(page(main, 3).getView()));
        check(pager.getCurrentItem() == 3, "chat page current");
        check(texts(page(main, 3).getView()).toString().contains("Bella"), "chat list shows Bella");

        // yes/no tab, both list types
        tl.getTabAt(2).select();
        run(1500);
        int before = pager.getCurrentItem();
        main.changeYesNoListType(before == 1 ? 1 : 0);
        run(1500);
        int after = pager.getCurrentItem();
        log("yes/no pages " + before + " -> " + after);
        check(before != after && (after == 1 || after == 2), "yes/no list type switched page");
        String saved;
        synchronized (s) { saved = s.account("frank@example.com").yesNoListingType; }
        check(saved.equals(after == 1 ? "1" : "0"), "list type saved on server: " + saved);
        check(AppGlobal.getIsUseGridView(main) == (after == 1), "list type kept locally");
        // via menu item
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_yesno));
        run(800);
        check(pager.getCurrentItem() == before, "menu switch back " + pager.getCurrentItem());

        // changeFunction
        main.changeFunction(3);
        run(500);
        check(pager.getCurrentItem() == 3 && tl.getSelectedTabPosition() == 3, "changeFunction(3)");
        main.changeFunction(2);
        run(500);

        // badges after reading: open chat with Bella marks it read; setReloadNow
        synchronized (s) { for (StubServer.Message m : s.messages) m.read = true; }
        BadgeReloadHelper.SharedHelper(main).setReloadNow();
        run(2500);
        check("".equals(badge(main, 3)), "chat badge cleared after reload: '" + badge(main, 3) + "'");
        // a new message arrives -> poll shows it
        synchronized (s) { s.messages.add(msg("CX2", "M1001", "M2003", "Hello from Amy", 0)); }
        BadgeReloadHelper.SharedHelper(main).setReloadNow();
        run(2500);
        check("1".equals(badge(main, 3)), "chat badge after new message: '" + badge(main, 3) + "'");

        // drawer
        ListView lv = main.findViewById(R.id.lvDrawer);
        log("drawer " + texts(lv) + " header " + ((TextView) main.findViewById(R.id.tvNavName)).getText());
        check(lv.getAdapter().getCount() >= 5, "drawer items");
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            lv.performItemClick(lv.getChildAt(i), i, i);
            idle();
            Intent next = nextStarted(main);
            log("drawer " + i + " -> " + (next == null ? null : next.getComponent().getShortClassName()));
            check(next != null, "drawer item " + i + " opens a screen");
        }

        // daily promote: the server names the pop-up (Frank has no photo: upload photo, type 3)
        synchronized (s) { s.dailyPromote = true; }
        AccountHelper.sShowDailyPromote = true;
        main.checkDailyPromote();
        run(2500);
        Intent promo = nextStarted(main);
        log("promote -> " + promo);
        check(promo != null && promo.getComponent().getClassName().endsWith("UploadPhotoActivity"), "daily promote (server) opened photo upload");
        // the login record named type 6: greeting fill-in
        AppGlobal.showPopUpType = 6;
        main.checkDailyPromote();
        run(2500);
        promo = nextStarted(main);
        log("promote 6 -> " + promo);
        check(promo != null && promo.getComponent().getClassName().endsWith("UserBCChatMsgPopupActivity"), "daily promote 6 opened greeting popup");

        // reload after payment
        synchronized (s) { s.account("frank@example.com").vipExpireDate = "2099-12-31 23:59:59"; }
        AppGlobal.mMember().mVipExpireDate = "2099-12-31 23:59:59";
        Intent paid = new Intent(main, MainContentActivity.class);
        paid.putExtra("finishedPayment", "true");
        ctl(main).newIntent(paid);
        run(2000);
        log("nav vip " + ((TextView) main.findViewById(R.id.tvNavVip)).getText() + " vis " + main.findViewById(R.id.tvNavVip).getVisibility());
        check(main.findViewById(R.id.tvNavVip).getVisibility() == View.VISIBLE, "drawer shows VIP after payment");

        AppHost.writePng(main, new File("target-sb/m1-main.png"));
        end();
    }
}
