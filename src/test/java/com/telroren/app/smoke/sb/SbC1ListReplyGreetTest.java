package com.telroren.app.smoke.sb;

import static com.telroren.app.smoke.sb.SbKit.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.chat.ChatDetailActivity;
import com.telroren.app.content.activity.userbcchat.UserBCChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SbC1ListReplyGreetTest {

    static StubServer.Message msg(StubServer s, String pkey, String from, String to, String text, long time) {
        StubServer.Message m = new StubServer.Message();
        m.pkey = pkey; m.from = from; m.to = to; m.text = text; m.time = time;
        s.messages.add(m);
        return m;
    }

    static Fragment chatPage(MainContentActivity a) {
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
    }

    static Fragment frag(Activity a) {
        return ((android.support.v7.app.AppCompatActivity) a).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void chatList() throws Exception {
        StubServer s = startServer();
        long now = System.currentTimeMillis();
        synchronized (s) {
            msg(s, "CL1", "M2003", "M1001", "Hi Amy, Frank here", now - 7200000);
            msg(s, "CL2", "M1001", "M2003", "Hi Frank", now - 7100000).read = true;
            msg(s, "CL3", "M2002", "M1001", "Eric says hello", now - 3600000);
            msg(s, "CL4", "M2002", "M1001", "Are you there?", now - 3500000);
        }
        MainContentActivity main = login("amy@example.com", "secret1");
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(3).select();
        run(2500);
        layout(main);
        View v = chatPage(main).getView();
        RecyclerView rv = v.findViewById(R.id.fragment_recycler_view);
        log("chat list " + texts(rv));
        List<String> t = texts(rv);
        check(t.indexOf("Eric") >= 0 && t.indexOf("Frank") > t.indexOf("Eric"), "Eric (newest) above Frank");
        View eric = row(rv, "Eric");
        check(eric != null && "2".equals(((TextView) eric.findViewById(R.id.tvUnreadNum)).getText().toString())
                && eric.findViewById(R.id.tvUnreadNum).getVisibility() == View.VISIBLE, "Eric unread 2");
        View frank = row(rv, "Frank");
        check(frank != null && "1".equals(((TextView) frank.findViewById(R.id.tvUnreadNum)).getText().toString()), "Frank unread 1 (his first message)");
        AppHost.writePng(main, new File("target-sb/c1-list.png"));

        // open Frank's chat, send, come back: the row shows the new latest message on top
        frank.performClick();
        idle();
        Intent ci = nextStarted(main);
        check(ci != null && "ChatListing".equals(ci.getStringExtra("comefrom")) && "M2003".equals(ci.getStringExtra("memberKey")), "row opens chat from listing");
        Activity chat = open(ci);
        waitFor(() -> frag(chat).getView() != null && frag(chat).getView().findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE, 8000);
        ((EditText) chat.findViewById(R.id.etChatInput)).setText("Back to you, Frank");
        chat.findViewById(R.id.ivChatBtn).performClick();
        waitFor(() -> { synchronized (s) { return s.messages.stream().anyMatch(m -> m.text.equals("Back to you, Frank")); } }, 5000);
        run(1500);
        chat.onBackPressed();
        idle();
        check(chat.isFinishing(), "back closes chat");
        Intent res = shadowOf(chat).getResultIntent();
        log("result " + (res == null ? null : res.getExtras()));
        ctl(chat).pause().stop().destroy();
        Fragment cp = chatPage(main);
        cp.onActivityResult(100, shadowOf(chat).getResultCode(), res);
        resume(main);
        run(800);
        layout(main);
        t = texts(rv);
        log("after chat " + t);
        check(t.indexOf("Frank") >= 0 && t.indexOf("Frank") < t.indexOf("Eric") && t.contains("Back to you, Frank"), "Frank's row updated and on top");

        // mark all read
        cp.onOptionsItemSelected(new RoboMenuItem(R.id.action_read_all));
        boolean read = waitFor(() -> { synchronized (s) { return s.messages.stream().noneMatch(m -> m.to.equals("M1001") && !m.read); } }, 5000);
        run(500);
        layout(main);
        eric = row(rv, "Eric");
        check(read && eric != null && eric.findViewById(R.id.tvUnreadNum).getVisibility() != View.VISIBLE, "all read");

        // long press: remove conversation
        eric.performLongClick();
        idle();
        check(popup() != null, "remove confirm");
        clickPopupButton(str(R.string.general_confirm));
        boolean removed = waitFor(() -> row(rv, "Eric") == null, 5000);
        layout(main);
        check(removed && row(rv, "Eric") == null, "Eric row removed");
        end();
    }

    @Test
    public void emptyListGreetAndTemplates() throws Exception {
        StubServer s = startServer();
        MainContentActivity main = login("cindy@example.com", "secret3");
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(3).select();
        run(2500);
        layout(main);
        View v = chatPage(main).getView();
        log("empty chat page " + texts(v));
        check(texts(v).contains(str(R.string.chat_member_empty_msg)), "empty text shown");
        RecyclerView grid = v.findViewById(R.id.empty_recycler_view);
        check(v.findViewById(R.id.llEmptyMember).getVisibility() == View.VISIBLE && grid.getChildCount() > 0, "members to greet shown");
        AppHost.writePng(main, new File("target-sb/c1-empty.png"));
        // say hi with nobody chosen
        v.findViewById(R.id.btnSayHi).performClick();
        idle();
        check(popup() != null, "choose-someone alert");
        com.telroren.app.content.global.AppGlobal.dismissAllGlobalDialog();
        if (popup() != null) popup().dismiss();
        View david = row(grid, "David");
        if (check(david != null, "David in grid")) {
            david.performClick();
            idle();
            v.findViewById(R.id.btnSayHi).performClick();
            idle();
            Intent pi = nextStarted(main);
            log("say hi -> " + pi);
            check(pi != null && pi.getComponent().getClassName().endsWith("UserBCChatMsgPopupActivity") && "M2001".equals(pi.getStringExtra("receiverKey")), "greeting popup for David");
            Activity pop = open(pi);
            run(1500);
            layout(pop);
            RecyclerView opts = pop.findViewById(R.id.option_recycler_view);
            log("templates " + texts(opts));
            check(opts.getVisibility() == View.VISIBLE && opts.getChildCount() >= 4, "templates listed");
            run(600);
            opts.getChildAt(1).performClick();
            idle();
            pop.findViewById(R.id.btnConfirm).performClick();
            boolean sent = waitFor(() -> { synchronized (s) { return s.messages.stream().anyMatch(m -> m.from.equals("M1003") && m.to.equals("M2001") && m.byUserBC); } }, 5000);
            check(sent, "greeting sent to David");
            run(300);
            log("toast " + toast());
            check(pop.isFinishing() && shadowOf(pop).getResultCode() == Activity.RESULT_OK, "popup closed with OK");
            ctl(pop).pause().stop().destroy();
            chatPage(main).onActivityResult(101, Activity.RESULT_OK, new Intent());
            resume(main);
            run(2000);
            layout(main);
            RecyclerView rv = v.findViewById(R.id.fragment_recycler_view);
            log("after greet " + texts(rv));
            check(row(rv, "David") != null, "conversation with David listed");
        }

        // greeting settings
        Activity set = open(new Intent(main, UserBCChatActivity.class).putExtra("comeFrom", "-1"));
        run(1500);
        log("settings " + AppHost.visibleTexts(set));
        String shown = ((TextView) set.findViewById(R.id.tvTemplate)).getText().toString();
        String saved;
        synchronized (s) { saved = s.templates.get(s.account("cindy@example.com").bcTemplateKey); }
        check(saved != null && saved.equals(shown), "saved template shown: " + shown + " / " + saved);
        set.findViewById(R.id.llTemplate).performClick();
        idle();
        Intent ts = nextStarted(set);
        log("template list " + ts);
        if (check(ts != null, "template list opens")) {
            Activity sel = open(ts);
            run(500);
            layout(sel);
            log("choices " + AppHost.visibleTexts(sel));
            View choice = null;
            RecyclerView trv = findRv(sel.getWindow().getDecorView());
            if (trv != null) choice = row(trv, "Hi! Coffee sometime?");
            if (check(choice != null, "choice row")) {
                choice.performClick();
                idle();
                check(sel.isFinishing(), "choice closes list");
                shadowOf(set).receiveResult(ts, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
                idle();
                check("Hi! Coffee sometime?".equals(((TextView) set.findViewById(R.id.tvTemplate)).getText().toString()), "chosen template shown");
            }
        }
        ((SwitchCompat) set.findViewById(R.id.scUsedByYN)).setChecked(true);
        set.findViewById(R.id.btnSave).performClick();
        boolean saved2 = waitFor(() -> { synchronized (s) { return "T4".equals(s.account("cindy@example.com").bcTemplateKey) && s.account("cindy@example.com").usedByYesNo; } }, 5000);
        check(saved2, "settings saved on server");
        check(waitFor(set::isFinishing, 4000), "settings closed after save");
        end();
    }

    static RecyclerView findRv(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { RecyclerView r = findRv(g.getChildAt(i)); if (r != null) return r; }
        }
        return null;
    }

    @Test
    public void contactReplyAndTextGate() throws Exception {
        StubServer s = startServer();
        long now = System.currentTimeMillis();
        synchronized (s) {
            StubServer.Message m = msg(s, "CR1", "M2003", "M1001", "Frank would like to know your phone number. Will you share it?", now - 60000);
            m.needReply = true; m.msgFunction = "GetContactphone"; m.contactType = "phone";
            StubServer.ContactRequest c = new StubServer.ContactRequest();
            c.pkey = "CR1"; c.from = "M2003"; c.to = "M1001"; c.type = "phone"; c.time = m.time;
            s.contactRequests.put("CR1", c);
            StubServer.Message w = msg(s, "CR2", "M2002", "M1001", "Eric would like to know your WhatsApp. Will you share it?", now - 50000);
            w.needReply = true; w.msgFunction = "GetContactwhatsApp"; w.contactType = "whatsApp";
            StubServer.ContactRequest c2 = new StubServer.ContactRequest();
            c2.pkey = "CR2"; c2.from = "M2002"; c2.to = "M1001"; c2.type = "whatsApp"; c2.time = w.time;
            s.contactRequests.put("CR2", c2);
        }
        MainContentActivity main = login("amy@example.com", "secret1");
        Intent i = new Intent(main, ChatDetailActivity.class).putExtra("memberKey", "M2003").putExtra("memberName", "Frank").putExtra("memberPhoto", "");
        Activity chat = open(i);
        waitFor(() -> frag(chat).getView() != null && frag(chat).getView().findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE, 8000);
        run(500);
        layout(chat);
        RecyclerView rv = frag(chat).getView().findViewById(R.id.fragment_recycler_view);
        log("chat rows " + texts(rv));
        Button share = null;
        for (int k = 0; k < rv.getChildCount(); k++) {
            View b = rv.getChildAt(k).findViewById(R.id.btnYes);
            if (b != null && b.getVisibility() == View.VISIBLE) share = (Button) b;
        }
        if (check(share != null && "Share it".equals(share.getText().toString()), "reply buttons shown")) {
            share.performClick();
            run(1500);
            Intent pi = nextStarted(chat);
            log("share -> " + pi);
            check(pi != null && pi.getComponent().getClassName().endsWith("PhoneInputPopupActivity"), "phone input asked");
            if (pi != null) {
                Activity phone = open(pi);
                run(500);
                log("phone popup " + AppHost.visibleTexts(phone));
                check(AppHost.visibleTexts(phone).toString().contains("852"), "country code shown");
                ((EditText) phone.findViewById(R.id.etInput)).setText("98765432");
                phone.findViewById(R.id.btnConfirm).performClick();
                idle();
                check(phone.isFinishing(), "phone popup closed");
                shadowOf(chat).receiveResult(pi, shadowOf(phone).getResultCode(), shadowOf(phone).getResultIntent());
                boolean answered = waitFor(() -> { synchronized (s) { return "revealed".equals(s.contactRequests.get("CR1").state); } }, 5000);
                check(answered, "phone shared");
                run(1500);
                layout(chat);
                log("after share " + texts(rv));
                boolean noButtons = true;
                for (int k = 0; k < rv.getChildCount(); k++) {
                    View b = rv.getChildAt(k).findViewById(R.id.btnYes);
                    if (b != null && b.getVisibility() == View.VISIBLE) noButtons = false;
                }
                check(noButtons, "reply row removed");
                check(texts(rv).toString().contains("+852 98765432"), "answer shown in chat");
            }
        }
        ctl(chat).pause().stop().destroy();

        // whatsApp: the alert asks for the number
        Activity chat2 = open(new Intent(main, ChatDetailActivity.class).putExtra("memberKey", "M2002").putExtra("memberName", "Eric").putExtra("memberPhoto", ""));
        waitFor(() -> frag(chat2).getView() != null && frag(chat2).getView().findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE, 8000);
        run(500);
        layout(chat2);
        RecyclerView rv2 = frag(chat2).getView().findViewById(R.id.fragment_recycler_view);
        Button share2 = null;
        for (int k = 0; k < rv2.getChildCount(); k++) {
            View b = rv2.getChildAt(k).findViewById(R.id.btnYes);
            if (b != null && b.getVisibility() == View.VISIBLE) share2 = (Button) b;
        }
        if (check(share2 != null, "whatsApp reply buttons")) {
            share2.performClick();
            boolean alert = waitFor(() -> popup() != null, 5000);
            log("whatsapp alert " + popupTexts());
            check(alert, "input alert for whatsApp");
            if (alert) {
                EditText et = findEdit(popup().getContentView());
                et.setText("85260001111");
                clickPopupButton(str(R.string.general_confirm));
                boolean answered = waitFor(() -> { synchronized (s) { return "revealed".equals(s.contactRequests.get("CR2").state); } }, 5000);
                check(answered, "whatsApp shared");
            }
        }
        ctl(chat2).pause().stop().destroy();

        // text gate: 5 free messages to a member not matched and not answering (Bella? amy is female: use David unmatched)
        Activity chat3 = open(new Intent(main, ChatDetailActivity.class).putExtra("memberKey", "M2001").putExtra("memberName", "David").putExtra("memberPhoto", ""));
        waitFor(() -> frag(chat3).getView() != null && frag(chat3).getView().findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE, 8000);
        synchronized (s) { s.member("M2001").autoReply = ""; }
        Intent payIntent = null;
        for (int k = 0; k < 6 && payIntent == null; k++) {
            ((EditText) chat3.findViewById(R.id.etChatInput)).setText("message " + k);
            chat3.findViewById(R.id.ivChatBtn).performClick();
            run(1500);
            Intent n;
            while ((n = nextStarted(chat3)) != null) if (n.getComponent().getClassName().endsWith("PaymentPlanActivity")) payIntent = n;
        }
        log("gate -> " + payIntent + " tips " + ((TextView) chat3.findViewById(R.id.tvTips)).getText());
        check(payIntent != null && "chatText".equals(payIntent.getStringExtra("comeFrom")), "6th message leads to plans");
        chat3.findViewById(R.id.ivChatBtn).performClick();
        idle();
        Intent again = nextStarted(chat3);
        check(again != null && again.getComponent().getClassName().endsWith("PaymentPlanActivity"), "send while gated opens plans");
        end();
    }

    static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { EditText e = findEdit(g.getChildAt(i)); if (e != null) return e; }
        }
        return null;
    }
}
