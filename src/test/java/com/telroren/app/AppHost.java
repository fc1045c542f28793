package com.telroren.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.main.LandingActivity;
import com.telroren.app.content.activity.main.SplashActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.framework.connection.authorization.TokenHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubserver.StubServer;

/**
 * The host's part for the tests and the start command: starts the stand-in server and points the
 * app at it, starts the launcher activity, opens the screens the app starts as the system would,
 * hands results back, and reads what a screen or a popup window shows.
 */
public class AppHost {

    /** The stand-in server of the running test (startServer), or null. */
    public static StubServer server;

    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new IdentityHashMap<>();

    /** The app's setting for its server: both bases and the token refresh page. */
    public static void pointAppAt(String baseUrl) {
        AppGlobal.Server_Api = baseUrl;
        AppGlobal.Server_App = baseUrl;
        TokenHelper.sharedHelper().init(RuntimeEnvironment.getApplication(), baseUrl + "/api/Login");
    }

    /**
     * A new process (freshProcess), the stand-in server on a free port with its daily promotion
     * popups off, and the app pointed at it.
     */
    public static StubServer startServer() throws IOException {
        freshProcess();
        server = StubServer.start(0);
        server.dailyPromote = false;
        pointAppAt(server.baseUrl());
        return server;
    }

    /** Lets requests still on their way finish, then stops the server. */
    public static void stopServer() {
        if (server != null) {
            runFor(500);
            finishRequests();
            server.stop();
        }
        server = null;
        AppGlobal.dismissAllGlobalDialog();
    }

    /** What a new process would have: no selected token, no member in memory, new shared helpers. */
    public static void freshProcess() {
        finishRequests();
        CONTROLLERS.clear();
        TokenHelper.Selected_TokenInfo = null;
        TokenHelper.SharedTokenHelper = null;
        TokenHelper.sharedHelper().init(RuntimeEnvironment.getApplication(), TokenHelper.AppRefreshTokenAPIPage);
        AppGlobal.LoginUserPkey = "";
        AppGlobal.sMember = null;
        setStatic(com.telroren.app.content.helper.AccountHelper.class, "sAccountHelper", null);
        setStatic(com.telroren.app.request.DataLoader.class, "sDataLoader", null);
        setStatic(com.telroren.app.content.helper.YesNoHelper.class, "sYesNoHelper", null);
        setStatic(com.telroren.app.content.helper.BadgeReloadHelper.class, "sBadgeReloadHelper", null);
        setStatic(com.telroren.app.content.helper.WebPromptHelper.class, "sWebPromptHelper", null);
        setStatic(MainContentActivity.class, "sIsBadgeDelegateAdded", false);
        setStatic(AppGlobal.class, "_mySharedPreference", null);
        setStatic(AppGlobal.class, "_myEditor", null);
        setStatic(com.telroren.app.framework.Localization.LocalizationHelper.class, "sAppDefaultLocal", null);
        setStatic(com.telroren.app.framework.fcm.MyFcmListenerService.class, "listeners", new ArrayList<>());
        com.telroren.app.content.activity.matchedMember.ChatMatchedMemberListActivity.isActivityShown = false;
        com.telroren.app.content.helper.GeneralHelper.isAppStatusAlertShown = false;
        com.telroren.app.content.helper.GeneralHelper.setListener(null);
        AppGlobal.dismissAllGlobalDialog();
    }

    /**
     * Starts the launcher activity and follows each screen it starts, until the newest screen is
     * an instance of the wanted class or the time is up; returns the newest screen.
     */
    public static Activity startFromLauncher(Class<? extends Activity> wanted, long timeoutMillis) {
        return follow(launch(null), wanted::isInstance, timeoutMillis);
    }

