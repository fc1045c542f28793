package com.telroren.app.smoke.sc;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.memberprofile.MemberProfileActivity;
import com.telroren.app.content.module.Member;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class P1MemberProfileTest extends ScBase {

    private Activity open(String key, String name) {
        Member preview = new Member();
        preview.mPkey = key;
        preview.mName = name;
        MemberProfileActivity.setTempMemberData(preview);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MemberProfileActivity.class);
        i.putExtra("userKey", key);
        i.putExtra("position", 0);
        Activity a = Robolectric.buildActivity(MemberProfileActivity.class, i).setup().get();
        waitFor(() -> a.findViewById(R.id.profileContentView).getVisibility() == View.VISIBLE, 8000);
        run(800);
        return a;
    }

    @Test
    public void memberProfile() throws Exception {
        startServer();
        // a blog post by David so the strip shows
        synchronized (server) {
            stubserver.StubServer.Blog b = new stubserver.StubServer.Blog();
            b.pkey = "B900"; b.owner = "M2001"; b.created = System.currentTimeMillis();
            b.content = "A long post. " + "Hiking every weekend and taking photos of the hills and the sea. ".repeat(20);
            server.blogs.put(b.pkey, b);
        }
        login("amy@example.com", "secret1");

        Activity a = open("M2001", "David");
        log("texts " + AppHost.visibleTexts(a));
        check(AppHost.visibleTexts(a).contains("David"), "name shown");
        ViewPager pager = a.findViewById(R.id.VPMemberPhoto);
        check(pager.getAdapter() != null && pager.getAdapter().getCount() == 1, "one photo page: " + (pager.getAdapter() == null ? null : pager.getAdapter().getCount()));
        check(a.findViewById(R.id.rl_blog).getVisibility() == View.VISIBLE, "blog strip visible");
        LinearLayout contacts = a.findViewById(R.id.contactInfoContainer);
        log("contact icons " + contacts.getChildCount());
        check(contacts.getChildCount() > 0, "contact icons");
        AppHost.writePng(a, new File("target-sc/p1-profile.png"));

        // blog detail
        a.findViewById(R.id.rl_blog).performClick();
        idle();
        android.app.Fragment f = a.getFragmentManager().findFragmentByTag("Dialog_Blog_Detail");
        log("blog dialog " + f);
        check(f != null, "blog detail dialog opened");
        if (f != null) {
            View root = f.getView();
            java.util.List<String> t = new java.util.ArrayList<>();
            collect(root, t);
            log("blog dialog texts " + t);
            root.findViewById(R.id.btnClose).performClick();
            idle();
        }

        // ask for a contact: first icon
        View icon = contacts.getChildAt(0).findViewById(R.id.ivContactIcon);
        icon.performClick();
        waitFor(() -> popup() != null, 5000);
        log("contact popup " + popupTexts());
        check(popup() != null, "contact request alert");
        int reqs;
        synchronized (server) { reqs = server.contactRequests.size(); }
        check(reqs == 1, "contact request stored: " + reqs);
        clickPopupButton(str(R.string.general_confirm));

        // report
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_options));
        android.app.Dialog d = dialog();
        log("options dialog " + d);
        check(d instanceof android.support.v7.app.AlertDialog || d instanceof android.app.AlertDialog, "options dialog");
        android.widget.ListView lv = d instanceof android.support.v7.app.AlertDialog ? ((android.app.AlertDialog) d).getListView() : ((android.app.AlertDialog) d).getListView();
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        idle();
        Intent report = nextStarted(a);
        log("report intent " + report);
        check(report != null && report.getComponent().getClassName().endsWith("TypeSelectionActivity"), "report reasons opened");
        Activity ts = AppHost.open(report);
        android.support.v7.widget.RecyclerView rv = ts.findViewById(R.id.type_recycler_view);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        log("reasons " + AppHost.visibleTexts(ts));
        check(rv.getChildCount() > 0, "reasons listed");
        rv.getChildAt(0).performClick();
        idle();
        org.robolectric.shadows.ShadowActivity sts = org.robolectric.Shadows.shadowOf(ts);
        check(ts.isFinishing() && sts.getResultCode() == Activity.RESULT_OK, "reason picked");
        org.robolectric.Shadows.shadowOf(a).receiveResult(report, sts.getResultCode(), sts.getResultIntent());
        waitFor(() -> popup() != null, 5000);
        log("report popup " + popupTexts());
        int reports;
        synchronized (server) { reports = server.reports.size(); }
        check(reports == 1, "report stored");
        clickPopupButton(str(R.string.general_confirm));

        // block
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_options));
        d = dialog();
        lv = ((android.app.AlertDialog) d).getListView();
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        idle();
        log("block popup " + popupTexts());
        clickPopupButton(str(R.string.general_confirm));
        run(1000);
        boolean blocked;
        synchronized (server) { blocked = server.blocks.contains("M1001|M2001"); }
        check(blocked, "blocked on server " + server.blocks);
        // unblock
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_options));
        d = dialog();
        lv = ((android.app.AlertDialog) d).getListView();
        { java.util.List<String> t = new java.util.ArrayList<>(); collect(lv, t); log("options now " + t); }
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        idle();
        log("unblock popup " + popupTexts());
        clickPopupButton(str(R.string.general_confirm));
        run(1000);
        synchronized (server) { blocked = server.blocks.contains("M1001|M2001"); }
        check(!blocked, "unblocked on server");

        // chat
        a.findViewById(R.id.iv_chat).performClick();
        Intent chat = nextStarted(a);
        log("chat intent " + chat + " " + (chat == null ? "" : chat.getExtras()));
        check(chat != null && chat.getComponent().getClassName().endsWith("ChatDetailActivity"), "chat opened");

        // like (Frank: no auto like)
        Activity f2 = open("M2003", "Frank");
        f2.findViewById(R.id.iv_like).performClick();
        run(3000);
        boolean liked;
        synchronized (server) { liked = server.yesNo.containsKey("M1001|M2003") && server.yesNo.get("M1001|M2003").yes; }
        check(liked, "like stored");
        log("like icon level " + ((ImageView) f2.findViewById(R.id.iv_like)).getDrawable());
        // like David (auto like => match)
        Activity d2 = open("M2001", "David");
        d2.findViewById(R.id.iv_like).performClick();
        run(3000);
        synchronized (server) { liked = server.matches.containsKey("M1001|M2001"); }
        check(liked, "match made");
        Intent next = nextStarted(d2);
        log("after match: " + next);
        Member m2 = org.robolectric.util.ReflectionHelpers.getField(d2, "mMember");
        log("David liked flag after match " + m2.mIsLiked);
        Member m3 = org.robolectric.util.ReflectionHelpers.getField(f2, "mMember");
        check(m3.mIsLiked, "Frank shown as liked");
        Activity f3 = open("M2003", "Frank");
        int res3 = org.robolectric.Shadows.shadowOf(((ImageView) f3.findViewById(R.id.iv_like)).getDrawable()).getCreatedFromResId();
        check(res3 == R.drawable.ic_like_white_selected, "Frank shown liked after reopening");

        // out of free contact requests: the VIP plans open
        synchronized (server) {
            for (String to : new String[]{"M1003", "M2002"}) {
                stubserver.StubServer.ContactRequest c = new stubserver.StubServer.ContactRequest();
                c.pkey = "CR" + to; c.from = "M1001"; c.to = to; c.type = "line"; c.time = System.currentTimeMillis();
                server.contactRequests.put(c.pkey, c);
            }
        }
        run(1500);
        Activity bella = open("M1002", "Bella");
        LinearLayout bc = bella.findViewById(R.id.contactInfoContainer);
        bc.getChildAt(0).findViewById(R.id.ivContactIcon).performClick();
        Intent[] pay = new Intent[1];
        run(1500);
        waitFor(() -> { Intent n; while ((n = nextStarted(bella)) != null) if (n.getComponent().getClassName().endsWith("PaymentPlanActivity")) pay[0] = n; return pay[0] != null; }, 5000);
        log("over the limit: " + pay[0] + " " + (pay[0] == null ? popupTexts() : pay[0].getExtras()));
        check(pay[0] != null && pay[0].getComponent().getClassName().endsWith("PaymentPlanActivity"), "VIP plans for the 4th request");

        // opened from the contact list: the result carries the states
        MemberProfileActivity.setTempMemberData(new Member() {{ mPkey = "M2001"; mName = "David"; }});
        Intent ci = new Intent(RuntimeEnvironment.getApplication(), MemberProfileActivity.class);
        ci.putExtra("userKey", "M2001");
        ci.putExtra("position", 3);
        ci.putExtra("comeFrom", "ContactInfoFragment");
        Activity fromList = Robolectric.buildActivity(MemberProfileActivity.class, ci).setup().get();
        waitFor(() -> fromList.findViewById(R.id.profileContentView).getVisibility() == View.VISIBLE, 8000);
        fromList.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent res = org.robolectric.Shadows.shadowOf(fromList).getResultIntent();
        log("result to the contact list " + (res == null ? null : res.getExtras()));
        check(res != null && res.getIntExtra("position", -1) == 3, "result for the contact list");

        // a member that is not there
        MemberProfileActivity.setTempMemberData(new Member() {{ mPkey = "M9999"; mName = "Nobody"; }});
        Intent ni = new Intent(RuntimeEnvironment.getApplication(), MemberProfileActivity.class);
        ni.putExtra("userKey", "M9999");
        Activity none = Robolectric.buildActivity(MemberProfileActivity.class, ni).setup().get();
        waitFor(() -> popup() != null, 5000);
        log("missing member popup " + popupTexts());
        clickPopupButton(str(R.string.general_confirm));
        check(none.isFinishing(), "missing member: alert, screen closes");
        server.stop();
    }

}
