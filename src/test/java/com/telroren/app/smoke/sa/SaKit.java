package com.telroren.app.smoke.sa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.main.LoginActivity;
import com.telroren.app.content.activity.main.SplashActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.AccountHelper;
import com.telroren.app.framework.connection.authorization.TokenHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Helpers for the sa smoke tests (start and account). */
public class SaKit {
    public static StubServer server;

    public static StubServer startServer() throws Exception {
        freshProcess();
        server = StubServer.start(0);
        server.dailyPromote = false;
        AppHost.pointAppAt(server.baseUrl());
        return server;
    }

    public static void stopServer() {
        // Requests still on their way finish against the live server, so none of them fails
        // (and shows its retry dialog) during the next test.
        if (server != null) {
            run(1500);
            server.stop();
        }
        server = null;
        AppGlobal.dismissAllGlobalDialog();
    }

    /** What a new process would have: no selected token, no member in memory, a new helper. */
    public static void freshProcess() {
        CTL.clear();
        TokenHelper.Selected_TokenInfo = null;
        AppGlobal.LoginUserPkey = "";
        AppGlobal.sMember = null;
        setStatic(AccountHelper.class, "sAccountHelper", null);
        setStatic(com.telroren.app.request.DataLoader.class, "sDataLoader", null);
        setStatic(com.telroren.app.content.helper.YesNoHelper.class, "sYesNoHelper", null);
        setStatic(AppGlobal.class, "_mySharedPreference", null);
        setStatic(AppGlobal.class, "_myEditor", null);
        AppGlobal.dismissAllGlobalDialog();
        com.telroren.app.content.helper.GeneralHelper.isAppStatusAlertShown = false;
        com.telroren.app.content.helper.GeneralHelper.setListener(null);
    }

    /** Starts the app from the launcher and follows it until the landing or the main screen. */
    public static Activity start(long ms) {
        return follow(launch(null), a -> a instanceof com.telroren.app.content.activity.main.LandingActivity
                || a instanceof MainContentActivity, ms);
    }

    static void setStatic(Class<?> c, String name, Object v) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, v);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Activity launch(Intent extrasFrom) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (extrasFrom != null) launch.putExtras(extrasFrom);
        launch.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        return open(launch);
    }

    public static Activity openLogin() {
        return open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    public static Activity login(String email, String pw) {
        Activity login = openLogin();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(pw);
        login.findViewById(R.id.btnLogin).performClick();
        Activity screen = follow(login, a -> a instanceof MainContentActivity, 15000);
        run(1000);
        check(screen instanceof MainContentActivity, "logged in as " + email + " -> " + screen.getClass().getSimpleName());
        return screen;
    }

    public static PopupWindow popup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p != null && p.isShowing() ? p : null;
    }

    public static List<String> popupTexts() {
        PopupWindow p = popup();
        List<String> out = new ArrayList<>();
        if (p != null) collect(p.getContentView(), out);
        return out;
    }

    public static boolean clickPopupButton(String text) {
        PopupWindow p = popup();
        if (p == null) return false;
        View b = findButton(p.getContentView(), text);
        if (b == null) b = find(p.getContentView(), text);
        if (b == null) return false;
        b.performClick();
        idle();
        return true;
    }

    public static View find(View v, String text) {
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

    public static View findButton(View v, String text) {
        if (v instanceof android.widget.Button && text.equals(((TextView) v).getText().toString().trim())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findButton(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    public static void collect(View v, List<String> out) {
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

    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    public static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Waits until the condition holds; the main looper's clock moves on with real time. */
    public static boolean waitFor(BooleanSupplier c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (c.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        idle();
        return c.getAsBoolean();
    }

    /** Runs the main looper for the time given, its clock moving with real time. */
    public static void run(long ms) {
        waitFor(() -> false, ms);
    }

    /** Moves the looper clock on at once (delayed tasks become due). */
    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    static final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>> CTL = new java.util.IdentityHashMap<>();

    /** Opens a screen, pausing the one that started it (as the system does). */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            org.robolectric.android.controller.ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
            CTL.put(c.get(), c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen comes back to the front (after the one above it closed). */
    public static void resume(Activity a) {
        org.robolectric.android.controller.ActivityController<? extends Activity> c = CTL.get(a);
        if (c == null) throw new IllegalStateException("not opened through SaKit.open: " + a);
        c.pause().resume();
        idle();
    }

    /** Follows started screens like AppHost.follow, but through open() and with the clock moving. */
    public static Activity follow(Activity current, java.util.function.Predicate<Activity> wanted, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!wanted.test(current) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                current = open(next);
            } else {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        idle();
        return current;
    }

    public static void log(String s) {
        System.out.println("SA " + s);
    }

    public static void check(boolean ok, String what) {
        log((ok ? "OK   " : "FAIL ") + what);
        if (!ok) throw new AssertionError(what);
    }

    public static String name(Activity a) {
        return a == null ? "null" : a.getClass().getSimpleName();
    }
}
