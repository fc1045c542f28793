package com.telroren.app.smoke.sa;

import static com.telroren.app.smoke.sa.SaKit.*;

import android.app.Activity;
import android.content.Intent;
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

@RunWith(RobolectricTestRunner.class)
public class SaS3SignupTest {
    @After
    public void tearDown() {
        stopServer();
    }

    @Test
    public void signUp() throws Exception {
        startServer();
        Activity land = follow(launch(null), x -> x instanceof LandingActivity, 20000);
        land.findViewById(R.id.btnSignUpEmail).performClick();
        Activity reg = open(nextStarted(land));
        check(reg instanceof RegistrationActivity, "registration opened");

        // checks on an empty form
        reg.findViewById(R.id.sign_up_button).performClick();
        idle();
        EditText name = reg.findViewById(R.id.name), email = reg.findViewById(R.id.email), pw = reg.findViewById(R.id.password);
        RadioButton female = reg.findViewById(R.id.radioFemale);
        log("errors: name=" + name.getError() + " email=" + email.getError() + " pw=" + pw.getError() + " gender=" + female.getError());
        check(str(R.string.base_string_required_nickname).equals(String.valueOf(name.getError())), "empty nickname error");
        check(str(R.string.base_string_required_field).equals(String.valueOf(email.getError())), "empty email error");
        check(str(R.string.base_string_required_field).equals(String.valueOf(pw.getError())), "empty password error");
        check(female.getError() != null, "no gender error icon");

        // e-mail through ChangeEmailActivity
        email.performClick();
        Intent ei = nextStarted(reg);
        check(ei != null && ei.getComponent().getClassName().equals(ChangeEmailActivity.class.getName()), "email field opens ChangeEmailActivity");
        Activity ce = open(ei);
        ((EditText) ce.findViewById(R.id.txtEmail)).setText("newbie@example.com");
        ((EditText) ce.findViewById(R.id.txtConfirmEmail)).setText("newbie@example.com");
        ce.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        org.robolectric.shadows.ShadowActivity sce = org.robolectric.Shadows.shadowOf(ce);
        check(ce.isFinishing() && sce.getResultCode() == Activity.RESULT_OK, "change email returns");
        resume(reg);
        org.robolectric.Shadows.shadowOf(reg).receiveResult(ei, sce.getResultCode(), sce.getResultIntent());
        idle();
        check("newbie@example.com".equals(email.getText().toString()), "email filled: " + email.getText());

        name.setText("Newbie");
        pw.setText("abc");
        ((RadioButton) reg.findViewById(R.id.radioMale)).setChecked(true);
        ((EditText) reg.findViewById(R.id.birthday)).setText("1990-03-05");
        reg.findViewById(R.id.sign_up_button).performClick();
        idle();
        check(str(R.string.base_string_invalid_password).equals(String.valueOf(pw.getError())), "short password error");
        check(server.account("newbie@example.com") == null, "nothing sent");

        // server's error text: e-mail already registered
        email.setText("amy@example.com");
        pw.setText("secret9");
        reg.findViewById(R.id.sign_up_button).performClick();
        waitFor(() -> popup() != null, 8000);
        log("duplicate popup " + popupTexts());
        check(popupTexts().toString().contains("already registered"), "server error text shown");
        clickPopupButton(str(R.string.general_confirm));
        check(reg.findViewById(R.id.signup_form).getVisibility() == android.view.View.VISIBLE, "form back after failure");

        email.setText("newbie@example.com");
        reg.findViewById(R.id.sign_up_button).performClick();
        Activity next = follow(reg, a -> a instanceof SelfProfileActivity, 15000);
        run(2000);
        check(next instanceof SelfProfileActivity, "sign up ends on own profile: " + name(next));
        check(next.getIntent().getBooleanExtra("signup", false), "profile in sign-up mode");
        StubServer.Account a = server.account("newbie@example.com");
        check(a != null && "male".equals(a.gender) && "1990-03-05".equals(a.birthday) && "Newbie".equals(a.name), "account created on server");
        check(TokenHelper.Selected_TokenInfo != null, "token kept after automatic login");
        log("profile texts " + AppHost.visibleTexts(next));
        log("popup " + popupTexts());
    }
}
