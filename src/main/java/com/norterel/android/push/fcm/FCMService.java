/*
 * Shows a notification for each incoming Firebase message while a shared static flag says the app
 * is in the background. The flag starts true, so messages that arrive before any setAppBackground
 * call are shown.
 */
package com.norterel.android.push.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMService extends FirebaseMessagingService
{
	private static boolean mAppBackground = true;

	public static void setAppBackground(boolean background)
	{
		mAppBackground = background;
	}

	@Override public void onMessageReceived(RemoteMessage message)
	{
		if(mAppBackground)
		{
			RemotePushService.showNotification(this, message.getData().get("message"));
		}
	}
}
