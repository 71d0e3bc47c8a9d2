/*
 * A base activity that passes each lifecycle, result, permission and key event to a JNIApp. It
 * registers itself as that app's listener. The native library loads once, when the class loads, so
 * native methods resolve before any instance runs. The listener callbacks do nothing here;
 * subclasses override the ones they need.
 */
package com.norterel.android.jgxcore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.WindowManager;

public class SimpleActivity extends AppCompatActivity implements JNIApp.MainActivityListener
{
	static
	{
		// Runs before any activity instance exists, so JNIApp and JNIAudio native calls can bind.
		System.loadLibrary("jgxcore");
	}

	// ------------------------------------------------------------------
	// VARS
	// ------------------------------------------------------------------

	public JNIApp mMainApp = new JNIApp();

	// ------------------------------------------------------------------
	// LIFE CYCLE OVERRIDES
	// ------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Keeps the display on for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Passes this activity both as the context and as the listener that receives the callbacks
		// below.
		mMainApp.onCreate(this, this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		mMainApp.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String kind[], int grant[])
	{
		super.onRequestPermissionsResult(requestCode, kind, grant);
		mMainApp.onRequestPermissionsResult(requestCode, kind, grant);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		mMainApp.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		mMainApp.onStop();
	}

	@Override
	protected void onResume() 
	{
		// The app hears resume before the superclass, and pause and destroy before their
		// superclass calls, unlike start and stop, which follow super.
		mMainApp.onResume();
		super.onResume();
	}

	@Override
	protected void onPause() 
	{
		mMainApp.onPause();
		super.onPause();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
		mMainApp.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onDestroy()
	{
		mMainApp.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The key events below return JNIApp's answer and never call super, so unhandled keys get
		// no default handling here.
		return mMainApp.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return mMainApp.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		return mMainApp.onKeyLongPress(keyCode, event);
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replaces the stored intent, so later getIntent() calls see the newest one rather than
		// the launch intent.
		setIntent(intent);
	}

	// ------------------------------------------------------------------
	// Main app callbacks
	// ------------------------------------------------------------------
	public void onAppStart(){}
	/**
	 * Empty defaults; MainActivity overrides them to log launch progress.
	 */
	public void onUnpackStart(){}
	public void onUnpackEnd(){}
	public void onUnpackFailed(String reason){}
	public void onGLSurfaceCreated(){}
	public void onAppInit(int w, int h){}
	public void onAppInitDone(){}
	public void onFirstStep(){}
	public void onFirstStepDone(){}
	public void onFinish200Step(){}
	public void onHideSplashScreen(){}
	public void onNativeSignal(int signal, String callstack){}
	public void setEngineState(int newstate){}
	public void onDBOut(String log){}
}
