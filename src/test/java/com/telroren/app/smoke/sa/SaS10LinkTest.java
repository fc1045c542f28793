package com.telroren.app.smoke.sa;

import static com.telroren.app.smoke.sa.SaKit.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.chat.ChatDetailActivity;
import com.telroren.app.content.activity.main.LandingActivity;
import com.telroren.app.content.activity.main.SplashActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.DeepLinkHelper;
import com.telroren.app.framework.connection.authorization.TokenHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaS10LinkTest {
    @After
    public void tearDown() {
        stopServer();
        DeepLinkHelper.sDeepLinkHelper = null;
    }

    static Activity openLink(String link) {
        DeepLinkHelper.sDeepLinkHelper = null;
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        i.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        return open(i);
    }

    @Test
    public void confirmEmail() throws Exception {
        startServer();
        synchronized (server) {
            server.account("amy@example.com").emailConfirmed = false;
            server.account("amy@example.com").confirmCode = "123456";
        }
        Activity sp = openLink("telroren://confirm?type=ConfirmEmail&userId=M1001&code=123456");
        waitFor(() -> popup() != null, 10000);
        log("confirm popup " + popupTexts());
        check(popupTexts().toString().contains("confirmed"), "confirmation message");
        clickPopupButton(str(R.string.general_confirm));
        Activity main = follow(sp, a -> a instanceof MainContentActivity, 15000);
        check(main instanceof MainContentActivity, "confirm link logs in: " + name(main));
        check(server.account("amy@example.com").emailConfirmed, "e-mail confirmed on server");
        check("M1001".equals(AppGlobal.LoginUserPkey), "logged in as Amy");
    }

    @Test
    public void badConfirmLink() throws Exception {
        startServer();
        Activity sp = openLink("telroren://confirm?type=ConfirmEmail&userId=M1001&code=999");
        waitFor(() -> popup() != null, 10000);
        log("bad link popup " + popupTexts());
        check(popupTexts().toString().contains("invalid"), "invalid link message");
        clickPopupButton(str(R.string.general_confirm));
        Intent i = nextStarted(sp);
        check(i != null && i.getComponent().getClassName().equals(LandingActivity.class.getName()), "bad link → landing");
    }

    @Test
    public void edmLoginWithReturnUrl() throws Exception {
        startServer();
        String t = server.issueMailToken("bella@example.com");
        Activity sp = openLink("telroren://edm?type=EDM&userKey=M1002&Token=" + t + "&returnUrl=Chat%3fid%3dM2001");
        Activity a = follow(sp, x -> x instanceof MainContentActivity || popup() != null, 15000);
        log("edm → " + name(a) + " popup " + popupTexts());
        if (popup() != null && !(a instanceof MainContentActivity)) clickPopupButton(str(R.string.general_confirm));
        Activity main = follow(a, x -> x instanceof MainContentActivity, 15000);
        check(main instanceof MainContentActivity, "e-mail link logs in: " + name(main));
        check("M1002".equals(AppGlobal.LoginUserPkey), "as Bella: " + AppGlobal.LoginUserPkey);
        Activity chat = follow(main, x -> x instanceof ChatDetailActivity, 8000);
        check(chat instanceof ChatDetailActivity && "M2001".equals(chat.getIntent().getStringExtra("memberKey")), "returnUrl opens the chat with David: " + name(chat));
    }

    @Test
    public void edmLoginToProfile() throws Exception {
        startServer();
        String t = server.issueMailToken("bella@example.com");
        Activity sp = openLink("telroren://edm?type=EDM&userKey=M1002&Token=" + t + "&returnUrl=Member%2fUserProfile%3fid%3dM2001");
        Activity p = follow(sp, x -> x instanceof com.telroren.app.content.activity.memberprofile.MemberProfileActivity, 20000);
        check(p instanceof com.telroren.app.content.activity.memberprofile.MemberProfileActivity && "M2001".equals(p.getIntent().getStringExtra("userKey")), "returnUrl opens David's profile: " + name(p));
        run(1500);
        log("profile texts " + AppHost.visibleTexts(p));
    }
}
