package com.telroren.app.framework.notification;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Reads whether the user lets this app post notifications, and opens the system page where they
 * can be turned on.
 */
public class NotificationsUtils {

    /**
     * False when the user has blocked this app's notifications in the system settings.
     */
    public static boolean isNotificationEnabled(Context context) {
        if (context == null) {
            return false;
        }
        try {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        } catch (RuntimeException e) {
            // Some systems refuse the check; assume enabled rather than nagging the user.
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Opens the system notification settings of this app (API 26+), or its app details page on
     * older systems, where notifications are switched.
     */
    public static void pushToDeviceNotificationSetting(Activity activity) {
        if (activity == null) {
            return;
        }
        String packageName = activity.getPackageName();
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Extras read by the settings app of Android 5 to 7.
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", packageName);
            intent.putExtra("app_uid", activity.getApplicationInfo().uid);
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", packageName, null));
        }

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Fall back to the app details page, which every system has.
            Intent detailIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            detailIntent.setData(Uri.fromParts("package", packageName, null));
            try {
                activity.startActivity(detailIntent);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        }
    }
}
