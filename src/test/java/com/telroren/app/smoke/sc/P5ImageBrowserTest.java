package com.telroren.app.smoke.sc;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.chat.ChatDetailActivity;
import com.telroren.app.content.activity.memberprofile.MemberProfileActivity;
import com.telroren.app.content.module.Member;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class P5ImageBrowserTest extends ScBase {

    private static View findImage(View v) {
        if (v instanceof ImageView && v.getId() == R.id.IVMemberPhoto) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findImage(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void browser() throws Exception {
        startServer();
        login("david@example.com", "secret4");

        Member preview = new Member();
        preview.mPkey = "M1001";
        preview.mName = "Amy";
        MemberProfileActivity.setTempMemberData(preview);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MemberProfileActivity.class);
        i.putExtra("userKey", "M1001");
        Activity a = Robolectric.buildActivity(MemberProfileActivity.class, i).setup().get();
        waitFor(() -> a.findViewById(R.id.profileContentView).getVisibility() == View.VISIBLE, 8000);
        run(1500);
        ViewPager pager = a.findViewById(R.id.VPMemberPhoto);
        check(pager.getAdapter().getCount() == 2, "two photo pages");
        check(a.findViewById(R.id.indicator).getVisibility() == View.VISIBLE, "indicator shown");
        ImageView img = (ImageView) findImage(pager);
        check(img != null, "photo page view");
        waitFor(() -> img.getDrawable() != null, 5000);
        log("page drawable " + img.getDrawable());
        for (int k = 0; k < pager.getChildCount(); k++) { View c = pager.getChildAt(k); View iv = findImage(c); log("pager child " + k + " " + c + " img " + (iv == null ? null : ((ImageView) iv).getDrawable())); }
        for (android.support.v4.app.Fragment fr : ((android.support.v7.app.AppCompatActivity) a).getSupportFragmentManager().getFragments()) log("fragment " + fr + " added " + fr.isAdded() + " view " + fr.getView());
        AppHost.writePng(a, new File("target-sc/p5-profile.png"));
        img.performClick();
        Intent b = nextStarted(a);
        log("browser intent " + b + " " + (b == null ? "" : b.getExtras()));
        check(b != null && b.getComponent().getClassName().endsWith("ImageBrowserActivity"), "browser opened from profile");
        Activity br = AppHost.open(b);
        ViewPager bp = br.findViewById(R.id.image_pager);
        check(bp.getAdapter().getCount() == 2, "browser has 2 pages");
        log("browser texts " + AppHost.visibleTexts(br));
        run(2000);
        ImageView shown = null;
        for (int k = 0; k < bp.getChildCount(); k++) if (bp.getChildAt(k) instanceof ImageView) shown = (ImageView) bp.getChildAt(k);
        final ImageView s = shown;
        check(s != null && waitFor(() -> s.getDrawable() != null, 5000), "browser shows an image " + (s == null ? null : s.getDrawable()));
        AppHost.writePng(br, new File("target-sc/p5-browser.png"));
        bp.setCurrentItem(1);
        idle();
        log("browser texts after swipe " + AppHost.visibleTexts(br));
        br.findViewById(R.id.btnClose).performClick();
        check(br.isFinishing(), "browser closes");

        // from the chat: a photo message from Amy
        synchronized (server) {
            stubserver.StubServer.Message m = new stubserver.StubServer.Message();
            m.pkey = "C9001"; m.from = "M1001"; m.to = "M2001"; m.type = "image";
            m.text = server.baseUrl() + "/photos/" + server.photos.keySet().iterator().next() + "_s2.png";
            m.time = System.currentTimeMillis();
            server.messages.add(m);
        }
        Intent ci = new Intent(RuntimeEnvironment.getApplication(), ChatDetailActivity.class);
        ci.putExtra("memberKey", "M1001");
        ci.putExtra("memberName", "Amy");
        ci.putExtra("memberPhoto", "");
        Activity chat = Robolectric.buildActivity(ChatDetailActivity.class, ci).setup().get();
        run(4000);
        log("chat texts " + AppHost.visibleTexts(chat));
        View photo = chat.getWindow().getDecorView().findViewById(R.id.ivPhotoMsg);
        log("photo view " + photo);
        if (photo == null) {
            RecyclerView rv = findRecycler(chat.getWindow().getDecorView());
            log("recycler " + rv + " count " + (rv == null ? 0 : rv.getAdapter().getItemCount()));
        }
        check(photo != null, "photo message shown");
        photo.performClick();
        idle();
        Intent cb = nextStarted(chat);
        log("chat browser intent " + cb + " " + (cb == null ? "" : cb.getExtras()));
        check(cb != null && cb.getComponent().getClassName().endsWith("ImageBrowserActivity"), "browser opened from chat");
        Activity br2 = AppHost.open(cb);
        check(((ViewPager) br2.findViewById(R.id.image_pager)).getAdapter().getCount() == 1, "one chat photo");
        server.stop();
    }

    private static RecyclerView findRecycler(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView f = findRecycler(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }
}
