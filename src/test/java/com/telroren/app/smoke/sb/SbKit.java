package com.telroren.app.smoke.sb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.main.LoginActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.AccountHelper;
import com.telroren.app.framework.connection.authorization.TokenHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubserver.StubServer;

/** Helpers for the sb smoke tests (main screen, yes/no, chat). */
public class SbKit {
    public static StubServer server;
    public static final List<String> FAILS = new ArrayList<>();

    public static StubServer startServer() throws Exception {
        freshProcess();
        FAILS.clear();
        server = StubServer.start(0);
        server.dailyPromote = false;
        AppHost.pointAppAt(server.baseUrl());
        return server;
    }

    public static void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    public static void freshProcess() {
        CTL.clear();
        TokenHelper.Selected_TokenInfo = null;
        AppGlobal.LoginUserPkey = "";
        AppGlobal.sMember = null;
        setStatic(AccountHelper.class, "sAccountHelper", null);
        setStatic(com.telroren.app.request.DataLoader.class, "sDataLoader", null);
        setStatic(com.telroren.app.content.helper.YesNoHelper.class, "sYesNoHelper", null);
        setStatic(com.telroren.app.content.helper.BadgeReloadHelper.class, "sBadgeReloadHelper", null);
        setStatic(MainContentActivity.class, "sIsBadgeDelegateAdded", false);
        setStatic(AppGlobal.class, "_mySharedPreference", null);
        setStatic(AppGlobal.class, "_myEditor", null);
        com.telroren.app.content.activity.matchedMember.ChatMatchedMemberListActivity.isActivityShown = false;
        AppGlobal.dismissAllGlobalDialog();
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

    public static Object getField(Object o, String name) {
        try {
            Class<?> c = o.getClass();
            while (c != null) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(o);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                }
            }
            throw new NoSuchFieldException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static MainContentActivity login(String email, String pw) {
        Activity login = open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(pw);
        login.findViewById(R.id.btnLogin).performClick();
        Activity screen = follow(login, a -> a instanceof MainContentActivity, 15000);
        run(1500);
        if (!(screen instanceof MainContentActivity)) throw new AssertionError("no main screen: " + screen);
        return (MainContentActivity) screen;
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
        View b = find(p.getContentView(), text);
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

    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    public static void collect(View v, List<String> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Lays a view tree out at phone size so RecyclerViews bind their rows. */
    public static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        idle();
    }

    public static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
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

    public static void run(long ms) {
        waitFor(() -> false, ms);
    }

    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    static final Map<Activity, ActivityController<? extends Activity>> CTL = new IdentityHashMap<>();

    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
            CTL.put(c.get(), c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ActivityController<? extends Activity> ctl(Activity a) {
        return CTL.get(a);
    }

    public static void resume(Activity a) {
        ActivityController<? extends Activity> c = CTL.get(a);
        c.pause().resume();
        idle();
    }

    /** Finishes a screen opened with open(), handing its result to the caller. */
    public static void finishTo(Activity child, Activity parent, Intent startedWith, int requestCode) {
        org.robolectric.shadows.ShadowActivity sc = shadowOf(child);
        ActivityController<? extends Activity> c = CTL.get(child);
        if (c != null) c.pause().stop().destroy();
        if (parent != null) {
            shadowOf(parent).receiveResult(startedWith, sc.getResultCode(), sc.getResultIntent());
            resume(parent);
        }
    }

    public static Activity follow(Activity current, Predicate<Activity> wanted, long ms) {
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

    /** The first visible row of a RecyclerView whose texts contain the text. */
    public static View row(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            for (String t : texts(c)) if (t.equals(text) || t.startsWith(text + ",")) return c;
        }
        return null;
    }

    public static void log(String s) {
        System.out.println("SB " + s);
    }

    /** Soft check: logs and records, the test goes on. */
    public static boolean check(boolean ok, String what) {
        log((ok ? "OK   " : "FAIL ") + what);
        if (!ok) FAILS.add(what);
        return ok;
    }

    public static void must(boolean ok, String what) {
        check(ok, what);
        if (!ok) throw new AssertionError(what + " / all: " + FAILS);
    }

    public static void end() {
        stopServer();
        if (!FAILS.isEmpty()) throw new AssertionError("failures: " + FAILS);
    }

    public static String name(Activity a) {
        return a == null ? "null" : a.getClass().getSimpleName();
    }
}
