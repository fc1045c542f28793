/*
 * Receives Firebase data messages, copies their key/value payload into a Bundle and hands it to
 * every registered listener. While the app is in the background, it also counts received messages
 * in the "weDate" preferences to set a prompt flag. In the background it also posts a system
 * notification through the SendNotification task, which loads an optional circular image off the
 * main thread and then builds the notification. In the foreground no notification is posted; a
 * sound plays instead when the sound setting is on. Listeners live in a static list guarded by its
 * own lock, and notification ids come from a shared static counter.
 */
package com.telroren.app.framework.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;
import com.telroren.app.R;
import com.telroren.app.content.MyApplication;
import com.telroren.app.content.activity.main.SplashActivity;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.framework.gcm.shortcutbadger.ShortcutBadger;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "PlayServiceGCMReceiver";

    /**
     * Keys of boolean settings stored in the "weDate" preferences. Every read here defaults to
     * false when the key is absent.
     */
    public static final String fLagOfIsUseWebApp = "IsUseWebApp";
    public static final String fLagOfEnableNotificationSound = "EnableNotificationSound";
    public static final String fLagOfEnableNotificationVibrate = "EnableNotificationVibrate";

    /**
     * Preference keys for the background message counter and the two prompt flags updated in
     * onMessageReceived.
     */
    public static final String flagOfReceiveCount = "ReceiveNotificationCount";
    public static final String flagOfShowPromptView = "ReceiveNotificationPromptViewShown";
    public static final String flagOfShowPromptViewOnNext = "ReceiveNotificationPromptViewShowOnNext";

    /**
     * The list is static, so listeners added anywhere in the process get messages from whichever
     * service instance is running. Every access locks the list itself.
     */
    private static ArrayList<PlayServiceGCMReceiverListener> listeners = new ArrayList<>();
    public interface PlayServiceGCMReceiverListener{
        public void didPlayServiceReceiverReceiveMessage(Bundle data);
    }

    /**
     * Advanced after each posted notification, so every notification gets a new id and none
     * replaces an earlier one. Being static, it starts again at 100 whenever the process is
     * recreated.
     */
    private static int nextNotificationId = 100;

    /**
     * Duplicates are not checked. A listener added twice receives each message twice, and one
     * removeListener call removes only one of its entries.
     */
    public static void addListener(PlayServiceGCMReceiverListener listener){
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public static void removeListener(PlayServiceGCMReceiverListener listener){
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage  message) {
        String from = message.getFrom();

        // Every data entry is copied as a string. Listeners and the notification therefore see
        // exactly the keys of the data payload.
        Bundle data = new Bundle();
        Map<String, String> bundle = message.getData();

        for (Map.Entry<String, String> entry : bundle.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            data.putString(key, value);
        }
        /*check receive fcm between app in background*/
        if (MyApplication.getApplication(this).isForeground() == false) {
            // Counts background messages until the prompt is due. With a stored count of 8, count
            // becomes 9 and is saved. With a stored 9, count becomes 10; the count is not saved,
            // and ShowPromptViewOnNext is set instead. Once either prompt flag is true, nothing
            // here changes any more.
            SharedPreferences spf = this.getSharedPreferences("weDate", 0);
            Boolean isShown = spf.getBoolean(flagOfShowPromptView, false);
            Boolean isShowOnNext = spf.getBoolean(flagOfShowPromptViewOnNext, false);
            int count = spf.getInt(flagOfReceiveCount, 0) + 1;
            if (isShown == false && isShowOnNext == false) {
                if (count < 10) {
                    SharedPreferences.Editor editor = spf.edit();
                    editor.putInt(flagOfReceiveCount, count);
                    editor.apply();
                } else {
                    SharedPreferences.Editor editor = spf.edit();
                    editor.putBoolean(flagOfShowPromptViewOnNext, true);
                    editor.apply();//set prompt dialog on next time
                }
            }
        }

        // Listeners run on a copy of the list. A listener that adds or removes listeners during
        // its callback then cannot disturb the loop, and the lock is not held while listeners run.
        ArrayList<PlayServiceGCMReceiverListener> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<>(listeners);
        }
        for (PlayServiceGCMReceiverListener listener : snapshot) {
            listener.didPlayServiceReceiverReceiveMessage(data);
        }

        SharedPreferences sp_Settings = MyFcmListenerService.this.getSharedPreferences("weDate",
                0);

        // Both settings default to false, so with nothing stored the notification has neither
        // sound nor vibration.
        final boolean isPlaySound = sp_Settings.getBoolean(fLagOfEnableNotificationSound, false);
        final boolean isVibrate = sp_Settings.getBoolean(fLagOfEnableNotificationVibrate,
                false);

        // The sound plays here only in the foreground, where no notification is posted.
        if (isPlaySound && MyApplication.getApplication(this).isForeground()) {
            playNotificationSound();
        }

        if (!MyApplication.getApplication(this).isForeground()) {
            // AsyncTask must be executed from the main thread, so the task is started through a
            // handler on the main looper rather than from this callback's thread.
            new Handler(getMainLooper()).post(new Runnable() {
                public void run() {
                    SendNotification sendNotification = new SendNotification(MyFcmListenerService.this, isPlaySound, isVibrate);
                    sendNotification.setBundle(data);
                    sendNotification.execute();
                }
            });
        }
    }


    /**
     * Plays the default notification sound once. Any exception, including one from a null ringtone
     * when no default sound is available, is printed and ignored.
     */
    private void playNotificationSound()
    {
        try {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), alarmSound);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles one message. doInBackground fetches the optional image, then onPostExecute builds
     * and posts the notification on the main thread. setBundle must be called before execute,
     * because both steps read mBundle.
     */
    private class SendNotification extends AsyncTask<String, Void, Bitmap>
    {
        private Context mContext;
        private Boolean mIsPlaySound;
        private Boolean mIsVibrate;
        private Bundle mBundle;
        private Bitmap mBitmap;

        /**
         * Payload keys read for the notification title, text and image.
         */
        private static final String Flag_Title = "title";
        private static final String Flag_Message = "message";
        private static final String Flag_ImageURL = "image";

        public SendNotification(Context context, Boolean isPlaySound, Boolean isVibrate)
        {
            mContext = context;
            mIsPlaySound = isPlaySound;
            mIsVibrate = isVibrate;
        }

        public void setBundle(Bundle bundle)
        {
            mBundle = bundle;
        }

        @Override
        protected Bitmap doInBackground(String... params)
        {
            // Picasso's get() blocks, which is allowed here because this runs on the task's worker
            // thread. When the image key is absent or loading fails, null is returned and
            // onPostExecute uses a bundled icon instead.
            if(mBundle.containsKey(Flag_ImageURL))
            {
                try {
                    String url = mBundle.getString(Flag_ImageURL);
                    Bitmap myBitmap = Picasso
                            .with(mContext)
                            .load(AppGlobal.getPhotoUrl(url))
                            .transform(new CropCircleTransformation())
                            .get();
                    return myBitmap;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            } else{
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            super.onPostExecute(bitmap);

            boolean isPlaySound = mIsPlaySound;
            boolean isVibrate =  mIsVibrate;
            String messageTitle = mBundle.getString(Flag_Title);
            String messageBody = mBundle.getString(Flag_Message);
            Set<String> keySet = mBundle.keySet();

            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            for (String aKeySet : keySet) {
                // Every payload entry is passed on as a string extra so SplashActivity can see
                // which message was tapped. A null value becomes the text "null".
                intent.putExtra(aKeySet, "" + mBundle.get(aKeySet));
            }
            // PendingIntents are matched by action, not by extras. With request code 0, this
            // unique action keeps each tap intent from reusing an earlier one's extras.
            intent.setAction(Long.toString(System.currentTimeMillis()));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);

            // This Notification only collects the default bits. Starting from 0 means no sound or
            // vibration unless a setting below adds it.
            Notification notification = new Notification();

            notification.defaults = 0;

            if(isPlaySound)
                notification.defaults |= Notification.DEFAULT_SOUND;

            if(isVibrate)
                notification.defaults |= Notification.DEFAULT_VIBRATE;

            // The payload can name its own channel, but only when all three channel keys are
            // present. Otherwise the fixed default channel is used.
            String chlName = "Notification",  chlDesc= "Notification", chlID = "channelID";
            if(mBundle != null){
                if(mBundle.containsKey("chlName") && mBundle.containsKey("chlDesc") && mBundle.containsKey("chlID")){
                    chlName = mBundle.getString("chlName");
                    chlDesc = mBundle.getString("chlDesc");
                    chlID = mBundle.getString("chlID");
                }
            }
            // On API 26 and above, the channel must exist before the builder posts with its id.
            createNotificationChannel(chlID, chlName, chlDesc);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, chlID)
                    .setContentTitle(messageTitle)
                    .setContentText(messageBody)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                    .setAutoCancel(true);
            if(isPlaySound) {
                notificationBuilder.setSound(defaultSoundUri);
            }
            notificationBuilder.setContentIntent(pendingIntent)
                    .setDefaults(notification.defaults)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setSmallIcon(R.drawable.notification_smallicon);
            // A failed or absent image falls back to the bundled notification icon, so the
            // notification always has a large icon.
            if(bitmap != null){
                notificationBuilder.setLargeIcon(bitmap);
            } else{
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_icon));
            }

            // For chat messages, the launcher badge is set from the "badge" value. A missing or
            // non-numeric badge throws, and the exception is ignored, leaving the badge unchanged.
            if(keySet.contains("isChatNotification")){
                try{
                    final int count = Integer.valueOf(mBundle.get("badge").toString());
                    ShortcutBadger.with(getApplicationContext()).count(count);
                }catch (Exception e){}
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Post-increment uses the current id, then advances it. In a new process, the first
            // two notifications get ids 100 and 101.
            notificationManager.notify(nextNotificationId++, notificationBuilder.build());
        }

        private void sendNotification()
        {
        }

        /**
         * Does nothing below API 26, where channels do not exist. Importance is raised to high
         * before the channel is registered, so it is registered with high importance.
         */
        private void createNotificationChannel(String chlID, String chlName, String chlDesc){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                // Create the NotificationChannel, but only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(chlID, chlName, importance);
                channel.setDescription(chlDesc);
                channel.enableVibration(true);
                channel.setShowBadge(false);
                channel.setImportance(NotificationManager.IMPORTANCE_HIGH);

                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                NotificationManager notificationManager = getSystemService(NotificationManager.class);

                notificationManager.createNotificationChannel(channel);
            }
        }

        /**
         * Deletes the channel with the given id on API 26 and above. Below that it does nothing.
         */
        private void removeNotificationChannel(String chlID){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.deleteNotificationChannel(chlID);
            }
        }

        /**
         * Opens the system settings screen for one notification channel of this app.
         */
        private void gotoSettingPage(String chlID){
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, chlID);
            startActivity(intent);
        }
    }


    /**
     * Create and show a simple notification containing the received message.
     *
     */
    private void sendNotification(Bundle data) {
        // Unlike SendNotification, this builds the notification on the calling thread with no
        // image download. It always sets the default sound, and defaults of -1 turn on every
        // default: sound, vibration and lights.
        SharedPreferences sp_Settings = MyFcmListenerService.this.getSharedPreferences("weDate",
                0);
        final boolean isUseWebApp = sp_Settings.getBoolean(fLagOfIsUseWebApp,
                false);

        String title = data.getString("title");
        String message = data.getString("message");
        Set<String> keySet = data.keySet();

        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
        for (String aKeySet : keySet) {
            intent.putExtra(aKeySet, "" + data.get(aKeySet));
        }
        intent.setAction(Long.toString(System.currentTimeMillis()));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setDefaults(-1)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Lollipop and later use the small logo as the status bar icon; older versions use the
        // full app icon.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            notificationBuilder.setSmallIcon(R.drawable.small_logo);
        } else {
            notificationBuilder.setSmallIcon(R.drawable.icon);
        }
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));

        // Same badge handling as in SendNotification. A missing or non-numeric badge is ignored.
        if(keySet.contains("isChatNotification")){
            try{
                final int count = Integer.valueOf(data.get("badge").toString());
                ShortcutBadger.with(getApplicationContext()).count(count);
            }catch (Exception e){}
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(nextNotificationId++, notificationBuilder.build());
    }
}
