/*
 * Clicks each entry point of one landing activity and checks the intent it starts. Plain starts
 * are checked with started; the LINE and Facebook starts-for-result are checked through
 * Robolectric's shadow, and a cancelled result must bring the hidden landing form back. Back is
 * sent twice: the first press shows a toast and keeps the screen, the second finishes it and
 * starts home. Sign-up and log-in each finish the landing screen, so each is tried on a fresh
 * LandingActivity. At the end, no device on the stub server may be logged in.
 */
package com.telroren.app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.main.AboutUsActivity;
import com.telroren.app.content.activity.main.LandingActivity;
import com.telroren.app.content.activity.main.LoginActivity;
import com.telroren.app.content.activity.main.RegistrationActivity;
import com.telroren.app.content.activity.main.TermsActivity;
import com.telroren.app.content.activity.tutorial.TutorialActivity;
import com.telroren.app.content.helper.AccountHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/**
 * S2 Landing screen: each way in (sign up, log in, Facebook, LINE, terms, about us, tutorial)
 * starts its screen; Back twice leaves the app.
 */
@RunWith(RobolectricTestRunner.class)
public class S2LandingTest {

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    @Test
    public void eachWayInStartsItsScreenAndBackTwiceLeaves() throws Exception {
        StubServer server = AppHost.startServer();
        Activity landing = AppHost.startFromLauncher(LandingActivity.class, 20000);
        assertTrue("the start should reach the landing screen, not " + landing, landing instanceof LandingActivity);
        assertTrue("the landing screen shows the app's name",
                AppHost.visibleTexts(landing).contains(AppHost.str(R.string.app_name)));

        landing.findViewById(R.id.tvTerms).performClick();
        // Only the started intent is checked here. The terms screen is not opened, so the clicks
        // continue on the same landing activity.
        Intent terms = AppHost.started(landing, TermsActivity.class, 8000);
        assertNotNull("Terms should open the terms screen", terms);
        assertEquals("the terms screen is told it comes from the landing screen", "landing", terms.getStringExtra("comFrom"));
        landing.findViewById(R.id.tvAboutUs).performClick();
        assertNotNull("About us should open its screen", AppHost.started(landing, AboutUsActivity.class, 8000));
        landing.findViewById(R.id.tvTutorial).performClick();
        assertNotNull("Tutorial should open its screen", AppHost.started(landing, TutorialActivity.class, 8000));

        landing.findViewById(R.id.btnLineLogin).performClick();
        // Takes the next start-for-result from the shadow's queue along with its request code,
        // which for LINE must be AccountHelper.LINE_REQUEST_CODE.
        ShadowActivity.IntentForResult line = shadowOf(landing).getNextStartedActivityForResult();
        assertTrue("LINE should start its sign-in screen for a result",
                line != null && line.requestCode == AccountHelper.LINE_REQUEST_CODE);
        assertEquals("the landing buttons hide while LINE signs in", View.GONE, landing.findViewById(R.id.landing_form).getVisibility());
        // Feeding RESULT_CANCELED back through the shadow calls the landing screen's
        // onActivityResult with the request's code, as the system does when the user backs out.
        shadowOf(landing).receiveResult(line.intent, Activity.RESULT_CANCELED, null);
        assertEquals("a cancelled LINE sign-in brings the buttons back", View.VISIBLE, landing.findViewById(R.id.landing_form).getVisibility());

        landing.findViewById(R.id.btnFbLogin).performClick();
        ShadowActivity.IntentForResult facebook = shadowOf(landing).getNextStartedActivityForResult();
        assertNotNull("Facebook should start its login screen for a result", facebook);
        assertEquals("the landing buttons hide while Facebook logs in", View.GONE, landing.findViewById(R.id.landing_form).getVisibility());
        shadowOf(landing).receiveResult(facebook.intent, Activity.RESULT_CANCELED, null);
        assertEquals("a cancelled Facebook login brings the buttons back", View.VISIBLE, landing.findViewById(R.id.landing_form).getVisibility());

        // onKeyDown is called directly, and no time is advanced between the two presses.
        landing.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("the first Back shows the leave hint",
                AppHost.str(R.string.base_string_close_app_hint, AppHost.str(R.string.app_name)), AppHost.toast());
        assertFalse("the first Back keeps the landing screen", landing.isFinishing());
        landing.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The second Back must both finish the landing screen and start an intent in the HOME
        // category.
        Intent home = shadowOf(landing).getNextStartedActivity();
        assertTrue("the second Back leaves for the home screen: " + home,
                landing.isFinishing() && home != null && home.hasCategory(Intent.CATEGORY_HOME));

        // A new landing activity is needed because the first one finished on the second Back. The
        // same happens again after sign-up finishes this one.
        Activity again = AppHost.open(new Intent(landing, LandingActivity.class));
        again.findViewById(R.id.btnSignUpEmail).performClick();
        assertNotNull("Sign up with e-mail should open the sign-up screen", AppHost.started(again, RegistrationActivity.class, 8000));
        assertTrue("the landing screen closes for sign-up", again.isFinishing());
        Activity third = AppHost.open(new Intent(landing, LandingActivity.class));
        third.findViewById(R.id.btnLogin).performClick();
        assertNotNull("Log in should open the login screen", AppHost.started(third, LoginActivity.class, 8000));
        assertTrue("the landing screen closes for log-in", third.isFinishing());
        // Checked under the server's lock. Any logged-in device fails the test, while an empty
        // device map passes.
        synchronized (server) {
            for (StubServer.Device d : server.devices.values()) {
                assertFalse("nobody is logged in on the server from the landing screen", d.loggedIn);
            }
        }
    }
}
