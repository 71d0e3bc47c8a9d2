package com.norterel.android.poolshark3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest
{
	@Test public void unpackEventsReachFacebookAppEvents() throws Exception
	{
		FacebookSdk.setIsDebugEnabled(true);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		ActivityController<MainActivity> game = Game.launch();
		for(String event : new String[] { "UnpackStart", "UnpackEnd" })
		{
			Game.waitFor(() -> ShadowLog.getLogsForTag("FacebookSDK.AppEvents").stream().anyMatch(log -> log.msg.contains("\"_eventName\":\"" + event + "\"")));
		}
		game.pause().resume();
		game.get().onActivityResult(64206, Activity.RESULT_OK, new Intent());
	}

	@Test public void onlyAPaidPurchaseReachesThePayServer() throws Exception
	{
		MainActivity activity = Game.launch().get();
		activity.onActivityResult(1001, Activity.RESULT_CANCELED, purchase("cancelled", 0));
		activity.onActivityResult(1001, Activity.RESULT_OK, purchase("declined", 1));
		activity.onActivityResult(1001, Activity.RESULT_OK, purchase("paid", 0));
		Game.waitFor(() -> Game.received("/monitor/google INAPP_PURCHASE_DATA={\"orderId\":\"paid\"} INAPP_DATA_SIGNATURE=signed paid"));
		Thread.sleep(200);
		assertFalse(Game.received("cancelled") || Game.received("declined"));
	}

	@Test public void pushShowsANotificationOnlyWhileTheGameIsInTheBackground() throws Exception
	{
		ActivityController<MainActivity> game = Game.launch();
		NotificationManager manager = game.get().getSystemService(NotificationManager.class);
		game.pause();
		assertEquals(1, Game.logged("AppSwitchOut"));
		push(game.get(), "Your turn");
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Your turn", shadowOf(notification).getContentText());
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		manager.cancelAll();
		game.resume();
		push(game.get(), "Your turn");
		assertEquals(0, shadowOf(manager).size());
	}

	private static Intent purchase(String order, int response)
	{
		return new Intent().putExtra("RESPONSE_CODE", response).putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"" + order + "\"}").putExtra("INAPP_DATA_SIGNATURE", "signed " + order);
	}

	// through the service that the manifest registers for Firebase's messages
	private static void push(Activity activity, String text) throws Exception
	{
		Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName()).putExtra("message", text);
		String name = activity.getPackageManager().resolveService(message, 0).serviceInfo.name;
		Robolectric.buildService(Class.forName(name).asSubclass(Service.class), message).create().startCommand(0, 1);
	}
}
