/*
 * Builds and posts the push notification. setMainActivity records the activity class that a tap
 * opens, held statically for the messaging service.
 */
package com.norterel.android.push.fcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class RemotePushService
{
	private static Class<?> mMainActivityClass = null;

	public static void setMainActivity(Activity activity)
	{
		mMainActivityClass = activity.getClass();
	}

	// a notification with the message's text that opens the game
	static void showNotification(Context context, String text)
	{
		// With no recorded class, the package's launch intent is used instead.
		Intent intent = null != mMainActivityClass ? new Intent(context, mMainActivityClass) : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel that already exists leaves it in place, so it is safe to repeat this
		// on every notification.
		manager.createNotificationChannel(new NotificationChannel("push", "Push", NotificationManager.IMPORTANCE_DEFAULT));
		// The fixed id 1 makes each new push replace the previous notification instead of adding
		// another.
		manager.notify(1, new Notification.Builder(context, "push")
				.setSmallIcon(android.R.drawable.sym_def_app_icon)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(text)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
				.build());
	}
}
