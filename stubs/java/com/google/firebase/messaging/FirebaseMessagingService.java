// Stand-in for Firebase Messaging's service (the served one needs AndroidX): a started service that
// hands the MESSAGING_EVENT intent's extras to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
	public void onMessageReceived(RemoteMessage message) {}

	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		onMessageReceived(new RemoteMessage(intent.getExtras()));
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override public IBinder onBind(Intent intent)
	{
		return null;
	}
}
