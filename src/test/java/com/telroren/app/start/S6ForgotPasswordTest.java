/*
 * Tests the forgot-password path from the login screen to a logged-in main screen. The e-mail
 * typed on the login screen is carried to ForgotPasswordActivity, which asks the StubServer for a
 * reset code. The test reads that code straight from the server's account and submits it with a
 * new password. It then checks the new login, the stored password and the result code the forgot
 * screen hands back to the login screen.
 */
package com.telroren.app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.main.ForgotPasswordActivity;
import com.telroren.app.content.activity.main.LandingActivity;
import com.telroren.app.content.activity.main.LoginActivity;
import com.telroren.app.content.global.AppGlobal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/** S6 Forgot password: the login screen's link, the reset code by e-mail, the new password and the login it makes. */
@RunWith(RobolectricTestRunner.class)
public class S6ForgotPasswordTest {

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    @Test
    public void resetCodeRequestAndResetLogIn() throws Exception {
        StubServer server = AppHost.startServer();
        Activity landing = AppHost.startFromLauncher(LandingActivity.class, 20000);
        landing.findViewById(R.id.btnLogin).performClick();
        Activity login = AppHost.openStarted(landing, LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText("cindy@example.com");
        login.findViewById(R.id.tvForgotPassword).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        // The started intent is checked by class name, and the intent is opened by hand on the
        // next line.
        assertTrue("the link should open the forgot-password screen",
                started != null && started.intent.getComponent().getClassName().equals(ForgotPasswordActivity.class.getName()));
        Activity forgot = AppHost.open(started.intent);
        assertEquals("the typed address is carried over", "cindy@example.com",
                ((EditText) forgot.findViewById(R.id.email)).getText().toString());

        forgot.findViewById(R.id.btnSendCode).performClick();
        assertTrue("the app should say the code went to the address: " + AppHost.popupTexts(),
                AppHost.waitFor(() -> AppHost.popupTexts().toString().contains("cindy@example.com"), 10000));
        // Reads the code the server generated, since no mailbox exists in the test.
        String code = server.account("cindy@example.com").resetCode;
        assertFalse("the server should have made a reset code", code.isEmpty());
        AppHost.clickPopup(AppHost.str(R.string.general_confirm));
        assertEquals("the reset step should show", View.VISIBLE, forgot.findViewById(R.id.reset_layout).getVisibility());

        ((EditText) forgot.findViewById(R.id.code)).setText(code);
        ((EditText) forgot.findViewById(R.id.newPassword)).setText("newpass1");
        ((EditText) forgot.findViewById(R.id.confirmPassword)).setText("newpass1");
        forgot.findViewById(R.id.btnResetPassword).performClick();
        // Waits for any popup and ignores the boolean; the confirm click and the checks after it
        // fail if none came.
        AppHost.waitFor(() -> !AppHost.popupTexts().isEmpty(), 10000);
        AppHost.clickPopup(AppHost.str(R.string.general_confirm));
        // The reset alone must lead to the main screen, with no second login by the test.
        Activity main = AppHost.follow(forgot, a -> a instanceof MainContentActivity, 15000);
        assertTrue("the reset should log Cindy in on the main screen, not " + main, main instanceof MainContentActivity);
        assertEquals("the server should have the new password", "newpass1", server.account("cindy@example.com").password);
        assertEquals(server.account("cindy@example.com").pkey, AppGlobal.LoginUserPkey);

        // The forgot screen must have set RESULT_OK before the login screen receives its result.
        assertEquals("the forgot screen reports success", Activity.RESULT_OK, shadowOf(forgot).getResultCode());
        // Hands the forgot screen's result to the login screen as the answer to the intent the
        // link started.
        AppHost.finishTo(forgot, login, started.intent);
        assertTrue("the login screen closes after a reset", login.isFinishing());
    }
}
