// Stand-in for the IronSource ad SDK (not served): the two calls MainActivity makes, doing nothing.
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource
{
	public static void onResume(Activity activity) {}
	public static void onPause(Activity activity) {}
}