    /** Starts the launcher activity (with the extras of extrasFrom, as a push or a link would). */
    public static Activity launch(Intent extrasFrom) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (extrasFrom != null) {
            launch.putExtras(extrasFrom);
        }
        launch.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        return open(launch);
    }

    /**
     * From the launcher to the landing screen, its login button, the e-mail and password typed in
     * and sent; returns the main screen the app opens.
     */
    public static MainContentActivity login(String email, String password) {
        Activity landing = startFromLauncher(LandingActivity.class, 20000);
        if (!(landing instanceof LandingActivity)) {
            throw new AssertionError("no landing screen: " + landing);
        }
        landing.findViewById(R.id.btnLogin).performClick();
        Activity login = openStarted(landing, com.telroren.app.content.activity.main.LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        Activity screen = follow(login, a -> a instanceof MainContentActivity, 15000);
        runFor(1500);
        if (!(screen instanceof MainContentActivity)) {
            throw new AssertionError("no main screen after logging in as " + email + ": " + screen + " " + popupTexts());
        }
        return (MainContentActivity) screen;
    }

    /** Follows the screens that current starts, as the system would open them, the clock moving on. */
    public static Activity follow(Activity current, Predicate<Activity> wanted, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!wanted.test(current) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                current = open(next);
            } else {
                sleep(20);
            }
        }
        idle();
        return current;
    }

    /** Opens a screen from the intent that started it (created, started and resumed). */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            CONTROLLERS.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen of the wanted class that from started (waiting up to ms), or null. */
    public static Intent started(Activity from, Class<?> wanted, long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next;
            while ((next = shadowOf(from).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(wanted.getName())) {
                    return next;
                }
            }
            sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Opens the screen of the wanted class that from started; fails if it started none. */
    public static Activity openStarted(Activity from, Class<? extends Activity> wanted) {
        Intent intent = started(from, wanted, 5000);
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " did not start " + wanted.getSimpleName());
        }
        return open(intent);
    }

    /** The screen comes back to the front (after the one above it closed). */
    public static void resume(Activity activity) {
        ActivityController<? extends Activity> controller = CONTROLLERS.get(activity);
        if (controller == null) {
            throw new IllegalStateException("not opened through AppHost: " + activity);
        }
        controller.pause().resume();
        idle();
    }

    /** Closes child and hands its result to parent, which comes back to the front. */
    public static void finishTo(Activity child, Activity parent, Intent startedWith) {
        ActivityController<? extends Activity> controller = CONTROLLERS.remove(child);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        shadowOf(parent).receiveResult(startedWith, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        resume(parent);
    }

    /** Runs the main looper, its clock moving with the real one, while the app's requests come back. */
    public static void runFor(long millis) {
        waitFor(() -> false, millis);
    }

    /** Runs the main looper (its clock moving with the real one) until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(20);
        }
        idle();
        return condition.getAsBoolean();
    }

    /**
     * Runs the main looper until no request of the app is on its way (at most 20 s), so that no
     * answer of an earlier screen or test reaches the objects of the next one.
     */
    private static void finishRequests() {
        waitFor(() -> {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    if (frame.getClassName().equals("com.telroren.app.framework.connection.ConnectionThread")) {
                        return false;
                    }
                }
            }
            return true;
        }, 20000);
    }

    /** Moves the looper's clock on at once, so delayed tasks become due. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String str(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts a member sees on the screen, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The visible texts of a view tree, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The first visible view below view whose text is text (a Button first, when buttonsOnly). */
    public static View find(View view, String text, boolean buttonsOnly) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && (!buttonsOnly || view instanceof Button)
                && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View hit = find(group.getChildAt(i), text, buttonsOnly);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** The root views of every window that is open (activities, dialogs, popup windows), oldest first. */
    @SuppressWarnings("unchecked")
    public static List<View> windowViews() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether a window's root is an activity's (a dialog's window has the dialog's context). */
    private static boolean isScreen(View root) {
        return root.getClass().getName().equals("com.android.internal.policy.DecorView")
                && ((Window) field(root, "mWindow")).getContext() instanceof Activity;
    }

    /** The texts of the open windows that are not screens (the app's alerts, dialogs, popups), oldest first. */
    public static List<String> popupTexts() {
        List<String> texts = new ArrayList<>();
        for (View root : windowViews()) {
            if (!isScreen(root)) {
                collect(root, texts);
            }
        }
        return texts;
    }

    /** Taps the control with this text in the newest popup window or dialog that has one. */
    public static boolean clickPopup(String text) {
        List<View> roots = windowViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (isScreen(roots.get(i))) {
                continue;
            }
            View hit = find(roots.get(i), text, true);
            if (hit == null) {
                hit = find(roots.get(i), text, false);
            }
            if (hit != null) {
                hit.performClick();
                idle();
                return true;
            }
        }
        return false;
    }

    /** Lays the screen out at phone size, so lists bind their rows. */
    public static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        idle();
    }

    /** The row views of a list, laid out tall enough for all of them to bind. */
    public static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The first row of a list that shows this text, or a name with more after a comma ("Amy, 29"), or null. */
    public static View row(RecyclerView list, String text) {
        for (View row : rows(list)) {
            for (String shown : texts(row)) {
                if (shown.equals(text) || shown.startsWith(text + ",")) {
                    return row;
                }
            }
        }
        return null;
    }

    /** Taps the main screen's drawer row that shows this title; fails when there is none. */
    public static void tapDrawerRow(Activity main, int titleRes) {
        ListView list = main.findViewById(R.id.lvDrawer);
        String title = main.getString(titleRes);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(title)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("the drawer has no row " + title);
    }

    /** Puts a chat message into the stand-in server's state, as if from sender; returns it for more fields. */
    public static StubServer.Message message(StubServer server, String from, String to, String text, long time) {
        synchronized (server) {
            StubServer.Message message = new StubServer.Message();
            message.pkey = "TEST" + server.messages.size();
            message.from = from;
            message.to = to;
            message.text = text;
            message.time = time;
            server.messages.add(message);
            return message;
        }
    }

    /** Registers the billing stand-in as the Play Store's billing service, as the device would offer it. */
    public static void installBillingStandIn() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName("com.android.vending", InAppBillingServiceStandIn.class.getName());
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addServiceIfNotPresent(name);
        try {
            packages.addIntentFilterForService(name, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        IBinder binder = Robolectric.buildService(InAppBillingServiceStandIn.class).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, binder);
    }

    /** Reads a field of the app's object (declared in its class or a superclass). */
    public static Object field(Object target, String name) {
        try {
            return declared(target.getClass(), name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a static field of the app's (what a new process would start with). */
    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            declared(type, name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field declared(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Draws the screen into a PNG file (needs the native graphics mode). */
    public static void writePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Hands a new intent to a running screen, as the system does for a single-top (or clear-top) start. */
    public static void newIntent(Activity activity, Intent intent) {
        ActivityController<? extends Activity> controller = CONTROLLERS.get(activity);
        if (controller == null) {
            throw new IllegalStateException("not opened through AppHost: " + activity);
        }
        controller.newIntent(intent);
        idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
