package com.telroren.app.smoke.sb;

import static com.telroren.app.smoke.sb.SbKit.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SbM5BrowseContactTest {

    static void seedViews(StubServer s) {
        synchronized (s) {
            String[] viewers = {"M1001", "M1002"};
            for (int i = 0; i < viewers.length; i++) {
                StubServer.BrowseRecord b = new StubServer.BrowseRecord();
                b.viewer = viewers[i]; b.viewed = "M2003"; b.time = System.currentTimeMillis() - 1000 * (i + 1);
                s.browseRecords.put(viewers[i] + "|M2003", b);
            }
        }
    }

    static Fragment browse(MainContentActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("MainContentActivity_BrowseRecord");
    }

    static int resId(ImageView iv) {
        Drawable d = iv.getDrawable();
        return d == null ? 0 : Shadows.shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void browseNotVip() throws Exception {
        StubServer s = startServer();
        seedViews(s);
        MainContentActivity main = login("frank@example.com", "secret6");
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(1).select();
        run(2500);
        layout(main);
        View v = browse(main).getView();
        log("browse texts " + texts(v));
        RecyclerView rv = v.findViewById(R.id.fragment_recycler_view);
        View amy = row(rv, "Amy");
        check(amy != null, "Amy row");
        TextView badge = v.findViewById(R.id.tvUnreadNum);
        check(badge.getVisibility() == View.VISIBLE && "2+".equals(badge.getText().toString()), "VIP badge 2+: " + badge.getText());
        badge.performClick();
        idle();
        Intent pay = nextStarted(main);
        check(pay != null && pay.getComponent().getClassName().endsWith("PaymentPlanActivity") && "browse".equals(pay.getStringExtra("comeFrom")), "badge opens plans");
        if (amy != null) {
            TextView name = amy.findViewById(R.id.member_name);
            check(name.getPaint().getMaskFilter() != null, "name blurred");
            ImageView like = amy.findViewById(R.id.item_btn_like);
            check(resId(like) == R.drawable.ic_like_blur, "like icon blurred");
            like.performClick();
            amy.performClick();
            idle();
            Intent none = nextStarted(main);
            check(none == null, "blurred row does nothing: " + none);
            View vipBtn = null;
            for (int i = 0; i < rv.getChildCount(); i++) {
                View b = rv.getChildAt(i).findViewById(R.id.btnBecomeVIP);
                if (b != null && b.getVisibility() == View.VISIBLE) vipBtn = b;
            }
            check(vipBtn != null, "Become VIP button on a row");
            if (vipBtn != null) {
                vipBtn.performClick();
                idle();
                Intent p2 = nextStarted(main);
                check(p2 != null && p2.getComponent().getClassName().endsWith("PaymentPlanActivity"), "row Become VIP opens plans");
            }
        }
        AppHost.writePng(main, new File("target-sb/m5-browse-blur.png"));
        boolean read = waitFor(() -> { synchronized (s) { return s.browseRecords.values().stream().allMatch(b -> b.read); } }, 4000);
        check(read, "read flags sent");
        end();
    }

    @Test
    public void browseVipAndContacts() throws Exception {
        StubServer s = startServer();
        seedViews(s);
        synchronized (s) { s.account("frank@example.com").vipExpireDate = "2099-12-31 23:59:59"; }
        MainContentActivity main = login("frank@example.com", "secret6");
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(1).select();
        run(2500);
        layout(main);
        View v = browse(main).getView();
        log("browse texts " + texts(v));
        RecyclerView rv = v.findViewById(R.id.fragment_recycler_view);
        View bella = row(rv, "Bella");
        if (check(bella != null, "Bella row")) {
            TextView name = bella.findViewById(R.id.member_name);
            check(name.getPaint().getMaskFilter() == null, "name clear for VIP");
            check(bella.findViewById(R.id.ivUnreadIcon).getVisibility() == View.VISIBLE, "unread icon");
            ImageView like = bella.findViewById(R.id.item_btn_like);
            check(resId(like) == R.drawable.ic_like_purple, "like icon purple");
            like.performClick();
            idle();
            boolean liked = waitFor(() -> { synchronized (s) { return s.yesNo.containsKey("M2003|M1002"); } }, 5000);
            check(liked, "like sent for Bella");
            run(500);
            layout(main);
            bella = row(rv, "Bella");
            check(bella != null && resId((ImageView) bella.findViewById(R.id.item_btn_like)) == R.drawable.ic_like_gray, "Bella like icon gray after like");
            bella.findViewById(R.id.item_btn_chat).performClick();
            idle();
            Intent chat = nextStarted(main);
            check(chat != null && chat.getComponent().getClassName().endsWith("ChatDetailActivity") && "M1002".equals(chat.getStringExtra("memberKey")), "chat button opens chat");
            bella.performClick();
            idle();
            Intent prof = nextStarted(main);
            check(prof != null && prof.getComponent().getClassName().endsWith("MemberProfileActivity"), "row opens profile " + prof);
        }
        // Amy likes back: a match, the chat opens
        View amy = row(rv, "Amy");
        if (check(amy != null, "Amy row")) {
            amy.findViewById(R.id.item_btn_like).performClick();
            boolean matched = waitFor(() -> { synchronized (s) { return s.matches.containsKey("M2003|M1001"); } }, 5000);
            check(matched, "match with Amy");
            run(800);
            Intent n; Intent chat = null;
            while ((n = nextStarted(main)) != null) { log("started " + n); if (n.getComponent().getClassName().endsWith("ChatDetailActivity")) chat = n; }
            check(chat != null, "match opens chat with Amy");
            layout(main);
            amy = row(rv, "Amy");
            check(amy != null && resId((ImageView) amy.findViewById(R.id.item_btn_like)) == R.drawable.ic_like_gray, "Amy like icon gray after match");
        }
        // hide marks rows read locally
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(0).select();
        run(2500);
        layout(main);

        // M6: contact list
        Fragment contacts = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        View cv = contacts.getView();
        log("contact texts " + texts(cv));
        RecyclerView crv = cv.findViewById(R.id.fragment_recycler_view);
        View cindy = row(crv, "Cindy");
        if (check(cindy != null, "Cindy row")) {
            LinearLayout icons = cindy.findViewById(R.id.contactInfoContainer);
            log("icon children " + icons.getChildCount());
            View icon0 = icons.getChildAt(0).findViewById(R.id.ivContactIcon);
            check(((ImageView) icon0).getDrawable() != null, "contact icon drawn");
            icon0.performClick();
            boolean asked = waitFor(() -> popup() != null, 5000);
            log("request popup " + popupTexts());
            check(asked && popupTexts().toString().contains("request"), "request alert");
            int reqs;
            synchronized (s) { reqs = s.contactRequests.size(); }
            check(reqs == 1, "request stored " + reqs);
            clickPopupButton(str(R.string.general_confirm));
            run(300);
            layout(main);
            cindy = row(crv, "Cindy");
            ImageView ic = cindy.findViewById(R.id.contactInfoContainer) == null ? null : (ImageView) ((LinearLayout) cindy.findViewById(R.id.contactInfoContainer)).getChildAt(0).findViewById(R.id.ivContactIcon);
            check(ic != null && ic.getColorFilter() != null && !ic.hasOnClickListeners(), "icon dimmed, not clickable after asking");
            AppHost.writePng(main, new File("target-sb/m6-contacts.png"));
            cindy.performClick();
            idle();
            Intent prof = nextStarted(main);
            check(prof != null && prof.getComponent().getClassName().endsWith("MemberProfileActivity") && "ContactInfoFragment".equals(prof.getStringExtra("comeFrom")), "row opens profile for result");
        }
        end();
    }
}
