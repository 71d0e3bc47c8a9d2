/*
 * The game's entry activity builds on SimpleActivity to add logging, ads, social, billing and push
 * wiring. onCreate configures RemoteLog and a process-wide crash handler first. It then hands
 * JNIApp its properties before the superclass's onCreate, which forwards to JNIApp, runs.
 * Lifecycle overrides keep the FacebookPlatform helper, the IronSource SDK and the push service's
 * background flag in step with the activity. The listener callbacks turn launch milestones into
 * RemoteLog lines, start and stop its launch timeout tracker, and end the process after a native
 * signal.
 */
package com.norterel.android.poolshark3d;

import android.content.Intent;
import android.os.Bundle;

import com.norterel.android.facebook.FacebookPlatform;
import com.norterel.android.iab.IAB;
import com.norterel.android.jgxcore.SimpleActivity;
import com.norterel.android.push.fcm.FCMService;
import com.norterel.android.push.fcm.RemotePushService;
import com.ironsource.mediationsdk.IronSource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends SimpleActivity
{
	FacebookPlatform mFacebookPlatform = null;
	IAB mIAB = null; //In-App Billing

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		// Runs first so that every later log line, including one from a crash during startup, has
		// a destination and game id.
		RemoteLog.setup("http://applog.example:10051/log/jsError.jsp", "105");
		RemoteLog.log("AppLaunch|event=onCreate");
		
		// setup handler for uncaught exception 
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override public void uncaughtException(Thread t, Throwable e)
			{
				String stacktrace = null;
				ByteArrayOutputStream baous = new ByteArrayOutputStream();
				try
				{
					// Writes the stack trace into memory so it can be sent as one string. If that
					// fails, the message alone is sent.
					e.printStackTrace(new PrintStream(baous));
					stacktrace = baous.toString();
				}
				catch (Exception e1) 
				{
					e1.printStackTrace();
				}
				finally
				{
					try
					{
						baous.close();
					} 
					catch (Exception e2){}
				}
				
				if(null != stacktrace)
				{
					RemoteLog.log(String.format("UncaughtException|error=%s", stacktrace));
				}
				else
				{
					RemoteLog.log(String.format("UncaughtException|error=%s", e.getMessage()));
				}
				
				// kill the process after 2 seconds
				try 
				{
					//exit 
					Timer _timer = new Timer();
					// The kill runs 2000 ms later on a timer thread, which gives RemoteLog's
					// background post time to go out before the process ends.
					TimerTask _task = new TimerTask() {
						public void run() 
						{
							android.os.Process.killProcess(android.os.Process.myPid());
							System.exit(0);
						}
					};
					_timer.schedule(_task, 2000);
				}
				catch (Exception e3) 
				{
					e3.printStackTrace();
				}
			}
		});
			
		// Set before super.onCreate, because SimpleActivity.onCreate is what calls
		// mMainApp.onCreate.
		mMainApp.setProperty("AdMobAppId", "ca-app-pub-0000000000000000~0000000000");
		mMainApp.setProperty("AdMobInterstitialAdId", "ca-app-pub-0000000000000000/0000000000");
		mMainApp.setProperty("AdMobRewardedVideoAdId", "ca-app-pub-0000000000000000/0000000001");
		mMainApp.setProperty("FontName", "ARLRDBD.TTF");
		mMainApp.setProperty("AutoHideSplashScreen", "false");
		
		try 
		{
			// Only a Language resource equal to "TW" swaps in Traditional Chinese texts for the
			// unpack messages. A missing resource is caught and leaves JNIApp's defaults.
			if(getResources().getText(R.string.Language).equals("TW"))
			{
		        mMainApp.setProperty("Preparing", "正在準備遊戲數據……");
		        mMainApp.setProperty("Extracting", "正在展開遊戲數據……");
		        mMainApp.setProperty("ExtractError", "展開遊戲數據錯誤,請重試。");
			}
		} catch (Exception e) {}
		
		super.onCreate(savedInstanceState);
		
		// Created after super.onCreate, so the activity is fully set up first. onResume and
		// onPause use these without null checks and rely on onCreate having run.
		mFacebookPlatform = new FacebookPlatform(this);
		mIAB = new IAB(this, kPayURL);
		
		RemotePushService.setMainActivity(this);
	}

	@Override protected void onDestroy()
	{
		super.onDestroy();
		
		// After the superclass teardown, which runs mMainApp.onDestroy, the whole process is
		// killed and the VM exits.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	@Override public void onResume()
	{	
		RemoteLog.log("onResume");
		super.onResume();
		
		mFacebookPlatform.onResume();
		FCMService.setAppBackground(false);
  
		IronSource.onResume(this);
	}

	@Override protected void onPause()
	{
		RemoteLog.log("AppSwitchOut");
		super.onPause();
		
		mFacebookPlatform.onPause();
		FCMService.setAppBackground(true);

	    IronSource.onPause(this);
	}
	
	@Override public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
		// Losing window focus also marks the app as in the background for the push service, not
		// only onPause.
		FCMService.setAppBackground(!hasFocus);
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent extra_data) 
	{
		super.onActivityResult(requestCode, resultCode, extra_data);
		mFacebookPlatform.handleActivityResult(requestCode, resultCode, extra_data);
		mIAB.onActivityResult(requestCode, resultCode, extra_data);
	}

	@Override public void onAppStart()
	{
		// The version code and OpenUDID are copied from mMainApp before logging, because every
		// RemoteLog line carries them.
		RemoteLog.setVersionCode(mMainApp.mVersionCode);
		RemoteLog.setOpenUDID(mMainApp.mOpenUDID);
		RemoteLog.log("AppLaunch|event=onAppStart");
	}

	@Override public void onUnpackStart()
	{
		RemoteLog.setVersionCode(mMainApp.mVersionCode);
		RemoteLog.setOpenUDID(mMainApp.mOpenUDID);
		// The logged text differs from the method name ("Uppack"); any log filter must match it as
		// written.
		RemoteLog.log("UppackStart");
		
		mFacebookPlatform.logEvent("UnpackStart");
		mFacebookPlatform.logFlush();
	}

	@Override public void onUnpackEnd()
	{
		RemoteLog.setVersionCode(mMainApp.mVersionCode);
		RemoteLog.setOpenUDID(mMainApp.mOpenUDID);
		RemoteLog.log("UppackEnd");
		
		mFacebookPlatform.logEvent("UnpackEnd");
		mFacebookPlatform.logFlush();
	}
	
	@Override public void onUnpackFailed(String reason)
	{
		RemoteLog.setVersionCode(mMainApp.mVersionCode);
		RemoteLog.setOpenUDID(mMainApp.mOpenUDID);
		RemoteLog.log("UnpackFailed");
		
		// Sent to the Facebook helper too, and flushed at once so the event goes out without
		// waiting for a later batch.
		mFacebookPlatform.logEvent("UnpackFailed");
		mFacebookPlatform.logFlush();
	}

	@Override public void onGLSurfaceCreated()
	{
		RemoteLog.log("AppLaunch|event=onGLSurfaceCreated");
	}

	@Override public void onAppInit(int screen_width, int screen_height)
	{
		RemoteLog.log(String.format("AppLaunch|event=onAppInit|screen=%d,%d", screen_width, screen_height));
	}

	@Override public void onAppInitDone()
	{
		RemoteLog.log("AppLaunch|event=onAppInitDone");
	}

	@Override public void onFirstStep()
	{
		RemoteLog.log("AppLaunch|event=onFirstStep");
	}

	@Override public void onFirstStepDone()
	{
		RemoteLog.log("AppLaunch|event=onFirstStepDone");
		// Arms a 6000 ms timer. If onFinish200Step has not called stop() by then, RemoteLog
		// reports a launch timeout.
		RemoteLog.startTrack(6000);
	}

	@Override public void onFinish200Step()
	{
		RemoteLog.log("AppLaunch|event=onFinish200Step");
		// Marks launch as done: it suppresses the pending timeout report and discards the buffered
		// debug lines.
		RemoteLog.stop();
	}
	
	/**
	 * Lets only the first splash hide be logged; later calls are ignored.
	 */
	private boolean mFirstSplashHide = true;
	@Override public void onHideSplashScreen()
	{
		if(mFirstSplashHide)
		{
			mFirstSplashHide = false;
			RemoteLog.log("AppLaunch|event=onHideSplashScreen");
		}
	}

	@Override public void onNativeSignal(int signal, String callstack) 
	{
		RemoteLog.log(String.format("NativeSignal|signal=%d|callstack=%s", signal, callstack));

		try 
		{
			//exit 
			Timer _timer = new Timer();
			TimerTask _task = new TimerTask() 
			{
				public void run() {
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
				}
			};
			// Same 2000 ms delayed kill as the crash handler, so the signal report can be posted
			// first.
			_timer.schedule(_task, 2000);
		}
		catch (Exception e) 
		{
			e.printStackTrace();	
		}
	}

	@Override public void setEngineState(int newstate)
	{
		RemoteLog.setEngineState(newstate);
	}
	
  	@Override public void onDBOut(String log) 
  	{
		RemoteLog.onDBOut(log);
	}
  	
  	
	final String kPayURL = "http://pay.example:10021/monitor/google";
}
