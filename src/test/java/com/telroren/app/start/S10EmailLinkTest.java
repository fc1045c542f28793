/*
 * Drives the app through two e-mail links against a stub server. Each test seeds or fetches the
 * link's secret on the server, opens the link on the splash screen as a VIEW intent, and follows
 * the activities that start until the main screen appears. It then checks the logged-in member key
 * against the server's account. The confirm test also waits for the confirmation popup and
 * dismisses it, while the login test goes one step further to the chat named by the link's
 * returnUrl. tearDown stops the server and clears the static deep-link helper.
 */
package com.telroren.app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.chat.ChatDetailActivity;
import com.telroren.app.content.activity.main.SplashActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.DeepLinkHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** S10 E-mail links: the confirm-e-mail link and the e-mail-link login with its returnUrl. */
@RunWith(RobolectricTestRunner.class)
public class S10EmailLinkTest {

    @After
    public void tearDown() {
        AppHost.stopServer();
        // The helper lives in a static field that outlives a single test in the same JVM, so it is
        // reset after each test as well as before each link is opened.
        DeepLinkHelper.sDeepLinkHelper = null;
    }

    /** The start screen opened by a link in an e-mail, as the system opens it. */
    private static Activity openLink(String link) {
        // Cleared so that no helper left in the static field from an earlier open is in place when
        // this link arrives.
        DeepLinkHelper.sDeepLinkHelper = null;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The explicit class pins the intent to SplashActivity, so the link reaches the start
        // screen without intent-filter resolution.
        intent.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        return AppHost.open(intent);
    }

    @Test
    public void confirmEmailLinkConfirmsTheAddressAndLogsIn() throws Exception {
        StubServer server = AppHost.startServer();
        // The account fields are changed under the server's lock, the same lock the other tests
        // take around its shared state.
        synchronized (server) {
            server.account("amy@example.com").emailConfirmed = false;
            // The link below carries this same code, 123456, together with userId M1001.
            server.account("amy@example.com").confirmCode = "123456";
        }
        Activity splash = openLink("telroren://confirm?type=ConfirmEmail&userId=M1001&code=123456");
        assertTrue("the member should be told the address is confirmed: " + AppHost.popupTexts(),
                AppHost.waitFor(() -> AppHost.popupTexts().toString().contains("confirmed"), 10000));
        assertTrue("the server should have the address confirmed", server.account("amy@example.com").emailConfirmed);
        AppHost.clickPopup(AppHost.str(R.string.general_confirm));
        Activity main = AppHost.follow(splash, a -> a instanceof MainContentActivity, 15000);
        assertTrue("the confirm link should log Amy in, not " + main, main instanceof MainContentActivity);
        assertEquals(server.account("amy@example.com").pkey, AppGlobal.LoginUserPkey);
    }

    @Test
    public void emailLinkLoginOpensItsReturnUrl() throws Exception {
        StubServer server = AppHost.startServer();
        String token = server.issueMailToken("bella@example.com");
        // The returnUrl is percent-encoded: %3f and %3d decode to "?" and "=", so it reads
        // Chat?id=M2001. That member key is the one checked in the chat's memberKey extra at the
        // end.
        Activity splash = openLink("telroren://edm?type=EDM&userKey=M1002&Token=" + token + "&returnUrl=Chat%3fid%3dM2001");
        Activity main = AppHost.follow(splash, a -> a instanceof MainContentActivity, 20000);
        assertTrue("the e-mail link should log Bella in, not " + main, main instanceof MainContentActivity);
        assertEquals(server.account("bella@example.com").pkey, AppGlobal.LoginUserPkey);
        Activity chat = AppHost.follow(main, a -> a instanceof ChatDetailActivity, 8000);
        assertTrue("the returnUrl should open the chat, not " + chat, chat instanceof ChatDetailActivity);
        assertEquals("the chat is with the member the link names", "M2001", chat.getIntent().getStringExtra("memberKey"));
    }
}
