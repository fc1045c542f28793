package com.telroren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telroren.app.framework.connection.authorization.TokenInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** S7: the login token is kept across starts and counts as expiring by its expires_in. */
@RunWith(RobolectricTestRunner.class)
public class TokenInfoTest {

    @Test
    public void savedTokenReloadsWithItsAuthorizationAndExpiry() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(TokenInfo.LoadToken(context, "Selected"));

        TokenInfo token = new TokenInfo(new JSONObject(
                "{\"access_token\":\"a1\",\"token_type\":\"bearer\",\"expires_in\":\"7200\",\"refresh_token\":\"r1\"}"));
        TokenInfo.SaveToken(context, "Selected", token);
        TokenInfo loaded = TokenInfo.LoadToken(context, "Selected");

        assertEquals("bearer a1", loaded.authorizationString());
        assertEquals("r1", loaded.mRefreshToken);
        assertFalse(loaded.isExpire());
        assertFalse(loaded.isExpire(3600));
        assertTrue("less than the margin left", loaded.isExpire(7300));
    }

    @Test
    public void unreadableExpiryCountsAsExpired() throws Exception {
        TokenInfo token = new TokenInfo("{\"access_token\":\"a1\",\"token_type\":\"bearer\"}");
        assertTrue(token.isExpire());
    }
}
