/*
 * Extends the support-library notification builder with a target Activity class, and posts
 * notifications that open that Activity when tapped. createNotification presets a builder, and
 * callers then set content and call setResultClass. pushNotification wraps an Intent for that
 * class in a task-stack PendingIntent, attaches it as the content intent and posts through
 * NotificationManager under the given id.
 */
package com.telroren.app.framework.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.telroren.app.R;

public class ETNotification extends NotificationCompat.Builder {
	private Class<?> resultClass;
	private Context context;
	
	/**
	 * Returns ETNotification rather than the base builder so it can start a chain; it must be
	 * called before pushNotification, which builds the Intent from this class.
	 */
	public ETNotification setResultClass(Class<?> resultClass) {
		this.resultClass = resultClass;
		return this;
	}
	
	public Class<?> getResultClass() {
		return this.resultClass;
	}

	public ETNotification(Context context) {
		super(context);
		this.context = context;
	}

	public static void pushNotification(int id, ETNotification notification) {
        Log.w("Pushing", "In");
		// Creates an Intent for the Activity
        Intent resultIntent = new Intent(notification.context, notification.resultClass);
        resultIntent.putExtra("Key", "Value");

        // Reuses an existing instance of the Activity instead of stacking a new one
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Creates the PendingIntent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(notification.context);

        // Adds the Intent to the task stack
        stackBuilder.addNextIntent(resultIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT means intents to the same class share one
        // PendingIntent, whose extras are replaced on each push.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        NotificationManager mNotificationManager =
                (NotificationManager) notification.context.getSystemService(Context.NOTIFICATION_SERVICE);

        notification.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(id, notification.build());
	}
	
	/**
	 * The builder must be an ETNotification; any other builder fails the cast with
	 * ClassCastException.
	 */
	public static void pushNotification(int id, NotificationCompat.Builder notification) {
		pushNotification(id, (ETNotification) notification);
	}

	public static ETNotification createNotification(Context context) {
		ETNotification mBuilder = new ETNotification(context);
		mBuilder.setContentTitle(context.getString(R.string.app_name));
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(soundUri);
		// Green light, on for 300 ms and off for 1000 ms.
		mBuilder.setLights(Color.GREEN, 300, 1000);
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setAutoCancel(true);

		return mBuilder;
	}
}
