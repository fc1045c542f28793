/*
 * Tests the Facebook and LINE logins for a new member whose social account gives no e-mail. Each
 * test feeds the app a successful sign-in by hand: for Facebook it calls the callback the app
 * registered, read by reflection; for LINE it hands an activity result back to the landing screen.
 * Both then go through giveMissingEmail, which waits for the missing e-mail dialog, finds its text
 * field in the window views, confirms, and follows the app to the own profile. The assertions then
 * read the account the StubServer created under the given address.
 */
package com.telroren.app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.main.LandingActivity;
import com.telroren.app.content.activity.memberprofile.SelfProfileActivity;
import com.telroren.app.content.helper.AccountHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashSet;
import java.util.List;

import stubserver.StubServer;

/**
 * S5 Log in with Facebook (the SDK's callback) and LINE (the stand-in's sign-in result): a new
 * member without a shared e-mail is asked for it, the social login is sent again with it, and the
 * app goes on as after a sign-up.
 */
@RunWith(RobolectricTestRunner.class)
public class S5SocialLoginTest {

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    @Test
    public void newFacebookMemberGivesTheMissingEmailAndSignsUp() throws Exception {
        StubServer server = AppHost.startServer();
        Activity landing = AppHost.startFromLauncher(LandingActivity.class, 20000);
        // Clicking first lets the app set up its Facebook login, so the callback read below is the
        // one the app registered.
        landing.findViewById(R.id.btnFbLogin).performClick();
        // The Facebook SDK reports the login to the callback the app registered with it.
        @SuppressWarnings("unchecked")
        FacebookCallback<LoginResult> callback = (FacebookCallback<LoginResult>)
                AppHost.field(AccountHelper.SharedHelper(landing), "facebookCallBack");
        // Only the token string "fbnew1" and the user id "u1" are given; the remaining values are
        // null, and the server records the token string as the external login.
        AccessToken token = new AccessToken("fbnew1", "0000000000", "u1", null, null, null, null, null, null);
        // The granted and denied permission sets are empty.
        callback.onSuccess(new LoginResult(token, new HashSet<>(), new HashSet<>()));

        Activity profile = giveMissingEmail(landing, "fbnew@example.com");
        StubServer.Account account = server.account("fbnew@example.com");
        assertNotNull("the server should have made the Facebook member's account", account);
        // The server stores a social login as the provider name, a colon and the token string:
        // "facebook" plus "fbnew1".
        assertEquals("facebook:fbnew1", account.externalLogin);
        // Empty strings, not missing fields, are what the server stored for gender and birthday.
        assertEquals("the app sends no gender", "", account.gender);
        assertEquals("the app sends no birthday", "", account.birthday);
        assertTrue("the new member should land on the own profile in sign-up mode, not " + profile,
                profile instanceof SelfProfileActivity && profile.getIntent().getBooleanExtra("signup", false));
        // The profile screen is opened for the newly created account, whose pkey the server
        // assigned.
        assertEquals(account.pkey, profile.getIntent().getStringExtra("userKey"));
    }

    @Test
    public void lineSignInResultLogsInWithItsToken() throws Exception {
        StubServer server = AppHost.startServer();
        Activity landing = AppHost.startFromLauncher(LandingActivity.class, 20000);
        landing.findViewById(R.id.btnLineLogin).performClick();
        // Returns null if the click started nothing for a result, which the null check turns into
        // a failed assertion instead of an exception.
        ShadowActivity.IntentForResult started = shadowOf(landing).getNextStartedActivityForResult();
        assertTrue("LINE should start its sign-in screen with the app's request code",
                started != null && started.requestCode == AccountHelper.LINE_REQUEST_CODE);
        // The sign-in screen's success, as the system hands it back to the landing screen.
        Intent result = new Intent()
                .putExtra(LineLoginApi.EXTRA_RESPONSE_CODE, "SUCCESS")
                .putExtra(LineLoginApi.EXTRA_ACCESS_TOKEN, "line-token-1");
        // Delivers the result as if the started sign-in screen finished, routed by its request
        // code to the landing screen's result handling.
        shadowOf(landing).receiveResult(started.intent, Activity.RESULT_OK, result);

        Activity profile = giveMissingEmail(landing, "linenew@example.com");
        StubServer.Account account = server.account("linenew@example.com");
        assertNotNull("the server should have made the LINE member's account", account);
        // Here the recorded external login is "line" plus the access token placed in the result.
        assertEquals("line:line-token-1", account.externalLogin);
        assertTrue("the new member should land on the own profile in sign-up mode, not " + profile,
                profile instanceof SelfProfileActivity && profile.getIntent().getBooleanExtra("signup", false));
    }

    /** Waits for the "missing e-mail" dialog, types the address, confirms; returns the screen reached. */
    private static Activity giveMissingEmail(Activity landing, String email) {
        // Matches the dialog by its exact title, since the contains call below is on the
        // collection of popup texts, not on one joined string.
        String title = AppHost.str(R.string.LandingActivity_FacebookReg_MissingEmail_Title);
        assertTrue("the missing e-mail dialog should show: " + AppHost.popupTexts(),
                AppHost.waitFor(() -> AppHost.popupTexts().contains(title), 10000));
        EditText field = null;
        List<View> windows = AppHost.windowViews();
        // Scans the window views from the last one back, and stops at the first window that holds
        // a shown EditText.
        for (int i = windows.size() - 1; i >= 0 && field == null; i--) {
            field = findEdit(windows.get(i));
        }
        assertNotNull("the dialog asks for the address", field);
        field.setText(email);
        // The address must be typed before confirming, because the confirm button sends the social
        // login again with it.
        AppHost.clickPopup(AppHost.str(R.string.LandingActivity_FacebookReg_Confirm));
        // Returns the SelfProfileActivity reached within 15000 ms of the landing screen, or
        // whatever follow returns on timeout, which the caller's instanceof check rejects.
        return AppHost.follow(landing, a -> a instanceof SelfProfileActivity, 15000);
    }

    /**
     * Searches depth-first and returns the first EditText that is shown, or null if there is none.
     */
    private static EditText findEdit(View view) {
        // isShown is false if the view or any ancestor is hidden, so text fields in hidden parts
        // of a layout are skipped.
        if (view instanceof EditText && view.isShown()) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are searched in order and the first hit ends the search, so an earlier
            // child's field wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEdit(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
