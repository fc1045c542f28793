/*
 * Checks the phone-number answer to a contact question. The test adds a question message and a
 * ContactRequest under the same pkey, opens Frank's conversation, taps the first answer button,
 * fills in PhoneInputPopupActivity and confirms. Success is then read on the server: the request
 * is revealed, its value carries the country code, the phone is saved on Amy's account, and a
 * message goes to Frank. It is also read in the chat, where the number shows and the buttons go.
 * shareButton finds the answer button as the first visible btnYes among the list's rows.
 */
package com.telroren.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.chat.ChatDetailActivity;
import com.telroren.app.content.activity.chat.PhoneInputPopupActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** C3: answering a contact-exchange question in the chat, with PhoneInputPopupActivity for a phone number. */
@RunWith(RobolectricTestRunner.class)
public class C3ContactAnswerTest {

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    @Test
    public void sharingAPhoneNumberAsksForItAndReachesTheServer() throws Exception {
        StubServer server = AppHost.startServer();
        synchronized (server) {
            StubServer.Message question = AppHost.message(server, "M2003", "M1001",
                    "Frank would like to know your phone number. Will you share it?", System.currentTimeMillis() - 60000);
            // pkey ties the question to the ContactRequest below; needReply, msgFunction
            // GetContactphone and contactType phone mark it as a phone-number question that awaits
            // an answer.
            question.pkey = "CQ1";
            question.needReply = true;
            question.msgFunction = "GetContactphone";
            question.contactType = "phone";
            server.messages.add(question);
            StubServer.ContactRequest request = new StubServer.ContactRequest();
            request.pkey = "CQ1";
            request.from = "M2003";
            request.to = "M1001";
            request.type = "phone";
            // The request shares the question's time and the same from, to and type.
            request.time = question.time;
            server.contactRequests.put("CQ1", request);
        }
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(3).select();
        RecyclerView chats = main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":3").getView().findViewById(R.id.fragment_recycler_view);
        assertTrue("the Chats tab lists Frank", AppHost.waitFor(() -> AppHost.row(chats, "Frank") != null, 6000));
        AppHost.row(chats, "Frank").performClick();
        Intent opened = AppHost.started(main, ChatDetailActivity.class, 8000);
        assertNotNull("the row opens the conversation", opened);
        Activity chat = AppHost.open(opened);
        Fragment detail = ((AppCompatActivity) chat).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        RecyclerView list = detail.getView().findViewById(R.id.fragment_recycler_view);
        // The answer buttons appear only once the conversation has loaded its messages, so they
        // are polled for up to 8 s.
        assertTrue("the question shows its answer buttons", AppHost.waitFor(() -> shareButton(list) != null, 8000));
        Button share = shareButton(list);
        // The label is checked against the server's text, so the button is bound from the
        // question's data.
        assertEquals("the first button is the server's Share it", "Share it", share.getText().toString());

        share.performClick();
        Intent asked = AppHost.started(chat, PhoneInputPopupActivity.class, 5000);
        assertNotNull("with no phone number saved, the app asks for it", asked);
        Activity phone = AppHost.open(asked);
        // The visible texts are joined into one string and searched for the country code 852.
        assertTrue("the popup shows the server's country code: " + AppHost.visibleTexts(phone),
                AppHost.visibleTexts(phone).toString().contains("852"));
        ((EditText) phone.findViewById(R.id.etInput)).setText("98765432");
        phone.findViewById(R.id.btnConfirm).performClick();
        // Checked right after the click with no wait, so confirm must finish the popup within the
        // click itself.
        assertTrue("confirm closes the popup", phone.isFinishing());
        // Hands control back to the chat for the asked Intent, so the chat goes on with the
        // popup's answer.
        AppHost.finishTo(phone, chat, asked);

        assertTrue("the answer reaches the server", AppHost.waitFor(() -> {
            synchronized (server) {
                return "revealed".equals(server.contactRequests.get("CQ1").state);
            }
        }, 6000));
        synchronized (server) {
            // Worked through: country code 852 and the entered 98765432 are joined as +852
            // 98765432, while the profile keeps only the 8 digits typed.
            assertEquals("the shared number", "+852 98765432", server.contactRequests.get("CQ1").value);
            assertEquals("the number is saved on Amy's profile", "98765432", server.account("amy@example.com").contacts.get("phone"));
            assertTrue("Frank gets the number in the chat", server.messages.stream()
                    .anyMatch(m -> m.from.equals("M1001") && m.to.equals("M2003") && m.text.contains("+852 98765432")));
        }
        // The chat is laid out on each poll so newly added rows are bound before their texts are
        // read.
        assertTrue("the answer shows in the conversation", AppHost.waitFor(() -> {
            AppHost.layout(chat);
            return AppHost.texts(list).toString().contains("+852 98765432");
        }, 6000));
        // After the answer no row may show a visible btnYes.
        assertNull("the answer buttons are gone", shareButton(list));
    }

    private static Button shareButton(RecyclerView list) {
        for (View row : AppHost.rows(list)) {
            View button = row.findViewById(R.id.btnYes);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                return (Button) button;
            }
        }
        return null;
    }
}
