/*
 * Fills in the sign-up form reached from the landing screen and checks what reaches the stub
 * server. The address is not typed into the form directly: a tap on the e-mail field starts
 * ChangeEmailActivity, which the test opens from the started intent, fills in and saves, and
 * finishTo brings its result back to the form. The first test submits a complete form and checks
 * the new account's fields, the profile opened in sign-up mode and the kept token. The second test
 * submits empty, then invalid, then taken values, and reads the field errors and the server's
 * refusal popup.
 */
package com.telroren.app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.main.LandingActivity;
import com.telroren.app.content.activity.main.RegistrationActivity;
import com.telroren.app.content.activity.memberprofile.SelfProfileActivity;
import com.telroren.app.content.activity.memberprofile.edit.ChangeEmailActivity;
import com.telroren.app.framework.connection.authorization.TokenHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import stubserver.StubServer;

/**
 * S3 Sign up with e-mail: the landing screen's sign-up form (RegistrationActivity, the address
 * typed on ChangeEmailActivity), its field checks, the automatic login and the own profile in
 * sign-up mode.
 */
@RunWith(RobolectricTestRunner.class)
public class S3SignupTest {

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    /** From the landing screen's sign-up button to the form. */
    private static Activity openSignup() {
        Activity landing = AppHost.startFromLauncher(LandingActivity.class, 20000);
        landing.findViewById(R.id.btnSignUpEmail).performClick();
        // Returns the sign-up form that the click started, opened as an activity.
        return AppHost.openStarted(landing, RegistrationActivity.class);
    }

    @Test
    public void signUpCreatesTheAccountAndOpensTheOwnProfileInSignUpMode() throws Exception {
        StubServer server = AppHost.startServer();
        Activity form = openSignup();
        EditText email = form.findViewById(R.id.email);
        email.performClick();
        // Only the started intent is captured here. It is opened by hand next, so the address
        // screen's result can be carried back to the form.
        Intent typed = AppHost.started(form, ChangeEmailActivity.class, 8000);
        assertNotNull("a tap on the e-mail field should open the address screen", typed);
        Activity address = AppHost.open(typed);
        ((EditText) address.findViewById(R.id.txtEmail)).setText("newbie@example.com");
        ((EditText) address.findViewById(R.id.txtConfirmEmail)).setText("newbie@example.com");
        // Save is pressed through the options menu, using a fake menu item that carries
        // action_save.
        address.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // Returns the address screen's finish to the form for the intent it started. After that,
        // the form's e-mail field must show the typed address.
        AppHost.finishTo(address, form, typed);
        assertEquals("the typed address should fill the form", "newbie@example.com", email.getText().toString());

        ((EditText) form.findViewById(R.id.name)).setText("Newbie");
        ((EditText) form.findViewById(R.id.password)).setText("abcde");
        ((RadioButton) form.findViewById(R.id.radioMale)).setChecked(true);
        ((EditText) form.findViewById(R.id.birthday)).setText("1990-03-05");
        form.findViewById(R.id.sign_up_button).performClick();
        Activity profile = AppHost.follow(form, a -> a instanceof SelfProfileActivity, 15000);
        assertTrue("sign-up should end on the own profile, not " + profile, profile instanceof SelfProfileActivity);
        assertTrue("the own profile should open in sign-up mode", profile.getIntent().getBooleanExtra("signup", false));

        StubServer.Account account = server.account("newbie@example.com");
        assertNotNull("the server should have the new account", account);
        assertEquals("Newbie", account.name);
        assertEquals("male", account.gender);
        assertEquals("1990-03-05", account.birthday);
        // "abcde" has five characters, while the second test shows that four ("abcd") is refused.
        assertEquals("a five-character password is accepted", "abcde", account.password);
        assertEquals("the profile shown is the new member's", account.pkey, profile.getIntent().getStringExtra("userKey"));
        assertNotNull("the automatic login keeps a token", TokenHelper.Selected_TokenInfo);
    }

    @Test
    public void fieldChecksAndTheServersErrorText() throws Exception {
        StubServer server = AppHost.startServer();
        Activity form = openSignup();
        EditText name = form.findViewById(R.id.name);
        EditText email = form.findViewById(R.id.email);
        EditText password = form.findViewById(R.id.password);
        RadioButton female = form.findViewById(R.id.radioFemale);

        // An empty submit puts a required-field error on name, e-mail and password. The unchecked
        // gender puts its error on radioFemale.
        form.findViewById(R.id.sign_up_button).performClick();
        assertEquals(AppHost.str(R.string.base_string_required_nickname), String.valueOf(name.getError()));
        assertEquals(AppHost.str(R.string.base_string_required_field), String.valueOf(email.getError()));
        assertEquals(AppHost.str(R.string.base_string_required_field), String.valueOf(password.getError()));
        assertNotNull("no gender chosen should mark the gender", female.getError());

        name.setText("Newbie");
        email.setText("newbie@example");
        // "newbie@example" must be refused as an e-mail address, and "abcd" is one character short
        // of the five named in the password message.
        password.setText("abcd");
        ((RadioButton) form.findViewById(R.id.radioFemale)).setChecked(true);
        form.findViewById(R.id.sign_up_button).performClick();
        assertEquals(AppHost.str(R.string.base_string_invalid_email), String.valueOf(email.getError()));
        assertEquals("a four-character password is refused", AppHost.str(R.string.base_string_invalid_password),
                String.valueOf(password.getError()));
        assertTrue("the password message should say the rule, 5 characters: " + password.getError(),
                String.valueOf(password.getError()).contains("5 characters"));
        // server.account gives null for an address it does not know, so null means no sign-up with
        // this address reached the server.
        assertNull("nothing should reach the server", server.account("newbie@example"));

        // Now the address is valid but already belongs to Amy, so only the server can refuse it.
        email.setText("amy@example.com");
        password.setText("abcde");
        form.findViewById(R.id.sign_up_button).performClick();
        assertTrue("an address already taken shows the server's text: " + AppHost.popupTexts(),
                AppHost.waitFor(() -> AppHost.popupTexts().toString().contains("already registered"), 10000));
        AppHost.clickPopup(AppHost.str(R.string.general_confirm));
        // After the popup is confirmed, the form must be visible again so the member can correct
        // it.
        assertEquals("the form comes back after the refusal", View.VISIBLE, form.findViewById(R.id.signup_form).getVisibility());
        // Amy's stored password stays "secret1", so the refused sign-up with "abcde" left her
        // account unchanged.
        assertEquals("Amy's account is left as it was", "secret1", server.account("amy@example.com").password);
    }
}
