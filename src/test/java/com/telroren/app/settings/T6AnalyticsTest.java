/*
 * Starts the app from the launcher and signs a new member up by e-mail, then reads the log lines
 * that Robolectric's ShadowLog captured to check which analytics events were written. logged
 * collects the messages under one tag, so the test can look for an exact event line, count it, or
 * read the first conversion line. The open event must appear before any sign-up, and the sign-up
 * event exactly once after it.
 */
package com.telroren.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RadioButton;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.main.LandingActivity;
import com.telroren.app.content.activity.main.RegistrationActivity;
import com.telroren.app.content.activity.memberprofile.SelfProfileActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Job T6, analytics (AppPixel): the app's start and an e-mail sign-up log their events to the
 * Firebase Analytics and AdWords stand-ins, which write them to the device log.
 */
@RunWith(RobolectricTestRunner.class)
public class T6AnalyticsTest {

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    /** The device log lines of one analytics stand-in. */
    private static List<String> logged(String tag) {
        List<String> lines = new ArrayList<>();
        // Only each item's message is kept, so checks compare the exact logged text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void startAndSignUpLogTheirEvents() throws Exception {
        AppHost.startServer();
        // The landing screen must come up within 20000 of the launch.
        Activity landing = AppHost.startFromLauncher(LandingActivity.class, 20000);
        assertTrue("the app's start logged no open event: " + logged("FirebaseAnalytics"),
                logged("FirebaseAnalytics").contains("event first_open_2"));
        // Checked before the sign-up, so the event cannot come from the app's start.
        assertFalse("a sign-up was logged before anyone signed up", logged("FirebaseAnalytics").contains("event sign_up"));

        landing.findViewById(R.id.btnSignUpEmail).performClick();
        Activity form = AppHost.openStarted(landing, RegistrationActivity.class);
        ((EditText) form.findViewById(R.id.name)).setText("Newbie");
        ((EditText) form.findViewById(R.id.email)).setText("newbie@example.com");
        ((EditText) form.findViewById(R.id.password)).setText("secret9");
        ((RadioButton) form.findViewById(R.id.radioMale)).setChecked(true);
        ((EditText) form.findViewById(R.id.birthday)).setText("1990-03-05");
        // All five fields are filled before the tap, with the birthday typed as year-month-day.
        form.findViewById(R.id.sign_up_button).performClick();
        // follow passes through any screens between the form and SelfProfileActivity, for up to
        // 15000.
        Activity profile = AppHost.follow(form, a -> a instanceof SelfProfileActivity, 15000);

        assertTrue("the sign-up did not end on the own profile: " + profile, profile instanceof SelfProfileActivity);
        // The new e-mail must now have an account on the server.
        assertNotNull("the account did not reach the server", AppHost.server.account("newbie@example.com"));
        List<String> events = logged("FirebaseAnalytics");
        // Counting exact matches catches a sign-up logged twice as well as one not logged at all.
        assertEquals("the sign-up event was not logged once: " + events, 1,
                events.stream().filter("event sign_up"::equals).count());
        assertEquals("the sign-up conversion was not reported: " + logged("AdWordsConversion"),
                1, logged("AdWordsConversion").size());
        // Only the start of the first conversion line is checked.
        assertTrue(logged("AdWordsConversion").get(0).startsWith("conversion id=YOUR_CONVERSION_ID"));
    }
}
