/*
 * Drives one logged-in member through the greeting flow against a StubServer. From the empty chat
 * list it picks a member, sends a template the server supplies through the popup, then checks the
 * server's messages, the popup's result and toast, and the chat list. It then goes through the
 * drawer, Settings and the greeting screen, swaps the template in a choice list, turns the switch
 * on and saves. It checks both changes on the server account. The steps run in order: the greeting
 * screen is expected to show the template sent in the first half.
 */
package com.telroren.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.setting.SettingActivity;
import com.telroren.app.content.activity.userbcchat.UserBCChatActivity;
import com.telroren.app.content.activity.userbcchat.UserBCChatMsgPopupActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import stubserver.StubServer;

/** C4: greeting templates: pick and send (UserBCChatMsgPopupActivity) and the settings (UserBCChatActivity). */
@RunWith(RobolectricTestRunner.class)
public class C4GreetingTest {

    /**
     * JUnit runs this even when an assertion fails, so the server the test started is stopped
     * either way.
     */
    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    @Test
    public void pickAndSendAGreetingThenSetTheTemplate() throws Exception {
        StubServer server = AppHost.startServer();
        // The logged-in account is the sender M1003 that the server check below looks for.
        MainContentActivity main = AppHost.login("cindy@example.com", "secret3");

        // the empty chat list offers members to greet
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(3).select();
        // Pager pages are found by the tag FragmentPagerAdapter gives them,
        // "android:switcher:<pager id>:<position>"; position 3 is the tab just selected.
        Fragment page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
        RecyclerView members = page.getView().findViewById(R.id.empty_recycler_view);
        // The member rows come from the server after the page opens, so layout is rerun inside the
        // wait until some row text is the name or starts with it and a comma.
        assertTrue("David is offered to greet", AppHost.waitFor(() -> {
            AppHost.layout(main);
            return named(members, "David") != null;
        }, 6000));
        named(members, "David").performClick();
        // The button is pressed after the row click, so the popup is expected to carry the clicked
        // member's key, M2001, as receiverKey.
        page.getView().findViewById(R.id.btnSayHi).performClick();
        Intent asked = AppHost.started(main, UserBCChatMsgPopupActivity.class, 8000);
        assertNotNull("Say hi opens the greeting popup", asked);
        assertEquals("the popup is for David", "M2001", asked.getStringExtra("receiverKey"));
        Activity popup = AppHost.open(asked);
        RecyclerView options = popup.findViewById(R.id.option_recycler_view);
        assertTrue("the popup lists the server's templates", AppHost.waitFor(() -> {
            AppHost.layout(popup);
            return AppHost.texts(options).contains("Hello there, how is your week going?");
        }, 6000));
        AppHost.row(options, "Hello there, how is your week going?").performClick();
        AppHost.runFor(600);
        popup.findViewById(R.id.btnConfirm).performClick();
        assertTrue("the greeting reaches David on the server", AppHost.waitFor(() -> {
            // The message list is scanned while holding the server's monitor. The sender, the
            // receiver, the byUserBC flag and the exact template text must all match in one
            // message.
            synchronized (server) {
                return server.messages.stream().anyMatch(m -> m.from.equals("M1003") && m.to.equals("M2001")
                        && m.byUserBC && m.text.equals("Hello there, how is your week going?"));
            }
        }, 6000));
        assertTrue("the popup closes", AppHost.waitFor(popup::isFinishing, 8000));
        // shadowOf gives Robolectric's recorded result code for the popup, which must be RESULT_OK
        // after the send.
        assertEquals("the popup reports it sent", Activity.RESULT_OK, shadowOf(popup).getResultCode());
        assertEquals("the member is told", "Your greeting has been sent to David.", AppHost.toast());
        AppHost.finishTo(popup, main, asked);
        // The same chat page is checked again, now in its regular list rather than the empty-state
        // list used above.
        RecyclerView chats = page.getView().findViewById(R.id.fragment_recycler_view);
        assertTrue("the chat list now shows the conversation with David",
                AppHost.waitFor(() -> AppHost.row(chats, "David") != null, 6000));

        // settings: drawer, Settings, greeting row
        AppHost.tapDrawerRow(main, R.string.main_drawer_setting);
        Activity settings = AppHost.openStarted(main, SettingActivity.class);
        settings.findViewById(R.id.rowUserBCChat).performClick();
        Activity greeting = AppHost.openStarted(settings, UserBCChatActivity.class);
        // The TextView is kept across the choice screen, and the same object is read again after
        // returning from it.
        TextView template = greeting.findViewById(R.id.tvTemplate);
        assertTrue("the saved template is shown", AppHost.waitFor(
                () -> "Hello there, how is your week going?".equals(template.getText().toString()), 6000));
        greeting.findViewById(R.id.llTemplate).performClick();
        Intent choose = AppHost.started(greeting, com.telroren.app.content.activity.memberprofile.edit.TypeSelectionActivity.class, 8000);
        assertNotNull("the template row opens the choices", choose);
        Activity choices = AppHost.open(choose);
        AppHost.layout(choices);
        // The choice list is found by walking the window's view tree for its first RecyclerView,
        // not by id.
        RecyclerView list = firstList(choices.getWindow().getDecorView());
        View coffee = AppHost.row(list, "Hi! Coffee sometime?");
        assertNotNull("the choices list every template", coffee);
        coffee.performClick();
        // isFinishing is checked at once, without waiting, so the choice must finish the screen
        // inside the click itself.
        assertTrue("a choice closes the list", choices.isFinishing());
        AppHost.finishTo(choices, greeting, choose);
        assertEquals("the chosen template is shown", "Hi! Coffee sometime?", template.getText().toString());
        ((SwitchCompat) greeting.findViewById(R.id.scUsedByYN)).setChecked(true);
        greeting.findViewById(R.id.btnSave).performClick();
        // Saving must store both the chosen template's key, T4 for the coffee line, and the switch
        // value on the account.
        assertTrue("the settings reach the server", AppHost.waitFor(() -> {
            StubServer.Account cindy = server.account("cindy@example.com");
            return "T4".equals(cindy.bcTemplateKey) && cindy.usedByYesNo;
        }, 6000));
        assertTrue("saving closes the settings", AppHost.waitFor(greeting::isFinishing, 8000));
    }

    /**
     * Returns the first row in which any text equals the name or starts with the name and a comma,
     * as rows show "name, age". It returns null when nothing matches, and the wait above treats
     * that as still loading.
     */
    private static View named(RecyclerView list, String name) {
        for (View row : AppHost.rows(list)) {
            for (String text : AppHost.texts(row)) {
                if (text.equals(name) || text.startsWith(name + ",")) {
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * Searches depth-first, children in index order and the view itself first, so the first
     * RecyclerView in layout order wins; returns null if the tree has none.
     */
    private static RecyclerView firstList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = firstList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
