package com.telroren.app.smoke.sc;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.memberprofile.SelfProfileActivity;
import com.telroren.app.content.global.AppGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class P3EmailPasswordTest extends ScBase {

    @Test
    public void emailAndPassword() throws Exception {
        startServer();
        StubServer.Account amy = server.account("amy@example.com");
        log("amy confirmed " + amy.emailConfirmed);
        Activity main = login("amy@example.com", "secret1");
        ListView drawer = main.findViewById(R.id.lvDrawer);
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        Activity self = AppHost.follow(main, a -> a instanceof SelfProfileActivity, 5000);
        waitFor(() -> self.findViewById(R.id.profileContentView).getVisibility() == View.VISIBLE, 8000);
        run(500);
        log("email row " + P2SelfProfileTest.rowValue(self, str(R.string.self_profile_email)));

        // change e-mail
        P2SelfProfileTest.row(self, str(R.string.self_profile_email)).performClick();
        P2SelfProfileTest.child(self, "ChangeEmailActivity", c -> {
            run(300);
            log("change email texts " + AppHost.visibleTexts(c));
            check(c.findViewById(R.id.tvResendEmail).getVisibility() != View.VISIBLE, "no resend link for a confirmed address");
            try { AppHost.writePng(c, new java.io.File("target-sc/p3-change-email.png")); } catch (java.io.IOException e) { throw new RuntimeException(e); }

            // mismatch
            ((EditText) c.findViewById(R.id.txtEmail)).setText("amy2@example.com");
            ((EditText) c.findViewById(R.id.txtConfirmEmail)).setText("amy3@example.com");
            c.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
            idle();
            CharSequence err = ((EditText) c.findViewById(R.id.txtConfirmEmail)).getError();
            check(err != null && err.toString().equals(str(R.string.change_email_error_mismatch)), "mismatch error: " + err);

            ((EditText) c.findViewById(R.id.txtConfirmEmail)).setText("amy2@example.com");
            c.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
            waitFor(() -> popup() != null, 5000);
            log("change popup " + popupTexts());
            check("amy2@example.com".equals(amy.email), "e-mail changed on server: " + amy.email);
            clickPopupButton(str(R.string.general_confirm));
            check(c.isFinishing(), "change e-mail screen closes");
        });
        run(1500);
        String row = P2SelfProfileTest.rowValue(self, str(R.string.self_profile_email));
        log("email row after " + row + " member " + AppGlobal.mMember().mEmail);
        check(row.contains("amy2@example.com"), "new address shown");

        check(!amy.emailConfirmed, "new address unconfirmed on server");
        P2SelfProfileTest.row(self, str(R.string.self_profile_email)).performClick();
        P2SelfProfileTest.child(self, "ChangeEmailActivity", c -> {
            run(300);
            View resend = c.findViewById(R.id.tvResendEmail);
            check(resend.getVisibility() == View.VISIBLE, "resend link shown for an unconfirmed address");
            String codeBefore = amy.confirmCode;
            resend.performClick();
            waitFor(() -> popup() != null, 5000);
            log("resend popup " + popupTexts() + " code " + codeBefore + " -> " + amy.confirmCode);
            check(popup() != null, "resend answered");
            clickPopupButton(str(R.string.general_confirm));

            c.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        });

        // still signed in after the token change: a profile edit goes through
        P2SelfProfileTest.row(self, str(R.string.self_profile_intro)).performClick();
        P2SelfProfileTest.child(self, "ProfileTextEditActivity", c -> {
            ((EditText) c.findViewById(R.id.txtEdit)).setText("After e-mail change.");
            c.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        });
        waitFor(() -> "After e-mail change.".equals(amy.profile), 5000);
        check("After e-mail change.".equals(amy.profile), "edit after e-mail change");

        // change password
        P2SelfProfileTest.row(self, str(R.string.self_profile_password)).performClick();
        P2SelfProfileTest.child(self, "ChangePasswordActivity", c -> {
            run(300);
            ((EditText) c.findViewById(R.id.oldPassword)).setText("wrong1");
            ((EditText) c.findViewById(R.id.newPassword)).setText("newpass1");
            ((EditText) c.findViewById(R.id.confirmPassword)).setText("newpass1");
            c.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
            waitFor(() -> popup() != null, 5000);
            log("wrong old password popup " + popupTexts());
            check("secret1".equals(amy.password), "password kept on a wrong old one");
            clickPopupButton(str(R.string.general_confirm));

            ((EditText) c.findViewById(R.id.oldPassword)).setText("secret1");
            ((EditText) c.findViewById(R.id.confirmPassword)).setText("newpass2");
            c.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
            idle();
            CharSequence err = ((EditText) c.findViewById(R.id.confirmPassword)).getError();
            check(err != null && err.toString().equals(str(R.string.change_password_error_mismatch)), "password mismatch error");

            ((EditText) c.findViewById(R.id.confirmPassword)).setText("newpass1");
            c.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
            waitFor(() -> popup() != null && "newpass1".equals(amy.password), 5000);
            log("password popup " + popupTexts());
            check("newpass1".equals(amy.password), "password changed on server");
            clickPopupButton(str(R.string.general_confirm));
        });
        server.stop();
    }
}
