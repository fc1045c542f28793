/*
 * Tests how the app keeps its login token. The first test logs in with a token that expires within
 * the app's margin, brings the app back to the foreground and waits for a refresh. It then checks
 * the server's refresh-token map and SharedPreferences, and starts a fresh process that can log in
 * only with the saved token. The second test plants an expired token the server no longer knows
 * and expects an authorised call to end on the landing screen. The last test checks that a token
 * with no readable expiry counts as expired.
 */
package com.telroren.app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.MyApplication;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.main.LandingActivity;
import com.telroren.app.content.activity.memberprofile.edit.ChangePasswordActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.framework.connection.authorization.TokenHelper;
import com.telroren.app.framework.connection.authorization.TokenInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import stubserver.StubServer;

/**
 * S7 Token keeping: the login token is saved, refreshed with its refresh_token before it expires,
 * used by the next start; a token the server refuses sends the member back to log in.
 */
@RunWith(RobolectricTestRunner.class)
public class S7TokenTest {

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    /**
     * Returns the saved token string, or an empty string when nothing is saved, so any contains
     * check on a missing token fails.
     */
    private static String savedToken() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AccessTokenPrefs", Context.MODE_PRIVATE)
                .getString("SavedAccessToken_Default", "");
    }

    @Test
    public void tokenNearExpiryIsRefreshedBeforeACallAndKeptForTheNextStart() throws Exception {
        StubServer server = AppHost.startServer();
        server.tokenLifetimeSeconds = 3000; // less than the app's one-hour margin
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");
        String access = TokenHelper.Selected_TokenInfo.mAccessToken;
        String refresh = TokenHelper.Selected_TokenInfo.mRefreshToken;
        // The saved value is a string that contains the access token, not the token alone.
        assertTrue("the login token should be saved", savedToken().contains(access));
        // A refreshed token lives a day, so once the app holds one no further call refreshes it.
        server.tokenLifetimeSeconds = 86400;

        // The app goes to the background and comes back: its ReOpen call needs the token.
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Saving state and then resuming is how these tests put the app through a trip to the
        // background and back.
        app.onActivitySaveInstanceState(main, new Bundle());
        AppHost.resume(main);
        // Done only when the refresh token has changed and the new token is not within 3600 s of
        // expiry; with the 86400 s lifetime it has 82800 s left.
        assertTrue("the token near expiry should be refreshed before the call",
                AppHost.waitFor(() -> !refresh.equals(TokenHelper.Selected_TokenInfo.mRefreshToken)
                        && !TokenHelper.Selected_TokenInfo.isExpire(3600), 10000));
        synchronized (server) {
            // The old refresh token must be gone from the server, not merely replaced on the app's
            // side.
            assertFalse("the server should have used up the old refresh token", server.refreshTokens.containsKey(refresh));
            assertTrue("the server should know the new refresh token",
                    server.refreshTokens.containsKey(TokenHelper.Selected_TokenInfo.mRefreshToken));
        }
        String renewed = TokenHelper.Selected_TokenInfo.mAccessToken;
        // The saved copy must hold the renewed access token, or the next start would use the old
        // one.
        assertTrue("the refreshed token should be saved", savedToken().contains(renewed));

        AppHost.freshProcess();
        synchronized (server) {
            server.devices.clear(); // only the saved token can log in
        }
        // Starts straight at the main screen, as a new process would with a saved login.
        Activity again = AppHost.startFromLauncher(MainContentActivity.class, 20000);
        assertTrue("the next start should log in with the saved token, not " + again, again instanceof MainContentActivity);
        assertEquals(server.account("amy@example.com").pkey, AppGlobal.LoginUserPkey);
    }

    @Test
    public void tokenTheServerRefusesForcesReLogin() throws Exception {
        StubServer server = AppHost.startServer();
        AppHost.login("amy@example.com", "secret1");
        // Starts from the real token's JSON, so only the two date fields differ.
        JSONObject expired = new JSONObject(TokenHelper.Selected_TokenInfo.toJSONString());
        // CreateDate is 2 × 86400 × 1000 = 172800000 ms ago, and with expires_in of 86400 s the
        // token ran out one day ago.
        expired.put("CreateDate", String.valueOf(System.currentTimeMillis() - 2L * 86400 * 1000));
        expired.put("expires_in", "86400");
        TokenHelper.Selected_TokenInfo = new TokenInfo(expired);
        // The expired token is saved as well as held in memory, so the app sees it on either path.
        TokenHelper.SaveSelectedToken(RuntimeEnvironment.getApplication());
        synchronized (server) {
            server.refreshTokens.clear(); // the session was revoked on the server
        }

        // An authorised call: the own profile's change-password screen, opened as SelfProfileActivity opens it.
        Activity change = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), ChangePasswordActivity.class));
        ((EditText) change.findViewById(R.id.oldPassword)).setText("secret1");
        ((EditText) change.findViewById(R.id.newPassword)).setText("secret11");
        ((EditText) change.findViewById(R.id.confirmPassword)).setText("secret11");
        // Selecting the confirm menu item starts the password change, a call that needs the token.
        change.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
        Activity landing = AppHost.follow(change, a -> a instanceof LandingActivity, 20000);
        // The re-login toast is part of the expected result, not just the move to the landing
        // screen.
        assertEquals("the member should be told to log in again", AppHost.str(R.string.Connection_Fail_Message_ReLogin), AppHost.toast());
        assertTrue("a refused token should lead back to the landing screen, not " + landing, landing instanceof LandingActivity);
        assertNull("the refused token should be dropped", TokenHelper.Selected_TokenInfo);
        // The refused call must not have changed the password on the server.
        assertEquals("the password should stay unchanged on the server", "secret1", server.account("amy@example.com").password);
    }

    @Test
    public void unreadableExpiryCountsAsExpired() throws Exception {
        // The JSON has neither expires_in nor CreateDate.
        TokenInfo token = new TokenInfo("{\"access_token\":\"a1\",\"token_type\":\"bearer\"}");
        assertTrue("a token without a readable expiry must be refreshed", token.isExpire());
    }
}
