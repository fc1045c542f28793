/*
 * Decides when to prompt the user to turn notifications back on, and shows that prompt.
 * showEnableNotificationAlert checks a time gap and a show count kept in SharedPreferences,
 * compares the device and in-app notification switches, records the attempt, and hands off to
 * ShowNotificationAlert. ShowNotificationAlert waits for a live current activity, then shows an
 * alert that links to the device or app settings. Two static flags are shared across these calls:
 * IsAlertShown blocks a second prompt while one is pending or open, and IsAllDisable marks that
 * both switches were off, so onActivityResume can notice the device switch coming back on.
 */
package com.telroren.app.content.global;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import com.telroren.app.R;
import com.telroren.app.content.MyApplication;
import com.telroren.app.content.activity.setting.SettingActivity;
import com.telroren.app.content.module.Member;
import com.telroren.app.framework.alertview.weDateAlertView;
import com.telroren.app.framework.notification.NotificationsUtils;

import java.util.Calendar;

public class AppNotificationSetting {
    /**
     * Pref keys for the time of the last recorded prompt, in epoch milliseconds, and for how many
     * prompts have been recorded.
     */
    private static final String FlagOfShowNotificationTime = "FlagOfShowNotificationTime";
    private static final String FlagOfShowNotificationAlert = "FlagOfShowNotificationAlert";
    /**
     * Set only when both the device and app switches were off at the last prompt.
     */
    private static boolean IsAllDisable = false;
    /**
     * Set when an alert is scheduled; cleared by either button, or when the delayed show finds no
     * usable activity.
     */
    private static boolean IsAlertShown = false;

    public static int getShowNotificationAlertMaxCount() {
        // Limit on how many prompts are recorded, with 5 as the fallback passed to
        // getIntegerValue.
        return AppBuildInType.SharedBuildType().getIntegerValue(AppBuildInType.NotificationSetting_ShowAlertCount, 5);
    }

    public static int getShowNotificationALertIgnoreTime() {
        // Minimum gap between prompts in minutes, with 5 as the fallback.
        return AppBuildInType.SharedBuildType().getIntegerValue(AppBuildInType.NotificationSetting_ShowAlertInterval, 5);
    }

    public static void showEnableNotificationAlert() {
        if (IsAlertShown)
            return;

        Activity mainActivity = MyApplication.getApplication().mCurrentActivity;
        // Reads the prefs file named after the app through the current activity, which is
        // dereferenced here and so must not be null.
        SharedPreferences prefs = mainActivity.getSharedPreferences(mainActivity.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        long nowTime = Calendar.getInstance().getTimeInMillis();

        if (prefs.contains(FlagOfShowNotificationTime)) {
            // Example: with a 5 minute gap, a prompt recorded 4 minutes ago gives nowTime - 300000
            // <= lastTime, so the method returns. Only after more than 5 minutes does checking
            // continue.
            long lastTime = prefs.getLong(FlagOfShowNotificationTime, nowTime);
            // The interval is in minutes; the times are in milliseconds.
            if (nowTime - getShowNotificationALertIgnoreTime() * 60 * 1000L <= lastTime)
                return;
        }

        // The count grows only when a prompt is recorded below, so once it reaches the maximum no
        // more prompts appear until clearSharedPreferences runs.
        int showTotal = prefs.getInt(FlagOfShowNotificationAlert, 0);
        if (showTotal >= getShowNotificationAlertMaxCount())
            return;

        Member member = AppGlobal.mMember();

        Boolean deviceNotificationDisable = !NotificationsUtils.isNotificationEnabled(mainActivity);
        Boolean appNotificationDisable = member.isDisableNotification();

        // With both switches on, nothing is recorded and no prompt appears. Time and count are
        // saved before the alert is shown, so a prompt that is still delayed already counts.
        if (deviceNotificationDisable || appNotificationDisable) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(FlagOfShowNotificationTime, nowTime);
            editor.putInt(FlagOfShowNotificationAlert, showTotal + 1);
            editor.apply();

            IsAllDisable = false;
            // Both switches off points to the device settings and sets IsAllDisable. Only the app
            // switch off points to the app's settings screen. Only the device switch off points to
            // the device settings. Any gender other than female, ignoring case, gets the male
            // wording.
            if (deviceNotificationDisable && appNotificationDisable) {
                IsAllDisable = true;
                ShowNotificationAlert(true, !member.mGender.toLowerCase().equals("female"));
            } else if (appNotificationDisable) {
                ShowNotificationAlert(false, !member.mGender.toLowerCase().equals("female"));
            } else {
                ShowNotificationAlert(true, !member.mGender.toLowerCase().equals("female"));
            }
        }
    }

