package com.telroren.app.smoke.sa;

import static com.telroren.app.smoke.sa.SaKit.*;

import android.app.Activity;
import android.content.Context;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.main.LandingActivity;
import com.telroren.app.content.activity.main.SplashActivity;
import com.telroren.app.content.activity.setting.SettingActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.framework.connection.authorization.TokenHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SaS9LogoutTest {
    @After
    public void tearDown() {
        stopServer();
    }

    @Test
    public void logoutAndSwitch() throws Exception {
        startServer();
        Activity main = login("amy@example.com", "secret1");
        String amyRefresh = TokenHelper.Selected_TokenInfo.mRefreshToken;
        Method m = MainContentActivity.class.getDeclaredMethod("openDrawerAction", int.class);
        m.setAccessible(true);
        m.invoke(main, R.string.main_drawer_setting);
        Activity set = open(nextStarted(main));
        check(set instanceof SettingActivity, "settings open");
        waitFor(() -> set.findViewById(R.id.rowLogout) != null && set.findViewById(R.id.rowLogout).isShown(), 8000);
        log("settings texts " + AppHost.visibleTexts(set));
        set.findViewById(R.id.rowLogout).performClick();
        idle();
        log("logout popup " + popupTexts());
        check(clickPopupButton(str(R.string.general_logout)), "logout confirm");
        run(300);
        android.content.Intent li = nextStarted(set);
        log("after logout set started " + li + " main started " + nextStarted(main) + " finishing " + set.isFinishing());
        Activity sp = li == null ? set : open(li);
        check(sp instanceof SplashActivity && sp.getIntent().getBooleanExtra("kFlag_isLogout", false), "logout opens splash with the logout flag");
        check(TokenHelper.Selected_TokenInfo == null, "token cleared");
        check(RuntimeEnvironment.getApplication().getSharedPreferences("AccessTokenPrefs", Context.MODE_PRIVATE).getAll().isEmpty(), "saved token cleared");
        check(AppGlobal.LoginUserPkey.isEmpty(), "pkey cleared");
        Activity land = follow(sp, a -> a instanceof LandingActivity, 15000);
        check(land instanceof LandingActivity, "after logout: landing");
        run(500);
        synchronized (server) {
            check(!server.refreshTokens.containsKey(amyRefresh), "server revoked the session (LogOff)");
            boolean anyLoggedIn = false;
            for (StubServer.Device d : server.devices.values()) anyLoggedIn |= d.loggedIn;
            check(!anyLoggedIn, "device no longer logged in on the server");
        }

        // switch to another member
        land.findViewById(R.id.btnLogin).performClick();
        Activity login = open(nextStarted(land));
        ((android.widget.EditText) login.findViewById(R.id.email)).setText("bella@example.com");
        ((android.widget.EditText) login.findViewById(R.id.password)).setText("secret2");
        login.findViewById(R.id.btnLogin).performClick();
        Activity main2 = follow(login, a -> a instanceof MainContentActivity, 15000);
        run(1500);
        check(main2 instanceof MainContentActivity, "second member on main screen");
        check("M1002".equals(AppGlobal.LoginUserPkey) && "Bella".equals(AppGlobal.mMember().mName), "now Bella: " + AppGlobal.LoginUserPkey + " " + AppGlobal.mMember().mName);
        log("bella main " + AppHost.visibleTexts(main2));
    }
}
