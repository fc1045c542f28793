package com.telroren.app.smoke.sa;

import static com.telroren.app.smoke.sa.SaKit.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.main.LandingActivity;
import com.telroren.app.content.activity.main.LoginActivity;
import com.telroren.app.content.activity.main.RegistrationActivity;
import com.telroren.app.content.helper.AccountHelper;
import com.telroren.app.framework.connection.authorization.TokenHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SaS5SocialTest {
    @After
    public void tearDown() {
        stopServer();
    }

    static boolean formShown(Activity land) {
        return land.findViewById(R.id.landing_form).getVisibility() == android.view.View.VISIBLE
                && land.findViewById(R.id.landing_login_progress).getVisibility() != android.view.View.VISIBLE;
    }

    @SuppressWarnings("unchecked")
    static FacebookCallback<LoginResult> fbCallback(Activity land) throws Exception {
        Field f = AccountHelper.class.getDeclaredField("facebookCallBack");
        f.setAccessible(true);
        return (FacebookCallback<LoginResult>) f.get(AccountHelper.SharedHelper(land));
    }

    static LoginResult result(String token) {
        AccessToken t = new AccessToken(token, "0000000000", "u1", null, null, null, null, null, null);
        return new LoginResult(t, new HashSet<>(), new HashSet<>());
    }

    @Test
    public void line() throws Exception {
        startServer();
        Activity land = start(20000);
        land.findViewById(R.id.btnLineLogin).performClick();
        check(!formShown(land), "progress while LINE runs");
        org.robolectric.shadows.ShadowActivity.IntentForResult ir = org.robolectric.Shadows.shadowOf(land).getNextStartedActivityForResult();
        check(ir != null && ir.requestCode == AccountHelper.LINE_REQUEST_CODE, "LINE sign-in screen started for result");
        Activity lineScreen = open(ir.intent);
        org.robolectric.shadows.ShadowActivity sl = org.robolectric.Shadows.shadowOf(lineScreen);
        log("LINE toast " + toast() + " result " + sl.getResultCode());
        check(lineScreen.isFinishing(), "LINE screen closes at once");
        resume(land);
        org.robolectric.Shadows.shadowOf(land).receiveResult(ir.intent, sl.getResultCode(), sl.getResultIntent());
        idle();
        check(formShown(land), "cancelled LINE login: landing form back");
    }

    @Test
    public void facebook() throws Exception {
        startServer();
        Activity land = start(20000);
        Throwable err = null;
        try {
            land.findViewById(R.id.btnFbLogin).performClick();
        } catch (Throwable t) {
            err = t;
        }
        log("FB button: error " + err);
        org.robolectric.shadows.ShadowActivity.IntentForResult ir = org.robolectric.Shadows.shadowOf(land).getNextStartedActivityForResult();
        log("FB started " + (ir == null ? null : ir.intent + " rc=" + ir.requestCode));
        check(err == null, "FB button does not crash");
        check(!formShown(land), "progress while Facebook runs");
        // the SDK answers cancelled
        int rc = ir != null ? ir.requestCode : 64206;
        land.getClass(); // landing gets the result
        java.lang.reflect.Method m = LandingActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        m.setAccessible(true);
        m.invoke(land, rc, Activity.RESULT_CANCELED, null);
        idle();
        check(formShown(land), "cancelled Facebook login: form back");

        // error from the SDK
        land.findViewById(R.id.btnFbLogin).performClick();
        fbCallback(land).onError(new FacebookException("Facebook is not reachable"));
        idle();
        check(formShown(land) && "Facebook is not reachable".equals(toast()), "Facebook error: toast + form back");

        // a token for a new Facebook member with no e-mail: missing e-mail dialog
        land.findViewById(R.id.btnFbLogin).performClick();
        fbCallback(land).onSuccess(result("fbnew1"));
        waitFor(() -> popup() != null, 8000);
        log("missing email dialog " + popupTexts());
        check(popupTexts().contains(str(R.string.LandingActivity_FacebookReg_MissingEmail_Title)), "missing e-mail dialog");
        EditText et = findEdit(popup().getContentView());
        et.setText("not-an-email");
        clickPopupButton(str(R.string.LandingActivity_FacebookReg_Confirm));
        log("after bad email " + popupTexts());
        check(popupTexts().contains(str(R.string.base_string_invalid_email)), "invalid e-mail message");
        clickPopupButton(str(R.string.LandingActivity_FacebookReg_Confirm)); // close the message
        // the first dialog stays open below; find it again
        android.widget.PopupWindow first = null;
        for (android.widget.PopupWindow p : openPopups()) if (findEdit(p.getContentView()) != null) first = p;
        check(first != null, "missing e-mail dialog still open");
        findEdit(first.getContentView()).setText("amy@example.com");
        findButton(first.getContentView(), str(R.string.LandingActivity_FacebookReg_Confirm)).performClick();
        waitFor(() -> popup() != null && popupTexts().contains(str(R.string.landing_email_exist_msg)), 8000);
        log("email exists dialog " + popupTexts());
        check(popupTexts().contains(str(R.string.landing_email_exist_msg)), "e-mail already registered dialog");
        clickPopupButton(str(R.string.landing_login));
        Intent li = nextStarted(land);
        check(li != null && li.getComponent().getClassName().equals(LoginActivity.class.getName()), "→ log in screen");

        // linked account: a token the server knows logs in
        land = open(new Intent(land, LandingActivity.class));
        synchronized (server) {
            server.account("bella@example.com").externalLogin = "facebook:fbbella";
        }
        land.findViewById(R.id.btnFbLogin).performClick();
        fbCallback(land).onSuccess(result("fbbella"));
        Activity main = follow(land, a -> a instanceof MainContentActivity, 15000);
        check(main instanceof MainContentActivity, "Facebook login of a known member ends on main screen: " + name(main));
        check(TokenHelper.Selected_TokenInfo != null, "token kept");
    }

    @Test
    public void facebookFromSignUp() throws Exception {
        startServer();
        Activity land = start(20000);
        land.findViewById(R.id.btnSignUpEmail).performClick();
        Activity reg = open(nextStarted(land));
        reg.findViewById(R.id.btnFbLogin).performClick();
        check(reg.findViewById(R.id.signup_progress).getVisibility() == android.view.View.VISIBLE, "progress while Facebook runs");
        fbCallback(reg).onSuccess(result("fbnew2"));
        waitFor(() -> popup() != null, 6000);
        log("sign-up FB, no e-mail: popup " + popupTexts() + " form " + reg.findViewById(R.id.signup_form).getVisibility());
        check(reg.findViewById(R.id.signup_form).getVisibility() == android.view.View.VISIBLE, "form back after a refused social login");
        check(popupTexts().contains(str(R.string.LandingActivity_FacebookReg_MissingEmail_Title)), "missing e-mail dialog on the sign-up screen");
        findEdit(popup().getContentView()).setText("fbnew2@example.com");
        clickPopupButton(str(R.string.LandingActivity_FacebookReg_Confirm));
        waitFor(() -> popup() != null, 6000);
        log("then: popup " + popupTexts());
        check(popupTexts().contains(str(R.string.landing_missing_fields_msg)), "missing details message");
        check(reg.findViewById(R.id.signup_form).getVisibility() == android.view.View.VISIBLE, "form back");
    }

    static java.util.List<android.widget.PopupWindow> openPopups() {
        java.util.List<android.widget.PopupWindow> out = new java.util.ArrayList<>();
        try {
            Class<?> g = Class.forName("android.view.WindowManagerGlobal");
            Object inst = g.getMethod("getInstance").invoke(null);
            Field f = g.getDeclaredField("mViews");
            f.setAccessible(true);
            for (Object v : (java.util.List<?>) f.get(inst)) {
                android.view.View root = (android.view.View) v;
                if (root.getClass().getName().contains("PopupDecorView")) {
                    Field pf = root.getClass().getDeclaredField("this$0");
                    pf.setAccessible(true);
                    android.widget.PopupWindow p = (android.widget.PopupWindow) pf.get(root);
                    if (p.isShowing()) out.add(p);
                }
            }
        } catch (Exception e) {
            log("popups: " + e);
        }
        return out;
    }

    static EditText findEdit(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEdit(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
