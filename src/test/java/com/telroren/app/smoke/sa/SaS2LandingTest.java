package com.telroren.app.smoke.sa;

import static com.telroren.app.smoke.sa.SaKit.*;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.main.AboutUsActivity;
import com.telroren.app.content.activity.main.LandingActivity;
import com.telroren.app.content.activity.main.LoginActivity;
import com.telroren.app.content.activity.main.RegistrationActivity;
import com.telroren.app.content.activity.main.TermsActivity;
import com.telroren.app.content.activity.tutorial.TutorialActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SaS2LandingTest {
    @After
    public void tearDown() {
        stopServer();
    }

    private Activity landing() throws Exception {
        startServer();
        Activity a = AppHost.startFromLauncher(LandingActivity.class, 20000);
        check(a instanceof LandingActivity, "start reaches landing: " + name(a));
        log("landing texts " + AppHost.visibleTexts(a));
        return a;
    }

    @Test
    public void waysIn() throws Exception {
        Activity a = landing();
        a.findViewById(R.id.btnSignUpEmail).performClick();
        Intent i = nextStarted(a);
        check(i != null && i.getComponent().getClassName().equals(RegistrationActivity.class.getName()), "sign up opens RegistrationActivity");
        check(a.isFinishing(), "landing closes on sign up");
        Activity reg = AppHost.open(i);
        log("registration texts " + AppHost.visibleTexts(reg));
        // Back from sign-up → landing
        reg.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        i = nextStarted(reg);
        check(i != null && i.getComponent().getClassName().equals(LandingActivity.class.getName()), "back from sign up opens landing");

        a = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), LandingActivity.class));
        a.findViewById(R.id.btnLogin).performClick();
        i = nextStarted(a);
        check(i != null && i.getComponent().getClassName().equals(LoginActivity.class.getName()), "log in opens LoginActivity");
        Activity login = AppHost.open(i);
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        i = nextStarted(login);
        check(i != null && i.getComponent().getClassName().equals(LandingActivity.class.getName()), "back from login opens landing");

        a = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), LandingActivity.class));
        a.findViewById(R.id.tvTerms).performClick();
        i = nextStarted(a);
        check(i != null && i.getComponent().getClassName().equals(TermsActivity.class.getName()) && "landing".equals(i.getStringExtra("comFrom")), "terms opens TermsActivity from landing");
        Activity terms = AppHost.open(i);
        java.util.List<String> tt = AppHost.visibleTexts(terms);
        log("terms shows " + tt.size() + " texts, first " + tt.subList(0, Math.min(6, tt.size())));
        check(tt.size() > 10, "terms shows its sections");
        terms.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        i = nextStarted(terms);
        check(i != null && i.getComponent().getClassName().equals(LandingActivity.class.getName()), "Up on terms opens landing");

        a.findViewById(R.id.tvAboutUs).performClick();
        i = nextStarted(a);
        check(i != null && i.getComponent().getClassName().equals(AboutUsActivity.class.getName()), "about us opens AboutUsActivity");
        Activity about = AppHost.open(i);
        log("about texts " + AppHost.visibleTexts(about));
        about.findViewById(R.id.tvAboutTerms).performClick();
        i = nextStarted(about);
        check(i != null && i.getComponent().getClassName().equals(TermsActivity.class.getName()), "about → terms");
        about.findViewById(R.id.tvAboutContact).performClick();
        i = nextStarted(about);
        log("about contact intent " + i);

        a.findViewById(R.id.tvTutorial).performClick();
        i = nextStarted(a);
        check(i != null && i.getComponent().getClassName().equals(TutorialActivity.class.getName()), "tutorial opens TutorialActivity");
        Activity tut = AppHost.open(i);
        log("tutorial texts " + AppHost.visibleTexts(tut));
        int cards = tut.getResources().getStringArray(R.array.tutorial_sample_names).length;
        for (int k = 0; k < cards; k++) {
            Button b = (Button) tut.findViewById(k % 2 == 0 ? R.id.btnTutorialYes : R.id.btnTutorialNo);
            b.performClick();
            ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
            idle();
            log("tutorial after card " + k + ": toast=" + toast() + " texts=" + AppHost.visibleTexts(tut));
        }
        check(tut.findViewById(R.id.tutorial_done).getVisibility() == android.view.View.VISIBLE, "tutorial ends on its closing panel");
        tut.findViewById(R.id.btnTutorialFinish).performClick();
        check(tut.isFinishing(), "tutorial finish closes");

        // Back twice closes the app
        boolean handled = a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        log("first back toast " + toast());
        check(!a.isFinishing(), "first back keeps landing");
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        i = nextStarted(a);
        check(a.isFinishing() && i != null && i.hasCategory(Intent.CATEGORY_HOME), "second back goes home: " + i);
    }
}