    public static void pushToAppNotificationSetting(Activity activity) {
        Intent intent = new Intent(activity, SettingActivity.class);
        intent.putExtra("NotificationSetting", true);
        activity.startActivity(intent);
    }

    public static void ShowNotificationAlert(boolean isPopUpToDevice, boolean isMale) {
        Boolean isDelayPromptBox = false;

        // Retries while there is no current activity, or it is finishing, or on API 17 and later
        // it is destroyed.
        if (MyApplication.getApplication().mCurrentActivity == null) {
            isDelayPromptBox = true;
        } else if (MyApplication.getApplication().mCurrentActivity.isFinishing()) {
            isDelayPromptBox = true;
        } else if (Build.VERSION.SDK_INT >= 17 && MyApplication.getApplication().mCurrentActivity.isDestroyed()) {
            isDelayPromptBox = true;
        }

        if (isDelayPromptBox) {
            final boolean pPopUpToDevice = isPopUpToDevice;
            final boolean pIsMale = isMale;
            // Handlers here bind to the calling thread's Looper, so this method must be called
            // from a thread that has one; the retry repeats every 500 ms until an activity is
            // usable.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ShowNotificationAlert(pPopUpToDevice, pIsMale);
                }
            }, 500);

            return;
        }

        String promptString = "";
        if (isPopUpToDevice) {
            promptString = isMale ? MyApplication.getApplication().getResources().getString(R.string.notification_setting_device_male) : MyApplication.getApplication().getResources().getString(R.string.notification_setting_device_female);
        } else {
            promptString = isMale ? MyApplication.getApplication().getResources().getString(R.string.notification_setting_app_male) : MyApplication.getApplication().getResources().getString(R.string.notification_setting_app_female);
        }

        // Set before the 1 s delay, so calls to showEnableNotificationAlert return at once while
        // the alert is pending.
        IsAlertShown = true;
        final String finalPromptString = promptString;
        final boolean isDevice = isPopUpToDevice;
        final boolean finalIsMale = isMale;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity current = MyApplication.getApplication().mCurrentActivity;
                // The activity can close or change during the delay; the flag is cleared and the
                // whole wait starts over.
                if (current == null || current.isFinishing() || (Build.VERSION.SDK_INT >= 17 && current.isDestroyed())) {
                    IsAlertShown = false;
                    ShowNotificationAlert(isDevice, finalIsMale);
                    return;
                }
                // The alert is not cancelable, so only the two buttons close it, and both clear
                // IsAlertShown.
                new weDateAlertView(MyApplication.getApplication().mCurrentActivity)
                        .setTitle(R.string.general_message)
                        .addMessage(finalPromptString)
                        .addButton(R.string.notification_setting_cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                IsAlertShown = false;
                            }
                        })
                        .addButton(R.string.notification_setting_goto_setting, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                IsAlertShown = false;
                                // isDevice selects the device's notification settings; otherwise
                                // SettingActivity opens with the NotificationSetting extra.
                                if (isDevice) {
                                    NotificationsUtils.pushToDeviceNotificationSetting(MyApplication.getApplication().mCurrentActivity);
                                } else {
                                    pushToAppNotificationSetting(MyApplication.getApplication().mCurrentActivity);
                                }
                            }
                        })
                        .setCancelable(false)
                        .show(MyApplication.getApplication().mCurrentActivity);
            }
        }, 1000);
    }

    public static void UpdateAppNotificationSetting(Activity activity) {
    }

    public static void onActivityResume() {
        // Acts only after a prompt where both switches were off; once device notifications are on
        // again the flag clears, and later resumes skip the check.
        if (!IsAllDisable)
            return;

        Activity activity = MyApplication.getApplication().mCurrentActivity;
        if (NotificationsUtils.isNotificationEnabled(activity)) {
            IsAllDisable = false;
            UpdateAppNotificationSetting(activity);
        }
    }

    /**
     * Removing both keys resets the limits: the next showEnableNotificationAlert skips the time
     * check and counts from 0.
     */
    public static void clearSharedPreferences() {
        Activity mainActivity = MyApplication.getApplication().mCurrentActivity;
        // The file showEnableNotificationAlert keeps its flags in (named by app_name).
        SharedPreferences prefs = MyApplication.getApplication().getSharedPreferences(MyApplication.getApplication().getString(R.string.app_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(FlagOfShowNotificationTime);
        editor.remove(FlagOfShowNotificationAlert);
        editor.apply();
    }
}
