/*
 * Tests e-mail and password login against a StubServer that each test starts and the shared
 * tearDown stops. The first test uses AppHost.login and then checks that the member key, the
 * profile and the session token the app holds match the server's account. The second test goes
 * from the landing screen to the login form and clicks through four rounds: empty fields, a
 * malformed address with a four-character password, a wrong password, and then a five-character
 * password. The last test renames the account to a .info address before logging in with it.
 */
package com.telroren.app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.main.LandingActivity;
import com.telroren.app.content.activity.main.LoginActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.framework.connection.authorization.TokenHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** S4 Log in with e-mail and password: LoginActivity through AccountHelper, its checks, the main screen. */
@RunWith(RobolectricTestRunner.class)
public class S4LoginTest {

    /**
     * Runs after every test, even a failed one, so each startServer call is matched by a stop.
     */
    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    @Test
    public void loginReachesTheMainScreenAsTheServersMember() throws Exception {
        StubServer server = AppHost.startServer();
        MainContentActivity main = AppHost.login("amy@example.com", "secret1");
        // The key the app keeps must be the pkey the server gave the account, not just any
        // non-null value.
        assertEquals("the app should keep Amy's member key", server.account("amy@example.com").pkey, AppGlobal.LoginUserPkey);
        assertEquals("the app should keep Amy's profile", "amy@example.com", AppGlobal.mMember().mEmail);
        // Server state is read under the server object's lock, as every access to it in these
        // tests is.
        synchronized (server) {
            // The server only has a refresh token in this map if it issued that token, so a match
            // proves the session is the server's.
            assertTrue("the server should have issued Amy's session",
                    server.refreshTokens.containsKey(TokenHelper.Selected_TokenInfo.mRefreshToken));
        }
    }

    @Test
    public void fieldChecksPasswordRuleAndTheServersErrorText() throws Exception {
        StubServer server = AppHost.startServer();
        Activity landing = AppHost.startFromLauncher(LandingActivity.class, 20000);
        landing.findViewById(R.id.btnLogin).performClick();
        Activity login = AppHost.openStarted(landing, LoginActivity.class);
        EditText email = login.findViewById(R.id.email);
        EditText password = login.findViewById(R.id.password);

        // With both fields empty, both fields must get the same required-field error from a single
        // click.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(AppHost.str(R.string.base_string_required_field), String.valueOf(email.getError()));
        assertEquals(AppHost.str(R.string.base_string_required_field), String.valueOf(password.getError()));

        // "amy@example" has no part after a dot, and "abcd" is one character short of the
        // five-character minimum, so both checks fail together.
        email.setText("amy@example");
        password.setText("abcd");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(AppHost.str(R.string.base_string_invalid_email), String.valueOf(email.getError()));
        assertEquals("a four-character password is refused", AppHost.str(R.string.base_string_invalid_password),
                String.valueOf(password.getError()));
        // Checks the message text itself as well as its resource, so a message that stops naming
        // the five-character limit fails here.
        assertTrue("the password message should say the rule, 5 characters: " + password.getError(),
                String.valueOf(password.getError()).contains("5 characters"));

        email.setText("amy@example.com");
        password.setText("wrong1");
        login.findViewById(R.id.btnLogin).performClick();
        // Polls for up to 10000 ms because the refusal comes back from the server; the message
        // prints the popups seen if it times out.
        assertTrue("a wrong password shows the server's text: " + AppHost.popupTexts(),
                AppHost.waitFor(() -> AppHost.popupTexts().toString().contains("incorrect"), 10000));
        AppHost.clickPopup(AppHost.str(R.string.general_confirm));
        assertEquals("the form comes back after the refusal", View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        // A refused login must leave no token behind, not even one from an earlier attempt.
        assertNull("no token after a refused login", TokenHelper.Selected_TokenInfo);

        synchronized (server) {
            // Sets the server password to exactly five characters, so this round tests the
            // boundary the four-character round fell below.
            server.account("amy@example.com").password = "abcde";
        }
        password.setText("abcde");
        login.findViewById(R.id.btnLogin).performClick();
        // Waits up to 15000 ms for the login screen to lead to the main screen.
        Activity main = AppHost.follow(login, a -> a instanceof MainContentActivity, 15000);
        assertTrue("a five-character password is accepted and logs in, not " + main, main instanceof MainContentActivity);
        assertEquals(server.account("amy@example.com").pkey, AppGlobal.LoginUserPkey);
    }

    /** Without the mend, an address like amy@example.info is refused as "invalid e-mail" and the member cannot log in. */
    @Test
    public void memberWithAFourLetterTopLevelDomainLogsIn() throws Exception {
        StubServer server = AppHost.startServer();
        synchronized (server) {
            // The account keeps its pkey but now answers to the .info address, and the later
            // lookup by that address finds the same record.
            server.account("amy@example.com").email = "amy@example.info";
        }
        Activity landing = AppHost.startFromLauncher(LandingActivity.class, 20000);
        landing.findViewById(R.id.btnLogin).performClick();
        Activity login = AppHost.openStarted(landing, LoginActivity.class);
        EditText email = login.findViewById(R.id.email);
        email.setText("amy@example.info");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.btnLogin).performClick();
        // A null error means the form's own check let the address through; the message shows the
        // error text if it did not.
        assertNull("the form refuses a .info address: " + email.getError(), email.getError());

        Activity main = AppHost.follow(login, a -> a instanceof MainContentActivity, 15000);
        assertTrue("a .info member should reach the main screen, not " + main, main instanceof MainContentActivity);
        assertEquals(server.account("amy@example.info").pkey, AppGlobal.LoginUserPkey);
    }
}
