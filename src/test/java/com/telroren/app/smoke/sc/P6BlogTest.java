package com.telroren.app.smoke.sc;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.memberprofile.MemberProfileActivity;
import com.telroren.app.content.activity.memberprofile.SelfProfileActivity;
import com.telroren.app.content.module.Member;
import com.telroren.app.content.module.Notice;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.ETUrlConnection;
import com.telroren.app.request.BlogLikeRequest;
import com.telroren.app.request.NoticeRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class P6BlogTest extends ScBase {

    static int blogsOf(StubServer s, String owner) {
        synchronized (s) {
            int n = 0;
            for (StubServer.Blog b : s.blogs.values()) if (owner.equals(b.owner)) n++;
            return n;
        }
    }

    @Test
    public void blog() throws Exception {
        startServer();
        Activity main = login("amy@example.com", "secret1");
        ListView drawer = main.findViewById(R.id.lvDrawer);
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        Activity self = AppHost.follow(main, a -> a instanceof SelfProfileActivity, 5000);
        waitFor(() -> self.findViewById(R.id.profileContentView).getVisibility() == View.VISIBLE, 8000);
        run(500);

        String text = "Sunday hike up Lion Rock. " + "The view over Kowloon was wonderful and the air was clear. ".repeat(6);
        self.findViewById(R.id.rlBlog).performClick();
        P2SelfProfileTest.child(self, "BlogAddActivity", c -> {
            run(300);
            log("blog add texts " + AppHost.visibleTexts(c));
            ((EditText) c.findViewById(R.id.txtEdit)).setText(text);
            c.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
            waitFor(c::isFinishing, 5000);
            log("toast " + toast());
            check(c.isFinishing(), "post sent, screen closed");
        });
        check(blogsOf(server, "M1001") == 1, "post stored");
        run(500);
        String shown = ((TextView) self.findViewById(R.id.tvBlog)).getText().toString();
        log("blog strip " + shown);
        check(shown.startsWith("Sunday hike"), "post shown on the own profile");

        // the second post needs VIP
        self.findViewById(R.id.rlBlog).performClick();
        P2SelfProfileTest.child(self, "BlogAddActivity", c -> {
            run(300);
            ((EditText) c.findViewById(R.id.txtEdit)).setText("Another post");
            c.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
            waitFor(() -> popup() != null, 5000);
            log("second post popup " + popupTexts());
            check(popup() != null, "VIP alert");
            clickPopupButton(str(R.string.general_confirm));
            Intent pay = nextStarted(c);
            log("after alert " + pay + " " + (pay == null ? "" : pay.getExtras()));
            check(pay != null && pay.getComponent().getClassName().endsWith("PaymentPlanActivity"), "VIP plans opened");
            check(c.isFinishing(), "post screen closed");
        });
        check(blogsOf(server, "M1001") == 1, "no second post stored");
        self.finish();

        // David reads it on Amy's profile and likes it
        String blogKey;
        synchronized (server) { blogKey = server.blogs.keySet().iterator().next(); }
        AppHost.pointAppAt(server.baseUrl());
        Activity main2 = login("david@example.com", "secret4");
        Member preview = new Member();
        preview.mPkey = "M1001";
        preview.mName = "Amy";
        MemberProfileActivity.setTempMemberData(preview);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MemberProfileActivity.class);
        i.putExtra("userKey", "M1001");
        Activity a = Robolectric.buildActivity(MemberProfileActivity.class, i).setup().get();
        waitFor(() -> a.findViewById(R.id.profileContentView).getVisibility() == View.VISIBLE, 8000);
        run(800);
        check(a.findViewById(R.id.rl_blog).getVisibility() == View.VISIBLE, "post strip on Amy's profile");
        a.findViewById(R.id.rl_blog).performClick();
        idle();
        android.app.Fragment f = a.getFragmentManager().findFragmentByTag("Dialog_Blog_Detail");
        check(f != null, "full post opened");
        java.util.List<String> t = new ArrayList<>();
        collect(f.getView(), t);
        log("full post " + t.get(0));
        check(t.size() > 1 && t.get(1).startsWith("Sunday hike"), "full post text");

        final String[] done = new String[2];
        BlogLikeRequest like = new BlogLikeRequest(a);
        like.mDelegate = new BlogLikeRequest.Delegate() {
            public void didBlogLikeRequest_Error(BlogLikeRequest r, ETUrlConnection c, int type, String m, int ra, int sp, ETConnection.ConnectionErrorType e, int code) { done[0] = "error " + m; }
            public void didBlogLikeRequest_GetMemberListFinished(ArrayList<Member> list) { done[1] = list.size() + (list.isEmpty() ? "" : " " + list.get(0).mName); }
            public void didBlogLikeRequest_AddFinished(String m) { done[0] = "liked " + m; }
        };
        like.addBlogLike(BlogLikeRequest.BlogLikeType_Blog, blogKey);
        waitFor(() -> done[0] != null, 5000);
        log("like " + done[0]);
        like.getMemberList(BlogLikeRequest.BlogLikeType_Blog, blogKey);
        waitFor(() -> done[1] != null, 5000);
        log("likers " + done[1]);
        boolean liked;
        synchronized (server) { liked = server.blogs.get(blogKey).likers.contains("M2001"); }
        check(liked, "like stored");
        server.stop();
    }
}
