/*
 * Runs the app under a forced device locale. It checks that the culture answered by the stub
 * server is stored under PrefKey_SavedLocale, and that the landing and login screens show strings
 * in that language. english builds a copy of the configuration set to en-US, so it can read a
 * string's English text whatever the current locale. isChinese accepts a text containing at least
 * one Han character.
 */
package com.telroren.app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.main.LandingActivity;
import com.telroren.app.content.activity.main.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Locale;

/**
 * S12: the app's language follows the culture the server answers for the device's locale
 * (GetCulture, LocalizationHelper), from the landing screen to the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class S12LanguageTest {

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void aTaiwanDeviceSeesTheAppInChinese() throws Exception {
        AppHost.startServer();
        Activity landing = AppHost.startFromLauncher(LandingActivity.class, 20000);
        assertEquals("culture saved from the server", "zh-TW", savedCulture());

        String login = AppHost.str(R.string.landing_login);
        // Comparing against the en-US text, as well as checking for Han script, catches a string
        // that falls back to English.
        assertNotEquals("the landing screen's login button is not English", english(R.string.landing_login), login);
        assertTrue("the login button reads in Chinese: " + login, isChinese(login));
        assertTrue("the landing screen shows it: " + AppHost.visibleTexts(landing), AppHost.visibleTexts(landing).contains(login));

        landing.findViewById(R.id.btnLogin).performClick();
        Activity loginScreen = AppHost.openStarted(landing, LoginActivity.class);
        List<String> texts = AppHost.visibleTexts(loginScreen);
        assertTrue("the login screen's button reads in Chinese: " + texts, texts.contains(AppHost.str(R.string.login_button))
                && isChinese(AppHost.str(R.string.login_button)));
        assertTrue("forgot password reads in Chinese: " + texts, texts.contains(AppHost.str(R.string.login_forgot_password))
                && isChinese(AppHost.str(R.string.login_forgot_password)));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void anEnglishDeviceSeesTheAppInEnglish() throws Exception {
        AppHost.startServer();
        Activity landing = AppHost.startFromLauncher(LandingActivity.class, 20000);
        // The en-US qualifier should lead to en-US being saved, the same round trip as the Taiwan
        // case.
        assertEquals("culture saved from the server", "en-US", savedCulture());
        assertTrue("the landing screen reads in English: " + AppHost.visibleTexts(landing),
                AppHost.visibleTexts(landing).contains(english(R.string.landing_login)));

        landing.findViewById(R.id.btnLogin).performClick();
        Activity loginScreen = AppHost.openStarted(landing, LoginActivity.class);
        assertTrue("the login screen reads in English: " + AppHost.visibleTexts(loginScreen),
                AppHost.visibleTexts(loginScreen).contains(english(R.string.login_button)));
    }

    private static String savedCulture() {
        // Reads the app's default shared preferences and gives null when nothing has been saved
        // under the key.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("PrefKey_SavedLocale", null);
    }

    private static String english(int id) {
        // Copying the current configuration keeps the other device settings and changes only the
        // locale. The configuration context leaves the app's own resources on the current locale.
        Configuration config = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        config.setLocale(Locale.US);
        return RuntimeEnvironment.getApplication().createConfigurationContext(config).getString(id);
    }

    private static boolean isChinese(String text) {
        // True when any code point is in the Han script, so a text mixing Latin letters with one
        // Chinese character passes. An empty string gives false.
        return text.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
    }
}
