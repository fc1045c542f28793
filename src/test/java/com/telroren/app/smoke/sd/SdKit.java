package com.telroren.app.smoke.sd;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telroren.app.AppHost;
import com.telroren.app.R;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.main.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** sd's smoke helpers: log in, read and tap the app's popup windows (weDateAlertView etc.). */
public class SdKit {

    public static StubServer server;

    public static Activity login(String email, String password) throws Exception {
        return loginOn(StubServer.start(0), email, password);
    }

    public static Activity loginOn(StubServer s, String email, String password) throws Exception {
        server = s;
        AppHost.pointAppAt(server.baseUrl());
        Activity login = Robolectric.buildActivity(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        Activity screen = AppHost.follow(login, a -> a instanceof MainContentActivity, 15000);
        AppHost.runFor(1500);
        if (!(screen instanceof MainContentActivity)) throw new AssertionError("no main screen: " + screen);
        return screen;
    }

    @SuppressWarnings("unchecked")
    public static List<View> windowViews() {
        try {
            Class<?> g = Class.forName("android.view.WindowManagerGlobal");
            Object inst = g.getMethod("getInstance").invoke(null);
            Field f = g.getDeclaredField("mViews");
            f.setAccessible(true);
            return new ArrayList<>((List<View>) f.get(inst));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Texts of all windows that are not activity decor views (popups), newest last. */
    public static List<String> popupTexts() {
        List<String> out = new ArrayList<>();
        for (View v : windowViews()) {
            if (v.getClass().getName().equals("com.android.internal.policy.DecorView")) continue;
            collect(v, out);
        }
        return out;
    }

    public static List<String> allWindowTexts() {
        List<String> out = new ArrayList<>();
        for (View v : windowViews()) collect(v, out);
        return out;
    }

    static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.toString().trim().length() > 0) texts.add(t.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), texts);
        }
    }

    /** Clicks the newest visible view in a popup window with exactly this text. */
    public static boolean clickPopup(String text) {
        List<View> views = windowViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            View v = views.get(i);
            if (v.getClass().getName().equals("com.android.internal.policy.DecorView")) continue;
            View hit = findButton(v, text);
            if (hit == null) hit = find(v, text);
            if (hit != null) {
                hit.performClick();
                return true;
            }
        }
        return false;
    }

    static View findButton(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof android.widget.Button && text.equals(String.valueOf(((TextView) view).getText()).trim())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = findButton(g.getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    public static boolean clickAny(String text) {
        List<View> views = windowViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            View hit = find(views.get(i), text);
            if (hit != null) {
                hit.performClick();
                return true;
            }
        }
        return false;
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = find(g.getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Like AppHost.runFor, but the fake clock also moves on, so delayed posts run. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
    }

    /** Drains the activities `from` started and returns the first one of the wanted class. */
    public static Intent started(Activity from, Class<?> wanted, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            Intent next;
            while ((next = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(wanted.getName())) return next;
                System.out.println("SMOKE (other start) " + next);
            }
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
        return null;
    }

    /** Registers the billing stand-in as the Play Store's billing service. */
    public static void installBillingStandIn() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.content.ComponentName cn = new android.content.ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingServiceStandIn");
        org.robolectric.shadows.ShadowPackageManager spm = org.robolectric.Shadows.shadowOf(app.getPackageManager());
        spm.addServiceIfNotPresent(cn);
        android.content.IntentFilter filter = new android.content.IntentFilter("com.android.vending.billing.InAppBillingService.BIND");
        try {
            spm.addIntentFilterForService(cn, filter);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        android.os.IBinder binder = Robolectric.buildService(com.android.vending.billing.InAppBillingServiceStandIn.class).create().get().onBind(bind);
        org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, cn, binder);
    }

    /** Lays the list out and returns the row view at this adapter position. */
    public static View row(android.support.v7.widget.RecyclerView rv, int pos) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 480, rv.getMeasuredHeight());
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            if (rv.getChildAdapterPosition(c) == pos) return c;
        }
        return null;
    }

    /** Texts of a list's rows. */
    public static List<String> rows(android.support.v7.widget.RecyclerView rv) {
        row(rv, 0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            List<String> t = new ArrayList<>();
            collect(rv.getChildAt(i), t);
            out.add(String.join(" / ", t));
        }
        return out;
    }

    /** Opens what `from` started (of the wanted class); fails if it did not. */
    public static Activity openStarted(Activity from, Class<?> wanted) {
        Intent i = started(from, wanted, 5000);
        if (i == null) throw new AssertionError(from.getClass().getSimpleName() + " did not start " + wanted.getSimpleName());
        return AppHost.open(i);
    }

    /** Hands the finished child's result back to the parent, as the system would. */
    public static void deliverResult(Activity parent, Intent startedIntent, Activity child) {
        org.robolectric.shadows.ShadowActivity sc = org.robolectric.Shadows.shadowOf(child);
        org.robolectric.Shadows.shadowOf(parent).receiveResult(startedIntent, sc.getResultCode(), sc.getResultIntent());
    }

    public static String s(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    public static void stop() {
        if (server != null) server.stop();
        server = null;
    }
}
