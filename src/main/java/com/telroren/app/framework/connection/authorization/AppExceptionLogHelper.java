/*
 * Collects exceptions in memory, keeps a copy in SharedPreferences and uploads them through
 * AppExceptionLogRequest. addException appends an entry and schedules a background save, and
 * loadAppExceptionLog restores the list from the stored text. uploadExceptionLogData sends a
 * snapshot once a token is selected. didAddExceptionLogFinished then drops the entries that
 * request marked as sent and saves again. The list and the saving and uploading flags are shared
 * across threads. addException, the save task, uploadExceptionLogData and
 * didAddExceptionLogFinished all synchronize on the helper instance.
 */
package com.telroren.app.framework.connection.authorization;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.telroren.app.content.MyApplication;
import com.telroren.app.framework.connection.ETUrlConnection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

public class AppExceptionLogHelper implements AppExceptionLogRequest.AppExceptionLogRequestDelegate {
    private static final String Flag_AppExceptionLogs = "Flag_AppExceptionLogs";
    /**
     * Separator between JSON entries in the stored text; for example, two logs are stored as
     * "{...}||{...}".
     */
    private static final String Split_AppExceptionLogs = "||";

    private static AppExceptionLogHelper sAppExceptionLogHelper;

    /**
     * Creates one shared instance on the first call.
     */
    public static AppExceptionLogHelper SharedHelper() {
        if (sAppExceptionLogHelper == null) {
            sAppExceptionLogHelper = new AppExceptionLogHelper();
        }
        return sAppExceptionLogHelper;
    }

    private boolean isSaving = false;
    private boolean hasNewException = false;
    private boolean isUploading = false;
    private Context mContext;

    private ArrayList<AppExceptionLog> mAppExceptionLogs;
    private AppExceptionLogRequest mAppExceptionLogRequest;

