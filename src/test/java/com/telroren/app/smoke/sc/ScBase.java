package com.telroren.app.smoke.sc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.main.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Helpers for the sc smoke tests. */
public class ScBase {
    protected StubServer server;

    protected void startServer() throws Exception {
        server = StubServer.start(0);
        server.dailyPromote = false;
        AppHost.pointAppAt(server.baseUrl());
    }

    protected Activity login(String email, String pw) {
        Activity login = Robolectric.buildActivity(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(pw);
        login.findViewById(R.id.btnLogin).performClick();
        Activity screen = AppHost.follow(login, a -> a instanceof MainContentActivity, 15000);
        run(1500);
        if (!(screen instanceof MainContentActivity)) throw new AssertionError("no main screen: " + screen);
        return screen;
    }

    /** The showing weDateAlertView (or other popup window), or null. */
    protected static PopupWindow popup() {
        PopupWindow p = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p != null && p.isShowing() ? p : null;
    }

    protected static List<String> popupTexts() {
        PopupWindow p = popup();
        List<String> out = new ArrayList<>();
        if (p != null) collect(p.getContentView(), out);
        return out;
    }

    protected static boolean clickPopupButton(String text) {
        PopupWindow p = popup();
        if (p == null) return false;
        View b = find(p.getContentView(), text);
        if (b == null) return false;
        b.performClick();
        idle();
        return true;
    }

    protected static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    protected static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    protected static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    protected static void log(String s) {
        System.out.println("SC " + s);
    }

    protected static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Runs the main looper for about ms of real time, moving the fake clock along with it. */
    protected static void run(long ms) {
        waitFor(() -> false, ms);
    }

    /** Waits until the condition holds, running the looper. */
    protected static boolean waitFor(java.util.function.BooleanSupplier c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (c.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        idle();
        return c.getAsBoolean();
    }

    protected static void check(boolean ok, String what) {
        log((ok ? "OK   " : "FAIL ") + what);
        if (!ok) throw new AssertionError(what);
    }
}
