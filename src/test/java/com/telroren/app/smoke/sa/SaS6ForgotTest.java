package com.telroren.app.smoke.sa;

import static com.telroren.app.smoke.sa.SaKit.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.main.ForgotPasswordActivity;
import com.telroren.app.content.activity.main.LandingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaS6ForgotTest {
    @After
    public void tearDown() {
        stopServer();
    }

    @Test
    public void forgotAndReset() throws Exception {
        startServer();
        Activity land = start(20000);
        land.findViewById(R.id.btnLogin).performClick();
        Activity login = open(nextStarted(land));
        ((EditText) login.findViewById(R.id.email)).setText("nobody@example.com");
        login.findViewById(R.id.tvForgotPassword).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult ir = org.robolectric.Shadows.shadowOf(login).getNextStartedActivityForResult();
        check(ir != null && ir.intent.getComponent().getClassName().equals(ForgotPasswordActivity.class.getName()), "forgot password opens");
        Activity fp = open(ir.intent);
        EditText email = fp.findViewById(R.id.email);
        check("nobody@example.com".equals(email.getText().toString()), "typed address handed over");
        log("forgot texts " + AppHost.visibleTexts(fp));

        email.setText("bad");
        fp.findViewById(R.id.btnSendCode).performClick();
        check(str(R.string.base_string_invalid_email).equals(String.valueOf(email.getError())), "invalid e-mail check");

        email.setText("nobody@example.com");
        fp.findViewById(R.id.btnSendCode).performClick();
        waitFor(() -> popup() != null, 8000);
        log("unknown email popup " + popupTexts());
        check(popupTexts().toString().contains("not registered"), "server's error for an unknown address");
        clickPopupButton(str(R.string.general_confirm));

        email.setText("cindy@example.com");
        fp.findViewById(R.id.btnSendCode).performClick();
        waitFor(() -> popup() != null, 8000);
        log("code sent popup " + popupTexts());
        check(popupTexts().toString().contains("cindy@example.com"), "code sent message");
        clickPopupButton(str(R.string.general_confirm));
        check(fp.findViewById(R.id.reset_layout).getVisibility() == View.VISIBLE, "step 2 shown");
        log("step 2 texts " + AppHost.visibleTexts(fp));
        String code = server.account("cindy@example.com").resetCode;
        check(!code.isEmpty(), "server made a reset code");

        EditText codeV = fp.findViewById(R.id.code), np = fp.findViewById(R.id.newPassword), cp = fp.findViewById(R.id.confirmPassword);
        np.setText("newpass1");
        cp.setText("newpass2");
        fp.findViewById(R.id.btnResetPassword).performClick();
        check(codeV.getError() != null && cp.getError() != null, "checks: code required, mismatch");

        codeV.setText("000000".equals(code) ? "111111" : "000000");
        cp.setText("newpass1");
        fp.findViewById(R.id.btnResetPassword).performClick();
        waitFor(() -> popup() != null, 8000);
        log("wrong code popup " + popupTexts());
        check(popupTexts().toString().contains("invalid"), "wrong code refused");
        clickPopupButton(str(R.string.general_confirm));

        codeV.setText(code);
        fp.findViewById(R.id.btnResetPassword).performClick();
        waitFor(() -> popup() != null, 8000);
        log("reset popup " + popupTexts());
        clickPopupButton(str(R.string.general_confirm));
        Activity main = follow(fp, a -> a instanceof MainContentActivity, 15000);
        check(main instanceof MainContentActivity, "reset logs in: " + name(main));
        check("newpass1".equals(server.account("cindy@example.com").password), "password changed on server");
        org.robolectric.shadows.ShadowActivity sfp = org.robolectric.Shadows.shadowOf(fp);
        check(fp.isFinishing() && sfp.getResultCode() == Activity.RESULT_OK, "forgot screen returns OK");
        org.robolectric.Shadows.shadowOf(login).receiveResult(ir.intent, sfp.getResultCode(), sfp.getResultIntent());
        check(login.isFinishing(), "login screen closes");
    }
}