    public AppExceptionLogHelper() {
        mAppExceptionLogs = new ArrayList<>();
        mAppExceptionLogRequest = new AppExceptionLogRequest();
        mAppExceptionLogRequest.mDelegate = this;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Falls back to the current activity when no context was set. With neither available, save and
     * load do nothing.
     */
    private Context getContext() {
        if (mContext != null) {
            return mContext;
        }

        if (MyApplication.getApplication().mCurrentActivity != null) {
            return MyApplication.getApplication().mCurrentActivity;
        }
        return null;
    }

    public synchronized void addException(String exURL, Exception ex) {
        AppExceptionLog appExceptionLog = new AppExceptionLog();
        appExceptionLog.exDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        // getClass().toString() yields "class " followed by the fully qualified class name.
        appExceptionLog.exType = ex.getClass().toString();
        appExceptionLog.exDetails = Log.getStackTraceString(ex);
        appExceptionLog.exURL = exURL;
        appExceptionLog.appVersion = ETUrlConnection.sAppVersion;
        appExceptionLog.osVersion = ETUrlConnection.sDeviceOSVersion;

        mAppExceptionLogs.add(appExceptionLog);
        hasNewException = true;
        // A save is scheduled only when none is pending. Otherwise the pending save picks up this
        // entry, because toSaveString serializes the whole list at the moment it runs.
        if (hasNewException && !isSaving) {
            hasNewException = false;
            isSaving = true;

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // Taking the helper's lock makes the save wait until addException returns. It
                    // also stops the other synchronized methods from changing the list while it is
                    // serialized.
                    synchronized (AppExceptionLogHelper.this) {
                        saveAppExceptionLog();
                        isSaving = false;
                    }
                }
            });
        }
    }

    private void saveAppExceptionLog() {
        if (getContext() == null) {
            return;
        }

        // Save and load both use the "weDate" preferences file, private to the app.
        SharedPreferences sharedPref = getContext().getSharedPreferences("weDate", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(Flag_AppExceptionLogs, toSaveString());
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();

        //Added exception log again
        if (hasNewException) {
            hasNewException = false;
            saveAppExceptionLog();
        }
    }

    public void loadAppExceptionLog() {
        if (getContext() == null) {
            return;
        }

        SharedPreferences sharedPref = getContext().getSharedPreferences("weDate", Context.MODE_PRIVATE);
        if (sharedPref.contains(Flag_AppExceptionLogs)) {
            // This replaces the in-memory list, so entries added before this call and not yet
            // saved are lost.
            mAppExceptionLogs = toArrayList(sharedPref.getString(Flag_AppExceptionLogs, ""));
        } else {
            mAppExceptionLogs = new ArrayList<>();
        }
    }

    public String toSaveString() {
        // An empty list saves as an empty string, which toArrayList reads back as an empty list.
        if (mAppExceptionLogs.size() == 0) {
            return "";
        }

        String result = "";
        for (int i = 0; i < mAppExceptionLogs.size(); i++) {
            AppExceptionLog appExceptionLog = mAppExceptionLogs.get(i);
            result += (result.isEmpty() ? "" : Split_AppExceptionLogs) + appExceptionLog.toJSONString();
        }

        return result;
    }

    public ArrayList<AppExceptionLog> toArrayList(String saveString) {
        ArrayList<AppExceptionLog> appExceptionLogs = new ArrayList<>();
        if (saveString.isEmpty()) {
            return appExceptionLogs;
        }

        // Pattern.quote is needed because split takes a regex and "|" means alternation there.
        // Unquoted, the pattern matches empty text and would split between every character.
        String[] jsonStrings = saveString.split(Pattern.quote(Split_AppExceptionLogs));
        for (int i = 0; i < jsonStrings.length; i++) {
            // Entries that fail to parse are skipped, so one damaged entry does not lose the
            // others.
            try {
                AppExceptionLog appExceptionLog = new AppExceptionLog(jsonStrings[i]);
                appExceptionLogs.add(appExceptionLog);
            } catch (Exception error) {}
        }
        return appExceptionLogs;
    }

    public void LogInfo() {
        Log.e("ChungTest", "LogException:" + toSaveString());
    }

    public synchronized void uploadExceptionLogData() {
        // Returns at once when there is nothing to send or an upload is in flight. isUploading
        // stays set until didAddExceptionLogFinished runs.
        if (mAppExceptionLogs.size() == 0 || isUploading) {
            return;
        }

        // Without a selected token nothing is sent, and the logs stay queued.
        if (TokenHelper.Selected_TokenInfo == null) {
            return;
        }

        isUploading = true;

        if (mAppExceptionLogRequest == null) {
            mAppExceptionLogRequest = new AppExceptionLogRequest();
            mAppExceptionLogRequest.mDelegate = this;
        }

        // The request walks a copy, as adds and the finished callback change the list meanwhile.
        final ArrayList<AppExceptionLog> uploadingLogs = new ArrayList<AppExceptionLog>(mAppExceptionLogs);
        // The request runs on an AsyncTask pool thread, not on the caller's thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                mAppExceptionLogRequest.doAddException(uploadingLogs);
            }
        });
    }

    @Override
    public synchronized void didAddExceptionLogFinished(boolean isSuccess) {
        // On failure the entries stay in the list with exSent already set, and the next upload
        // sends them again along with any newer ones.
        isUploading = false;
        if (isSuccess) {
            // Only entries the request flagged exSent are removed. The snapshot shares its objects
            // with this list, so entries added after the snapshot stay. The i-- keeps the index on
            // the element that moves into the removed slot.
            for (int i = 0; i < mAppExceptionLogs.size(); i++) {
                AppExceptionLog appExceptionLog = mAppExceptionLogs.get(i);

                if (appExceptionLog.exSent) {
                    mAppExceptionLogs.remove(appExceptionLog);
                    i--;
                }
            }
            // The saved copy drops the sent entries too, so the next launch does not resend them.
            saveAppExceptionLog();
        }
    }
}
