package com.norterel.android.poolshark3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test public void launchLogsToTheServerWithTheAppsIdentity() throws Exception
	{
		MainActivity activity = Game.launch().get();
		assertTrue(0 != (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		Game.waitFor(() -> Game.received("gameid=105 error=|AppLaunch|event=onCreate|"));
		Game.waitFor(() -> Game.received("|AppLaunch|event=onAppStart|", "|OpenUDID=" + activity.mMainApp.mOpenUDID + "|VersionCode=1|"));
	}

	@Test public void framesRunTheLaunchCallbacksInOrder() throws Exception
	{
		MainActivity activity = Game.launch().get();
		Game.waitFor(() -> Game.screen(activity) instanceof FrameLayout);
		Game.frames(activity, 199);
		assertEquals(0, Game.logged("event=onFinish200Step"));
		activity.mMainApp.onDrawFrame(null);
		int at = 0;
		for(String event : new String[] { "onGLSurfaceCreated", "onAppInit|screen=480,800", "onAppInitDone", "onFirstStep|", "onHideSplashScreen", "onFirstStepDone", "onFinish200Step" })
		{
			assertEquals(event, 1, Game.logged("event=" + event));
			int next = String.join("\n", Game.logs()).indexOf("event=" + event);
			assertTrue(event, at < next);
			at = next;
		}
		Game.waitFor(() -> View.GONE == ((FrameLayout)Game.screen(activity)).getChildAt(1).getVisibility());
	}

	@Test public void unpackRunsOncePerVersion() throws Exception
	{
		MainActivity first = Game.launch().get();
		Game.waitFor(() -> Game.screen(first) instanceof FrameLayout);
		assertEquals("placeholder game data\n", Files.readString(new File(first.getFilesDir(), "data/game.dat").toPath()));
		MainActivity second = Game.launch().get();
		Game.waitFor(() -> Game.screen(second) instanceof FrameLayout);
		assertEquals(1, Game.logged("UppackStart"));
		assertEquals(1, Game.logged("UppackEnd"));
		assertEquals(first.mMainApp.mOpenUDID, second.mMainApp.mOpenUDID);
	}

	@Config(qualifiers = "zh-rTW")
	@Test public void failedUnpackShowsTheErrorInTheDevicesLanguage() throws Exception
	{
		// a file where the data folder goes
		new File(RuntimeEnvironment.getApplication().getFilesDir(), "data").createNewFile();
		MainActivity activity = Game.launch().get();
		Game.waitFor(() -> ((TextView)Game.screen(activity)).getText().equals("展開遊戲數據錯誤,請重試。"));
		assertEquals(1, Game.logged("UnpackFailed"));
	}

	@Test public void keysReachTheEngineAndItsAnswerComesBack()
	{
		MainActivity activity = Game.launch().get();
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
	}

	@Test public void soundPlaysTheEngineToneExceptWhilePaused() throws Exception
	{
		// only what this engine's track writes: earlier tests' engines play on
		Set<AudioTrack> earlier = ConcurrentHashMap.newKeySet();
		AtomicBoolean init = new AtomicBoolean();
		List<byte[]> written = new CopyOnWriteArrayList<byte[]>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) ->
		{
			if(!init.get())
			{
				earlier.add(track);
			}
			else if(!earlier.contains(track))
			{
				written.add(data);
			}
		});
		ActivityController<MainActivity> game = Game.launch();
		Game.waitFor(() -> Game.screen(game.get()) instanceof FrameLayout);
		Thread.sleep(200);
		init.set(true);
		Game.frames(game.get(), 1);
		Game.waitFor(() -> 2 < written.size());
		byte[] data = written.get(1);
		assertTrue(1000 < Math.abs((short)((data[41] << 8) | (data[40] & 0xff))));
		game.pause();
		Thread.sleep(200);
		written.clear();
		Thread.sleep(300);
		assertEquals(0, written.size());
		game.resume();
		Game.waitFor(() -> !written.isEmpty());
	}

	@Test public void uncaughtExceptionIsReportedWithItsStackTrace() throws Exception
	{
		Game.launch();
		Thread thread = new Thread(() ->
		{
			throw new IllegalStateException("cue ball lost");
		});
		thread.start();
		thread.join();
		Game.waitFor(() -> Game.received("UncaughtException|error=java.lang.IllegalStateException: cue ball lost", "at com.norterel.android.poolshark3d.MainActivityTest"));
	}

	@Test public void launchTrackingReportsTicksAndDebugLinesUntilStopped() throws Exception
	{
		RemoteLog.mIsAfter200 = false;
		RemoteLog.mTickCount = 0;
		RemoteLog.setEngineState(100);
		RemoteLog.setEngineState(100);
		RemoteLog.onDBOut("first line");
		RemoteLog.startTrack(50);
		Game.waitFor(() -> Game.received("event=timeout|tick=2|state=100|", "dbout=first line\r\n"));
		RemoteLog.mIsAfter200 = false;
		RemoteLog.stop();
		RemoteLog.setEngineState(42);
		RemoteLog.startTrack(10);
		Thread.sleep(300);
		assertEquals(0, Game.logged("state=42|"));
	}
}
