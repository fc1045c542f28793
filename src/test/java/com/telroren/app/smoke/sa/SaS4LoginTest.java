package com.telroren.app.smoke.sa;

import static com.telroren.app.smoke.sa.SaKit.*;

import android.app.Activity;
import android.widget.EditText;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.main.LandingActivity;
import com.telroren.app.content.activity.main.LoginActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.framework.connection.authorization.TokenHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaS4LoginTest {
    @After
    public void tearDown() {
        stopServer();
    }

    @Test
    public void loginWithChecks() throws Exception {
        startServer();
        Activity land = start(20000);
        land.findViewById(R.id.btnLogin).performClick();
        Activity login = open(nextStarted(land));
        check(login instanceof LoginActivity, "login screen");
        EditText email = login.findViewById(R.id.email), pw = login.findViewById(R.id.password);

        login.findViewById(R.id.btnLogin).performClick();
        check(str(R.string.base_string_required_field).equals(String.valueOf(email.getError())), "empty email error: " + email.getError());
        check(str(R.string.base_string_required_field).equals(String.valueOf(pw.getError())), "empty password error");

        email.setText("amy@example");
        pw.setText("abc");
        login.findViewById(R.id.btnLogin).performClick();
        check(str(R.string.base_string_invalid_email).equals(String.valueOf(email.getError())), "invalid email error");
        check(str(R.string.base_string_invalid_password).equals(String.valueOf(pw.getError())), "short password error");

        email.setText("amy@example.com");
        pw.setText("wrongpw");
        login.findViewById(R.id.btnLogin).performClick();
        check(login.findViewById(R.id.login_progress).getVisibility() == android.view.View.VISIBLE, "progress while logging in");
        waitFor(() -> popup() != null, 8000);
        log("wrong password popup " + popupTexts());
        check(popupTexts().toString().contains("incorrect"), "server's error text shown");
        clickPopupButton(str(R.string.general_confirm));
        check(login.findViewById(R.id.login_form).getVisibility() == android.view.View.VISIBLE, "form back");
        check(TokenHelper.Selected_TokenInfo == null, "no token after failure");

        pw.setText("secret1");
        login.findViewById(R.id.btnLogin).performClick();
        Activity main = follow(login, a -> a instanceof MainContentActivity, 15000);
        run(1500);
        check(main instanceof MainContentActivity, "main screen: " + name(main));
        check(login.isFinishing(), "login screen closed");
        check(server.account("amy@example.com").pkey.equals(AppGlobal.LoginUserPkey), "member pkey kept: " + AppGlobal.LoginUserPkey);
        check("amy@example.com".equals(AppGlobal.mMember().mEmail), "own profile kept: " + AppGlobal.mMember().mEmail);
        log("main texts " + AppHost.visibleTexts(main) + " popup " + popupTexts());
    }
}
