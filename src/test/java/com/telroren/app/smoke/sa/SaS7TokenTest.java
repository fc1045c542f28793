package com.telroren.app.smoke.sa;

import static com.telroren.app.smoke.sa.SaKit.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.main.LandingActivity;
import com.telroren.app.content.activity.main.SplashActivity;
import com.telroren.app.content.activity.memberprofile.edit.ChangePasswordActivity;
import com.telroren.app.framework.connection.authorization.TokenHelper;
import com.telroren.app.framework.connection.authorization.TokenInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SaS7TokenTest {
    @After
    public void tearDown() {
        stopServer();
    }

    static String saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AccessTokenPrefs", Context.MODE_PRIVATE).getString("SavedAccessToken_Default", "");
    }

    /** Makes the selected (and saved) token one that expired an hour ago. */
    static void expire() throws Exception {
        JSONObject j = new JSONObject(TokenHelper.Selected_TokenInfo.toJSONString());
        j.put("CreateDate", String.valueOf(System.currentTimeMillis() - 2L * 86400 * 1000));
        j.put("expires_in", "86400");
        TokenHelper.Selected_TokenInfo = new TokenInfo(j);
        TokenHelper.SaveSelectedToken(RuntimeEnvironment.getApplication());
    }

    @Test
    public void savedAndRefreshedBeforeExpiry() throws Exception {
        startServer();
        server.tokenLifetimeSeconds = 3000; // less than an hour: every authorised call refreshes
        login("amy@example.com", "secret1");
        run(2000);
        String s = saved();
        log("saved token " + s);
        check(s.contains(TokenHelper.Selected_TokenInfo.mAccessToken), "selected token saved");
        String first = TokenHelper.Selected_TokenInfo.mAccessToken;
        String firstRefresh = TokenHelper.Selected_TokenInfo.mRefreshToken;
        // another authorised call
        com.telroren.app.content.helper.AccountHelper.SharedHelper(RuntimeEnvironment.getApplication()).doAfterLogin();
        run(3000);
        log("after: " + TokenHelper.Selected_TokenInfo.mAccessToken + " (was " + first + ")");
        check(!first.equals(TokenHelper.Selected_TokenInfo.mAccessToken) || !firstRefresh.equals(TokenHelper.Selected_TokenInfo.mRefreshToken), "token refreshed before expiry");
        check(saved().contains(TokenHelper.Selected_TokenInfo.mAccessToken), "refreshed token saved");
        synchronized (server) {
            check(!server.refreshTokens.containsKey(firstRefresh), "old refresh token used up");
        }
    }

    @Test
    public void expiredSavedTokenRefreshedAtStart() throws Exception {
        startServer();
        login("amy@example.com", "secret1");
        expire();
        String oldAccess = TokenHelper.Selected_TokenInfo.mAccessToken;
        freshProcess();
        synchronized (server) {
            server.devices.clear(); // only the saved token can log in
        }
        Activity a = start(20000);
        run(1000);
        log("expired start → " + name(a) + " token " + (TokenHelper.Selected_TokenInfo == null ? null : TokenHelper.Selected_TokenInfo.mAccessToken));
        check(a instanceof MainContentActivity, "expired saved token is refreshed and logs in");
        check(!oldAccess.equals(TokenHelper.Selected_TokenInfo.mAccessToken), "new token in use");
    }

    @Test
    public void forcedReLoginOnTokenError() throws Exception {
        startServer();
        Activity main = login("amy@example.com", "secret1");
        expire();
        synchronized (server) {
            server.refreshTokens.clear(); // the session was ended on the server
        }
        Activity cp = open(new Intent(RuntimeEnvironment.getApplication(), ChangePasswordActivity.class));
        ((EditText) cp.findViewById(R.id.oldPassword)).setText("secret1");
        ((EditText) cp.findViewById(R.id.newPassword)).setText("secret11");
        ((EditText) cp.findViewById(R.id.confirmPassword)).setText("secret11");
        cp.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
        waitFor(() -> org.robolectric.Shadows.shadowOf(cp).peekNextStartedActivity() != null, 10000);
        log("toast " + toast());
        check(str(R.string.Connection_Fail_Message_ReLogin).equals(toast()), "re-login toast");
        check(TokenHelper.Selected_TokenInfo == null, "token cleared");
        Activity sp = follow(cp, x -> x instanceof SplashActivity, 3000);
        check(sp instanceof SplashActivity, "back to splash");
        Activity land = follow(sp, x -> x instanceof LandingActivity, 15000);
        check(land instanceof LandingActivity, "forced re-login ends on landing: " + name(land));
        check("secret1".equals(server.account("amy@example.com").password), "password not changed");
        freshProcess();
        Activity again = start(15000);
        check(again instanceof LandingActivity, "a later start does not log the ended session back in: " + name(again));
    }
}
