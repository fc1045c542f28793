package com.telroren.app.framework.gcm.shortcutbadger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Puts the unread count on the launcher icon through the badge broadcast that launchers with
 * badge support listen to (launchers without it ignore the broadcast). A count of 0 removes the
 * badge. Same calls as the old launcher-badge library API: setBadge(context, n) and
 * with(context).count(n).
 */
public class ShortcutBadger {

    private static final String INTENT_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";
    private static final String INTENT_EXTRA_BADGE_COUNT = "badge_count";
    private static final String INTENT_EXTRA_PACKAGENAME = "badge_count_package_name";
    private static final String INTENT_EXTRA_ACTIVITY_NAME = "badge_count_class_name";

    private final Context mContext;

    private ShortcutBadger(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static ShortcutBadger with(Context context) {
        return new ShortcutBadger(context);
    }

    /**
     * Shows badgeCount on the launcher icon; 0 or less clears it.
     */
    public static void setBadge(Context context, int badgeCount) {
        with(context).count(badgeCount);
    }

    /**
     * Shows count on the launcher icon; 0 or less clears it. Nothing is sent when the app has no
     * launcher activity to carry a badge.
     */
    public void count(int count) {
        ComponentName launcher = getLauncherComponent();
        if (launcher == null) {
            return;
        }
        Intent intent = new Intent(INTENT_ACTION);
        intent.putExtra(INTENT_EXTRA_BADGE_COUNT, Math.max(0, count));
        intent.putExtra(INTENT_EXTRA_PACKAGENAME, launcher.getPackageName());
        intent.putExtra(INTENT_EXTRA_ACTIVITY_NAME, launcher.getClassName());
        mContext.sendBroadcast(intent);
    }

    private ComponentName getLauncherComponent() {
        PackageManager pm = mContext.getPackageManager();
        Intent launchIntent = pm == null ? null : pm.getLaunchIntentForPackage(mContext.getPackageName());
        return launchIntent == null ? null : launchIntent.getComponent();
    }
}
