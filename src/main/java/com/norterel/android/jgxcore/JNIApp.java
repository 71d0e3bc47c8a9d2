/*
 * Connects an Android activity to a native engine. onCreate sets up a persistent device id and
 * posts unpack, which copies bundled data once per version and then calls showGame to put a GL
 * view under a splash image. The GL thread's renderer calls then drive native init and per-frame
 * steps. Lifecycle, key and result events reach the engine as named nativeEvent calls, and each
 * launch stage is reported to the listener, from the UI, worker or GL thread depending on the
 * stage.
 */
package com.norterel.android.jgxcore;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.UUID;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class JNIApp implements GLSurfaceView.Renderer
{
	public interface MainActivityListener
	{
		void onAppStart();
		void onUnpackStart();
		void onUnpackEnd();
		void onUnpackFailed(String reason);
		void onGLSurfaceCreated();
		void onAppInit(int w, int h);
		void onAppInitDone();
		void onFirstStep();
		void onFirstStepDone();
		void onFinish200Step();
		void onHideSplashScreen();
		void onNativeSignal(int signal, String callstack);
		void setEngineState(int newstate);
		void onDBOut(String log);
	}

	// ------------------------------------------------------------------
	// VARS
	// ------------------------------------------------------------------

	public int mVersionCode = 0;
	/**
	 * A random UUID kept in the jgxcore preferences, so it stays the same across launches.
	 */
	public String mOpenUDID = "";

	private Activity mActivity = null;
	private MainActivityListener mListener = null;
	private SharedPreferences mPrefs = null;
	/**
	 * Read here for the Preparing, Extracting and ExtractError texts and the AutoHideSplashScreen
	 * flag. Missing keys fall back to the built-in English texts or leave the splash up.
	 */
	private HashMap<String, String> mProperties = new HashMap<String, String>();
	private JNIAudio mAudio = new JNIAudio();
	private GLSurfaceView mView = null;
	private ImageView mSplash = null;
	private boolean mInited = false;
	private int mStepCount = 0;

	// ------------------------------------------------------------------
	// ACTIVITY
	// ------------------------------------------------------------------

	public void onCreate(Activity activity, MainActivityListener listener)
	{
		mActivity = activity;
		mListener = listener;
		mPrefs = activity.getSharedPreferences("jgxcore", Activity.MODE_PRIVATE);
		try
		{
			// If the lookup throws, mVersionCode stays 0 and is still compared against the stored
			// unpacked version.
			mVersionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		}
		catch (Exception e) {}
		mOpenUDID = mPrefs.getString("OpenUDID", null);
		if(null == mOpenUDID)
		{
			mOpenUDID = UUID.randomUUID().toString();
			mPrefs.edit().putString("OpenUDID", mOpenUDID).commit();
		}
		mListener.onAppStart();

		// the activity finishes its own onCreate first: its unpack callbacks use what it creates there
		new Handler().post(this::unpack);
	}

	public void setProperty(String key, String value)
	{
		mProperties.put(key, value);
		// Kept locally too, because unpack and onDrawFrame read these values. Values set before
		// the posted unpack runs, such as in the rest of the activity's onCreate, reach its texts.
		nativeSetProperty(key, value);
	}

	public void onStart()
	{
		nativeEvent("onStart", 0, 0);
	}

	public void onStop()
	{
		nativeEvent("onStop", 0, 0);
	}

	public void onResume()
	{
		nativeEvent("onResume", 0, 0);
		mAudio.onResume();
		if(null != mView)
		{
			mView.onResume();
		}
	}

	public void onPause()
	{
		nativeEvent("onPause", 0, 0);
		mAudio.onPause();
		if(null != mView)
		{
			mView.onPause();
		}
	}

	public void onDestroy()
	{
		nativeEvent("onDestroy", 0, 0);
		mAudio.stopDevice();
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
		nativeEvent("onWindowFocusChanged", hasFocus ? 1 : 0, 0);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returns the engine's answer on whether it handled the key; the repeat count goes in the
		// second int.
		return nativeEvent("onKeyDown", keyCode, event.getRepeatCount());
	}

	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return nativeEvent("onKeyUp", keyCode, event.getRepeatCount());
	}

	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		return nativeEvent("onKeyLongPress", keyCode, event.getRepeatCount());
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		nativeEvent("onActivityResult", requestCode, resultCode);
	}

	public void onRequestPermissionsResult(int requestCode, String[] kinds, int[] grants)
	{
		nativePermissionsResult(requestCode, kinds, grants);
	}

	// ------------------------------------------------------------------
	// UNPACK: assets/data to the files folder, once per version
	// ------------------------------------------------------------------

	private void unpack()
	{
		// With no stored value the default -1 is compared, so a first launch with a non-negative
		// version code unpacks.
		if(mVersionCode == mPrefs.getInt("UnpackedVersion", -1))
		{
			showGame();
			return;
		}
		mListener.onUnpackStart();
		final TextView text = new TextView(mActivity);
		text.setText(mProperties.getOrDefault("Preparing", "Preparing game data..."));
		mActivity.setContentView(text);
		// Copying runs off the UI thread, and text changes are posted back with runOnUiThread
		// because views may only be touched on the UI thread.
		new Thread(() ->
		{
			mActivity.runOnUiThread(() -> text.setText(mProperties.getOrDefault("Extracting", "Extracting game data...")));
			try
			{
				File dir = new File(mActivity.getFilesDir(), "data");
				dir.mkdirs();
				byte[] buffer = new byte[8192];
				// Each entry under assets/data is copied flat into files/data and overwrites any
				// file of the same name.
				for(String name : mActivity.getAssets().list("data"))
				{
					try(InputStream in = mActivity.getAssets().open("data/" + name); OutputStream out = new FileOutputStream(new File(dir, name)))
					{
						// read returns -1 at the end of the stream, which ends the loop; each pass
						// writes the n bytes just read into the 8192-byte buffer.
						for(int n; 0 < (n = in.read(buffer));)
						{
							out.write(buffer, 0, n);
						}
					}
				}
				// The version is stored only after every file is copied. A failure part way leaves
				// the old value, so the next launch copies again.
				mPrefs.edit().putInt("UnpackedVersion", mVersionCode).commit();
				mListener.onUnpackEnd();
				mActivity.runOnUiThread(this::showGame);
			}
			catch (Exception e)
			{
				// On failure the error text stays on screen and showGame is not called for this
				// launch.
				mListener.onUnpackFailed(e.toString());
				mActivity.runOnUiThread(() -> text.setText(mProperties.getOrDefault("ExtractError", "Error extracting game data, please retry.")));
			}
		}).start();
	}

	private void showGame()
	{
		FrameLayout layout = new FrameLayout(mActivity);
		mView = new GLSurfaceView(mActivity);
		mView.setRenderer(this);
		layout.addView(mView);
		mSplash = new ImageView(mActivity);
		mSplash.setScaleType(ImageView.ScaleType.FIT_XY);
		mSplash.setImageResource(R.drawable.splash);
		// It is added after the GL view, so the splash draws on top and covers it until hidden.
		layout.addView(mSplash);
		mActivity.setContentView(layout);
	}

	// ------------------------------------------------------------------
	// RENDERER (GL thread)
	// ------------------------------------------------------------------

	@Override public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		mListener.onGLSurfaceCreated();
	}

	@Override public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		// Only the first size reaches nativeInit; a later size change, such as a rotation, is not
		// passed on.
		if(!mInited)
		{
			mInited = true;
			mListener.onAppInit(w, h);
			nativeInit(w, h, new File(mActivity.getFilesDir(), "data").getPath(), mAudio);
			mListener.onAppInitDone();
		}
	}

	@Override public void onDrawFrame(GL10 gl)
	{
		if(0 == mStepCount)
		{
			mListener.onFirstStep();
		}
		nativeStep();
		// After the increment, 1 marks the end of the first step and 200 the end of the 200th. For
		// example, frame 200 enters with 199 and leaves with 200, which fires onFinish200Step
		// once.
		if(1 == ++mStepCount)
		{
			mListener.onFirstStepDone();
			// Only the exact string true hides the splash; a missing property leaves it up.
			if("true".equals(mProperties.get("AutoHideSplashScreen")))
			{
				hideSplashScreen();
			}
		}
		else if(200 == mStepCount)
		{
			mListener.onFinish200Step();
		}
	}

	// ------------------------------------------------------------------
	// ENGINE CALLBACKS
	// ------------------------------------------------------------------

	private void hideSplashScreen()
	{
		// This can run on the GL thread from onDrawFrame, so the view change is posted to the UI
		// thread. The listener is told at once, before the splash is actually gone.
		mActivity.runOnUiThread(() -> mSplash.setVisibility(View.GONE));
		mListener.onHideSplashScreen();
	}

	private void setEngineState(int newstate)
	{
		mListener.setEngineState(newstate);
	}

	private void onDBOut(String log)
	{
		mListener.onDBOut(log);
	}

	private void onNativeSignal(int signal, String callstack)
	{
		mListener.onNativeSignal(signal, callstack);
	}

	private native void nativeSetProperty(String key, String value);
	private native void nativeInit(int w, int h, String dataPath, JNIAudio audio);
	private native void nativeStep();
	private native boolean nativeEvent(String event, int a, int b);
	private native void nativePermissionsResult(int requestCode, String[] kinds, int[] grants);
}
