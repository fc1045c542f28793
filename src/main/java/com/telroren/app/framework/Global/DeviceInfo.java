package com.telroren.app.framework.Global;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.telroren.app.content.MyApplication;

import java.util.UUID;

/**
 * Describes the app build and the device for the requests that report them (version name and
 * code, a per-install vendor id, OS version and device model).
 */
public class DeviceInfo {

    private static final String kPrefs_DeviceInfo = "DeviceInfo";
    private static final String kPrefs_VendorID = "VendorID";

    // Kept once read, and used alone when there is no application to store it in.
    private static String sVendorID = null;

    /**
     * The versionName of the installed package, or "" when it cannot be read.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        if (info != null && info.versionName != null) {
            return info.versionName;
        }
        return "";
    }

    /**
     * The versionCode of the installed package, or 0 when it cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        if (info != null) {
            return info.versionCode;
        }
        return 0;
    }

    /**
     * A random id made on first use and kept in preferences, so it stays the same for this
     * install and changes after a reinstall or a data wipe.
     */
    public static synchronized String getVentorID() {
        if (sVendorID != null) {
            return sVendorID;
        }

        MyApplication application = MyApplication.getApplication();
        if (application == null) {
            // Not stored: before the application exists the id only lives for this process.
            sVendorID = UUID.randomUUID().toString();
            return sVendorID;
        }

        SharedPreferences prefs = application.getSharedPreferences(kPrefs_DeviceInfo, Context.MODE_PRIVATE);
        String vendorID = prefs.getString(kPrefs_VendorID, null);
        if (vendorID == null || vendorID.isEmpty()) {
            vendorID = UUID.randomUUID().toString();
            prefs.edit().putString(kPrefs_VendorID, vendorID).apply();
        }
        sVendorID = vendorID;
        return sVendorID;
    }

    /**
     * The Android release, e.g. "9".
     */
    public static String getDeviceOSVersion() {
        return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
    }

    /**
     * Manufacturer and model, e.g. "Samsung SM-G960F"; the manufacturer is not repeated when the
     * model already starts with it.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return (capitalize(manufacturer) + " " + model).trim();
    }

    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static PackageInfo getPackageInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }
}
