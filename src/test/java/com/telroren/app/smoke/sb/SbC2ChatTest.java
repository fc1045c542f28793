package com.telroren.app.smoke.sb;

import static com.telroren.app.smoke.sb.SbKit.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.darsh.multipleimageselect.models.Image;
import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.chat.ChatDetailActivity;
import com.telroren.app.content.helper.ChatDetailStorageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SbC2ChatTest {

    static StubServer.Message msg(StubServer s, String pkey, String from, String to, String text, long time) {
        StubServer.Message m = new StubServer.Message();
        m.pkey = pkey; m.from = from; m.to = to; m.text = text; m.time = time;
        s.messages.add(m);
        return m;
    }

    static Activity openChat(Activity from, String key, String name) {
        Intent i = new Intent(from, ChatDetailActivity.class);
        i.putExtra("memberKey", key);
        i.putExtra("memberName", name);
        i.putExtra("memberAge", "36");
        i.putExtra("memberPhoto", "");
        Activity a = open(i);
        waitFor(() -> frag(a).getView() != null && frag(a).getView().findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE, 8000);
        run(500);
        layout(a);
        return a;
    }

    static Fragment frag(Activity a) {
        return ((AppCompatActivity) a).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static RecyclerView rv(Activity a) {
        return frag(a).getView().findViewById(R.id.fragment_recycler_view);
    }

    /** All message texts of the conversation (binding every row). */
    static List<String> allTexts(Activity a) {
        RecyclerView r = rv(a);
        List<String> out = new ArrayList<>();
        RecyclerView.Adapter ad = r.getAdapter();
        if (ad == null) return out;
        for (int i = 0; i < ad.getItemCount(); i++) {
            RecyclerView.ViewHolder h = ad.createViewHolder(r, ad.getItemViewType(i));
            ad.bindViewHolder(h, i);
            layout(h.itemView);
            TextView tv = h.itemView.findViewById(R.id.tvMessage);
            if (tv != null && tv.getText().length() > 0) out.add(tv.getText().toString());
            else out.add("<" + ad.getItemViewType(i) + ">");
        }
        return out;
    }

    static int count(Activity a) {
        RecyclerView.Adapter ad = rv(a).getAdapter();
        return ad == null ? 0 : ad.getItemCount();
    }

    static void menu(Activity a, int id) {
        frag(a).onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    @Test
    public void conversationTextPagingBlockDelete() throws Exception {
        StubServer s = startServer();
        long t0 = System.currentTimeMillis() - 3 * 86400000L;
        synchronized (s) {
            for (int i = 0; i < 35; i++) msg(s, "CS" + (100 + i), i % 2 == 0 ? "M2001" : "M1001", i % 2 == 0 ? "M1001" : "M2001", "old message " + i, t0 + i * 60000L);
        }
        MainContentActivity main = login("amy@example.com", "secret1");
        Activity chat = openChat(main, "M2001", "David");
        log("tips " + ((TextView) chat.findViewById(R.id.tvTips)).getText() + " input vis " + chat.findViewById(R.id.chatInputContainer).getVisibility());
        int n = count(chat);
        log("rows " + n);
        check(n == 30, "first page 30 rows: " + n);
        List<String> t = allTexts(chat);
        check(t.contains("old message 34") && !t.contains("old message 4"), "newest 30 shown");

        // older messages: scroll to top
        rv(chat).scrollToPosition(0);
        rv(chat).scrollBy(0, -10);
        layout(chat);
        boolean older = waitFor(() -> count(chat) >= 35, 5000);
        check(older, "older messages loaded: " + count(chat));
        t = allTexts(chat);
        check(t.contains("old message 0"), "oldest shown");

        // send text
        EditText input = chat.findViewById(R.id.etChatInput);
        input.setText("Hello David, nice hiking photos");
        chat.findViewById(R.id.ivChatBtn).performClick();
        boolean sent = waitFor(() -> allTexts(chat).contains("Hello David, nice hiking photos"), 6000);
        check(sent, "sent text shown");
        check(input.getText().length() == 0, "input cleared");
        synchronized (s) { check(s.messages.stream().anyMatch(m -> m.text.equals("Hello David, nice hiking photos") && m.from.equals("M1001")), "server has the message"); }

        // poll: David answers
        synchronized (s) { msg(s, "CS900", "M2001", "M1001", "Polled answer", System.currentTimeMillis()); }
        advance(15500);
        boolean polled = waitFor(() -> allTexts(chat).contains("Polled answer"), 5000);
        check(polled, "poll shows the answer");

        // photo (not VIP): payment
        chat.findViewById(R.id.ivCameraBtn).performClick();
        idle();
        Intent pay = nextStarted(chat);
        log("camera (not VIP) -> " + pay);
        check(pay != null && pay.getComponent().getClassName().endsWith("PaymentPlanActivity") && "chatPhoto".equals(pay.getStringExtra("comeFrom")), "photo needs VIP: plans");

        // block / unblock
        menu(chat, R.id.action_block);
        check(popup() != null, "block confirm");
        clickPopupButton(str(R.string.general_confirm));
        boolean blocked = waitFor(() -> { synchronized (s) { return s.blocks.contains("M1001|M2001"); } }, 5000);
        run(500);
        check(blocked, "blocked on server");
        String tips = ((TextView) chat.findViewById(R.id.tvTips)).getText().toString();
        check(tips.equals(str(R.string.chat_top_alert_user_blocked)), "tips say blocked: " + tips);
        menu(chat, R.id.action_block);
        log("unblock popup " + popupTexts());
        check(popupTexts().contains(str(R.string.chat_unblock_user_title)), "unblock confirm");
        clickPopupButton(str(R.string.general_confirm));
        boolean unblocked = waitFor(() -> { synchronized (s) { return !s.blocks.contains("M1001|M2001"); } }, 5000);
        check(unblocked, "unblocked on server");

        // delete conversation
        menu(chat, R.id.action_delete);
        check(popup() != null, "delete confirm");
        clickPopupButton(str(R.string.general_confirm));
        boolean gone = waitFor(chat::isFinishing, 5000);
        check(gone, "chat closed after delete");
        Intent res = shadowOf(chat).getResultIntent();
        check(res != null && "RemoveConversation".equals(res.getStringExtra("action")) && "M2001".equals(res.getStringExtra("memberKey")), "result RemoveConversation");
        synchronized (s) { check(s.removedConversations.containsKey("M1001|M2001"), "server removed conversation"); }
        end();
    }

    static File photoFile(String name) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File f = new File(dir, name);
        File src = new File("stubs/server/photos/p5.png");
        if (!src.exists()) {
            File[] any = new File("stubs/server/photos").listFiles();
            src = any[0];
        }
        Files.copy(src.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return f;
    }

    /** Picks the album in the picker popup and hands back the file as the album would. */
    static void pickPhoto(Activity chat, File f) {
        chat.findViewById(R.id.ivCameraBtn).performClick();
        idle();
        log("picker " + popupTexts());
        clickPopupButton(str(R.string.general_album));
        Intent album = nextStarted(chat);
        log("album intent " + album);
        Intent data = new Intent();
        ArrayList<Image> images = new ArrayList<>();
        images.add(new Image(f.getAbsolutePath()));
        data.putParcelableArrayListExtra("images", images);
        shadowOf(chat).receiveResult(album, Activity.RESULT_OK, data);
        idle();
    }

    static int images(StubServer s, String from) {
        synchronized (s) { return (int) s.messages.stream().filter(m -> m.from.equals(from) && "image".equals(m.type)).count(); }
    }

    @Test
    public void photosResendDeleteAndStorage() throws Exception {
        StubServer s = startServer();
        synchronized (s) {
            s.account("amy@example.com").vipExpireDate = "2099-12-31 23:59:59";
            msg(s, "CS1", "M2002", "M1001", "Hi Amy, Eric here", System.currentTimeMillis() - 600000);
        }
        MainContentActivity main = login("amy@example.com", "secret1");
        Activity chat = openChat(main, "M2002", "Eric");
        run(800);
        // good photo
        pickPhoto(chat, photoFile("good1.png"));
        boolean up = waitFor(() -> images(s, "M1001") == 1, 8000);
        check(up, "photo uploaded and sent");
        run(1000);
        int rows = count(chat);
        log("rows after photo " + rows + " " + allTexts(chat));

        // view photos
        RecyclerView r = rv(chat);
        layout(chat);
        View photoRow = null;
        for (int i = 0; i < r.getChildCount(); i++) {
            View iv = r.getChildAt(i).findViewById(R.id.ivPhotoMsg);
            if (iv != null && r.getChildAt(i).findViewById(R.id.frame_layout_parent_photo).getVisibility() == View.VISIBLE) photoRow = iv;
        }
        if (check(photoRow != null, "photo bubble shown")) {
            photoRow.performClick();
            idle();
            Intent browser = nextStarted(chat);
            log("photo tap -> " + browser);
            check(browser != null && browser.getComponent().getClassName().endsWith("ImageBrowserActivity"), "photo opens browser");
        }

        // failed photo: VIP ends before the upload
        synchronized (s) { s.account("amy@example.com").vipExpireDate = ""; }
        pickPhoto(chat, photoFile("fail1.png"));
        run(2500);
        Intent pay = nextStarted(chat);
        log("failed upload -> " + pay);
        check(pay != null && pay.getComponent().getClassName().endsWith("PaymentPlanActivity"), "failed upload offers plans");
        check(ChatDetailStorageHelper.getChatsDetail(chat, "M2002").size() == 1, "failed photo kept in storage");
        layout(chat);
        View err = null;
        for (int i = 0; i < r.getChildCount(); i++) {
            View e = r.getChildAt(i).findViewById(R.id.ivPhotoError);
            if (e != null && e.getVisibility() == View.VISIBLE) err = e;
        }
        check(err != null, "error icon on the failed photo");

        // reopen the conversation: the failed photo comes back from storage
        ctl(chat).pause().stop().destroy();
        Activity chat2 = openChat(main, "M2002", "Eric");
        run(800);
        layout(chat2);
        RecyclerView r2 = rv(chat2);
        View err2 = null;
        for (int i = 0; i < r2.getChildCount(); i++) {
            View e = r2.getChildAt(i).findViewById(R.id.ivPhotoError);
            if (e != null && e.getVisibility() == View.VISIBLE) err2 = e;
        }
        log("reopened rows " + count(chat2) + " storage " + ChatDetailStorageHelper.getChatsDetail(chat2, "M2002").size());
        check(err2 != null, "failed photo shown again after reopening");
        if (err2 != null) {
            // resend as VIP again
            synchronized (s) { s.account("amy@example.com").vipExpireDate = "2099-12-31 23:59:59"; }
            err2.performClick();
            idle();
            log("resend popup " + popupTexts());
            check(popupTexts().contains(str(R.string.chat_option_resend_msg)), "resend offered");
            clickPopupButton(str(R.string.chat_option_resend_msg));
            boolean re = waitFor(() -> images(s, "M1001") == 2, 8000);
            check(re, "resent photo on server");
            run(1000);
            check(ChatDetailStorageHelper.getChatsDetail(chat2, "M2002").isEmpty(), "storage cleared after resend");
        }

        // delete a failed one (the upload right is checked again on resume, while VIP)
        synchronized (s) { s.account("amy@example.com").vipExpireDate = "2099-12-31 23:59:59"; }
        resume(chat2);
        run(1000);
        synchronized (s) { s.account("amy@example.com").vipExpireDate = ""; }
        pickPhoto(chat2, photoFile("fail2.png"));
        run(2500);
        nextStarted(chat2);
        layout(chat2);
        View err3 = null;
        for (int i = 0; i < r2.getChildCount(); i++) {
            View e = r2.getChildAt(i).findViewById(R.id.ivPhotoError);
            if (e != null && e.getVisibility() == View.VISIBLE) err3 = e;
        }
        if (check(err3 != null, "second failed photo")) {
            int before = count(chat2);
            err3.performClick();
            idle();
            clickPopupButton(str(R.string.chat_option_delete_msg));
            run(300);
            check(count(chat2) == before - 1, "row deleted");
            check(ChatDetailStorageHelper.getChatsDetail(chat2, "M2002").isEmpty(), "storage cleared after delete");
        }
        end();
    }

    @Test
    public void systemConversation() throws Exception {
        StubServer s = startServer();
        synchronized (s) {
            StubServer.Message m = msg(s, "CW1", "0", "M1003", "Welcome! Members with a photo get many more likes.", System.currentTimeMillis() - 100000);
            m.actionText = "Upload a photo"; m.actionURL = "/photo";
            msg(s, "CW2", "M2001", "M1003", "Hi Cindy", System.currentTimeMillis() - 50000);
        }
        MainContentActivity main = login("cindy@example.com", "secret3");
        ((android.support.design.widget.TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(3).select();
        run(2500);
        layout(main);
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3").getView().findViewById(R.id.fragment_recycler_view);
        List<String> lt = texts(list);
        log("list " + lt);
        View sys = row(list, "Customer Service");
        check(sys != null, "system row listed");
        check(lt.indexOf("Customer Service") >= 0 && lt.indexOf("Customer Service") < lt.indexOf("David"), "system row pinned on top");
        if (sys == null) { end(); return; }
        sys.performClick();
        idle();
        Intent ci = nextStarted(main);
        check(ci != null && "0".equals(ci.getStringExtra("memberKey")), "system chat opened");
        Activity chat = open(ci);
        waitFor(() -> frag(chat).getView() != null && frag(chat).getView().findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE, 8000);
        run(500);
        layout(chat);
        log("system chat " + texts(rv(chat)));
        check(chat.findViewById(R.id.chatInputContainer).getVisibility() != View.VISIBLE, "no input bar");
        View alert = null;
        for (int i = 0; i < rv(chat).getChildCount(); i++) {
            View a = rv(chat).getChildAt(i).findViewById(R.id.alert_layout);
            if (a != null && a.getVisibility() == View.VISIBLE) alert = a;
        }
        if (check(alert != null && texts(alert).contains("Upload a photo"), "admin bubble with action")) {
            alert.performClick();
            idle();
            Intent up = nextStarted(chat);
            check(up != null && up.getComponent().getClassName().endsWith("UploadPhotoActivity"), "action opens photo upload");
        }
        menu(chat, R.id.action_delete);
        check(popup() == null, "system chat cannot be deleted");
        end();
    }
}
