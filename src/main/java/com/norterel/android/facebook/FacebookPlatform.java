/*
 * Wraps the Facebook SDK for one activity. The constructor initializes the SDK and builds an event
 * logger and a callback manager. The lifecycle methods mark the app active or inactive for app
 * events, and activity results are passed on to the callback manager.
 */
package com.norterel.android.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

public class FacebookPlatform
{
	private Activity mActivity = null;
	private AppEventsLogger mLogger = null;
	private CallbackManager mCallbackManager = null;

	public FacebookPlatform(Activity activity)
	{
		mActivity = activity;
		// the app id comes from the manifest's com.facebook.sdk.ApplicationId
		FacebookSdk.sdkInitialize(activity.getApplicationContext());
		// The logger is created only after sdkInitialize, because app events need an initialized
		// SDK.
		mLogger = AppEventsLogger.newLogger(activity);
		mCallbackManager = CallbackManager.Factory.create();
	}

	public void onResume()
	{
		AppEventsLogger.activateApp(mActivity);
	}

	public void onPause()
	{
		AppEventsLogger.deactivateApp(mActivity);
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public void logEvent(String name)
	{
		mLogger.logEvent(name);
	}

	public void logFlush()
	{
		mLogger.flush();
	}
}
