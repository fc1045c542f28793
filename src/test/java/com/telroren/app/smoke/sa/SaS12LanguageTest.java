package com.telroren.app.smoke.sa;

import static com.telroren.app.smoke.sa.SaKit.*;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.telroren.app.content.activity.main.LandingActivity;
import com.telroren.app.framework.Localization.LocalizationHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SaS12LanguageTest {
    @After
    public void tearDown() {
        stopServer();
        setStatic(LocalizationHelper.class, "sAppDefaultLocal", null);
    }

    static String saved() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("PrefKey_SavedLocale", null);
    }

    @Test
    public void cultureFromServer() throws Exception {
        startServer();
        setStatic(LocalizationHelper.class, "sAppDefaultLocal", Locale.TAIWAN);
        Activity a = start(20000);
        check(a instanceof LandingActivity, "landing");
        Locale now = RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0);
        log("saved culture " + saved() + ", app locale " + now);
        check("zh-TW".equals(saved()), "server culture zh-TW saved");
        check("zh".equals(now.getLanguage()) && "TW".equals(now.getCountry()), "app resources use zh_TW");

        // log in: AfterLogin's culture applies too; log out clears it
        freshProcess();
        setStatic(LocalizationHelper.class, "sAppDefaultLocal", Locale.UK);
        login("amy@example.com", "secret1");
        log("after login saved culture " + saved());
        check("en-GB".equals(saved()), "culture from AfterLogin: " + saved());
        com.telroren.app.content.global.AppGlobal.Logout(RuntimeEnvironment.getApplication());
        run(300);
        check(saved() == null, "log out clears the saved culture");
    }
}
