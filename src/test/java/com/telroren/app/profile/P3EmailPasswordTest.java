/*
 * Covers the account screens opened from the own profile: changing the e-mail address, changing
 * the password, and the resend link for an unconfirmed address. openRow opens a screen from a
 * profile row, and typePasswords fills the three password fields and taps confirm. Results are
 * read from the StubServer account and from popup texts. The resend test stops the server, starts
 * a new one on the same port with the old tokens, and taps the same link again.
 */
package com.telroren.app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.memberprofile.SelfProfileActivity;
import com.telroren.app.content.activity.memberprofile.edit.ChangeEmailActivity;
import com.telroren.app.content.activity.memberprofile.edit.ChangePasswordActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** P3: change the e-mail address (ChangeEmailActivity) and the password (ChangePasswordActivity) from the own profile. */
@RunWith(RobolectricTestRunner.class)
public class P3EmailPasswordTest {

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    /**
     * Reuses P2OwnProfileTest.row, so the label must match the row's text exactly; the opened
     * screen is returned for the caller to fill in.
     */
    private static Activity openRow(SelfProfileActivity self, int label, Class<? extends Activity> screen) {
        P2OwnProfileTest.row(self, AppHost.str(label)).performClick();
        Intent started = AppHost.started(self, screen, 5000);
        assertNotNull("the row " + AppHost.str(label) + " did not open " + screen.getSimpleName(), started);
        return AppHost.open(started);
    }

    private static void typePasswords(Activity screen, String old, String fresh, String confirm) {
        ((EditText) screen.findViewById(R.id.oldPassword)).setText(old);
        ((EditText) screen.findViewById(R.id.newPassword)).setText(fresh);
        ((EditText) screen.findViewById(R.id.confirmPassword)).setText(confirm);
        // Confirm is tapped right after the fields are set, so any check the screen makes on them
        // runs at once.
        shadowOf(screen).clickMenuItem(R.id.action_confirm);
    }

    @Test
    public void changeEmailAndPassword() throws Exception {
        StubServer server = AppHost.startServer();
        StubServer.Account amy = server.account("amy@example.com");
        SelfProfileActivity self = P2OwnProfileTest.openOwnProfile(AppHost.login("amy@example.com", "secret1"));

        Activity email = openRow(self, R.string.self_profile_email, ChangeEmailActivity.class);
        ((EditText) email.findViewById(R.id.txtEmail)).setText("amy2@example.com");
        ((EditText) email.findViewById(R.id.txtConfirmEmail)).setText("amy2@example.com");
        shadowOf(email).clickMenuItem(R.id.action_save);
        // Waits for both the stored address and the popup, because the popup may arrive after the
        // server's change.
        AppHost.waitFor(() -> "amy2@example.com".equals(amy.email) && !AppHost.popupTexts().isEmpty(), 5000);
        assertEquals("the new e-mail did not reach the account", "amy2@example.com", amy.email);
        // A changed address is stored unconfirmed, and the popup must name the new address.
        assertFalse("the new e-mail is taken as confirmed", amy.emailConfirmed);
        assertTrue("the member is not told to confirm the new address: " + AppHost.popupTexts(),
                String.join(" ", AppHost.popupTexts()).contains("amy2@example.com"));
        AppHost.clickPopup(AppHost.str(R.string.general_confirm));
        // Dismissing the popup finishes the e-mail screen.
        assertTrue("the e-mail screen stays open after the change", email.isFinishing());

        Activity password = openRow(self, R.string.self_profile_password, ChangePasswordActivity.class);
        typePasswords(password, "secret1", "newpass1", "newpass1");
        AppHost.waitFor(() -> "newpass1".equals(amy.password) && !AppHost.popupTexts().isEmpty(), 5000);
        assertEquals("the new password did not reach the account", "newpass1", amy.password);
        assertTrue("the member is not told the password changed: " + AppHost.popupTexts(),
                AppHost.popupTexts().contains("Your password has been changed."));
    }

    @Test
    public void passwordKeptOnMismatchOrWrongOldOne() throws Exception {
        StubServer server = AppHost.startServer();
        StubServer.Account amy = server.account("amy@example.com");
        SelfProfileActivity self = P2OwnProfileTest.openOwnProfile(AppHost.login("amy@example.com", "secret1"));
        Activity password = openRow(self, R.string.self_profile_password, ChangePasswordActivity.class);

        // A mismatched confirmation is caught on the screen itself: the error is read from the
        // confirm field at once, with no wait for the server.
        typePasswords(password, "secret1", "newpass1", "newpass2");
        CharSequence error = ((EditText) password.findViewById(R.id.confirmPassword)).getError();
        assertEquals("a confirmation that differs is not pointed out",
                AppHost.str(R.string.change_password_error_mismatch), String.valueOf(error));

        // Now the fields agree but the old password is wrong, so the check falls to the server,
        // whose refusal text appears in a popup.
        typePasswords(password, "wrong1", "newpass1", "newpass1");
        AppHost.waitFor(() -> !AppHost.popupTexts().isEmpty(), 5000);
        assertTrue("the server's refusal is not shown: " + AppHost.popupTexts(),
                AppHost.popupTexts().contains("The current password is incorrect."));
        // The account keeps the original password after both attempts.
        assertEquals("the password changed with a wrong old one", "secret1", amy.password);
    }

    /** Without the mend, once a resend of the confirmation e-mail has failed, tapping the resend link again does nothing. */
    @Test
    public void resendConfirmationWorksAgainAfterAFailedResend() throws Exception {
        StubServer server = AppHost.startServer();
        // The address is set unconfirmed so the resend link is shown.
        server.account("amy@example.com").emailConfirmed = false;
        SelfProfileActivity self = P2OwnProfileTest.openOwnProfile(AppHost.login("amy@example.com", "secret1"));
        Activity email = openRow(self, R.string.self_profile_email, ChangeEmailActivity.class);
        View resend = email.findViewById(R.id.tvResendEmail);
        assertEquals("an unconfirmed e-mail should offer the resend link", View.VISIBLE, resend.getVisibility());

        // The port is saved so the new stub can listen where the app already points.
        int port = server.port();
        server.stop();
        resend.performClick();
        assertTrue("the failed resend should be shown: " + AppHost.popupTexts(),
                AppHost.waitFor(() -> AppHost.popupTexts().toString().matches("(?s).*\\(Error: \\d+:14:\\d+:7:.*"), 20000));
        AppHost.clickPopup(AppHost.str(R.string.general_confirm));

        StubServer back = StubServer.start(port);
        back.dailyPromote = false;
        // The new stub starts with no sessions, and copying the old tokens keeps the logged-in
        // member accepted without a new login.
        back.accessTokens.putAll(server.accessTokens);
        StubServer.Account amy = back.account("amy@example.com");
        // The account on the new stub is made unconfirmed again, as it was on the old one.
        amy.emailConfirmed = false;
        AppHost.server = back;
        // The code from before the tap is kept so the test can check that the resend issues a new
        // one.
        String code = amy.confirmCode;
        resend.performClick();
        assertTrue("a second tap with the server back should resend: " + AppHost.popupTexts(),
                AppHost.waitFor(() -> AppHost.popupTexts().toString().contains("We have sent a confirmation e-mail"), 10000));
        assertNotEquals("the server should issue a new confirmation code", code, amy.confirmCode);
    }
}
