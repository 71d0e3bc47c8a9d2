/*
 * Tests MainActivity end to end against the local HTTP server and the log lines that Game
 * collects. The tests share one JVM, so static state such as RemoteLog's fields, the server's
 * received list and audio threads started by earlier tests carry across tests. Several tests wait,
 * with Game.waitFor or fixed sleeps, for work done on other threads.
 */
package com.norterel.android.poolshark3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioTrack;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.norterel.android.jgxcore.JNIAudio;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test public void launchLogsToTheServerWithTheAppsIdentity() throws Exception
	{
		MainActivity activity = Game.launch().get();
		// The window must have FLAG_KEEP_SCREEN_ON once setup finishes.
		assertTrue(0 != (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		Game.waitFor(() -> Game.received("gameid=105 error=|AppLaunch|event=onCreate|"));
		// The id in the server request must match the one JNIApp stored.
		Game.waitFor(() -> Game.received("|AppLaunch|event=onAppStart|", "|OpenUDID=" + activity.mMainApp.mOpenUDID + "|VersionCode=1|"));
	}

	@Test public void framesRunTheLaunchCallbacksInOrder() throws Exception
	{
		MainActivity activity = Game.launchGame().get();
		// 199 frames leave the step count one short of 200, so onFinish200Step has not fired yet;
		// the next draw fires it.
		Game.frames(activity, 199);
		assertEquals(0, Game.logged("event=onFinish200Step"));
		activity.mMainApp.onDrawFrame(null);
		String logs = String.join("\n", Game.logs());
		int at = 0;
		// Each event must be logged exactly once and appear later in the joined log than the event
		// before it. onFirstStep| carries the bar so that it does not also match onFirstStepDone.
		for(String event : new String[] { "onGLSurfaceCreated", "onAppInit|screen=480,800", "onAppInitDone", "onFirstStep|", "onHideSplashScreen", "onFirstStepDone", "onFinish200Step" })
		{
			assertEquals(event, 1, Game.logged("event=" + event));
			int next = logs.indexOf("event=" + event);
			assertTrue(event, at < next);
			at = next;
		}
		// Child 1 is the splash image added over the GL view. Its hiding is posted to the UI
		// thread, hence the wait.
		Game.waitFor(() -> View.GONE == ((FrameLayout)Game.screen(activity)).getChildAt(1).getVisibility());
	}

	@Test public void unpackRunsOncePerVersion() throws Exception
	{
		MainActivity first = Game.launchGame().get();
		assertEquals("placeholder game data\n", Files.readString(new File(first.getFilesDir(), "data/game.dat").toPath()));
		// A second launch in the same test finds the stored version and skips copying, so each
		// unpack log appears once and the stored id is reused.
		MainActivity second = Game.launchGame().get();
		assertEquals(1, Game.logged("UppackStart"));
		assertEquals(1, Game.logged("UppackEnd"));
		assertEquals(first.mMainApp.mOpenUDID, second.mMainApp.mOpenUDID);
	}

	@Config(qualifiers = "zh-rTW")
	@Test public void failedUnpackShowsTheErrorInTheDevicesLanguage() throws Exception
	{
		// a file where the data folder goes
		new File(RuntimeEnvironment.getApplication().getFilesDir(), "data").createNewFile();
		// mkdirs cannot turn the file into a folder, so opening an output file under it throws and
		// the failure text for this locale is shown.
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
			// Tracks seen before init is set belong to earlier engines and are ignored from then
			// on.
			if(!init.get())
			{
				earlier.add(track);
			}
			else if(!earlier.contains(track))
			{
				written.add(data);
			}
		});
		ActivityController<MainActivity> game = Game.launchGame();
		// The pause lets earlier tracks write and be recorded before counting starts.
		Thread.sleep(200);
		init.set(true);
		Game.frames(game.get(), 1);
		Game.waitFor(() -> 2 < written.size());
		byte[] data = written.get(1);
		int peak = 0;
		for(int i = 0; i < data.length; i += 2)
		{
			// Samples are 16-bit little-endian: bytes 0x58 then 0x1B give 0x1B58, which is 7000.
			// The 0xff mask keeps a negative low byte from filling the high bits.
			peak = Math.max(peak, Math.abs((short)((data[i + 1] << 8) | (data[i] & 0xff))));
		}
		assertTrue(7000 < peak);
		// After the pause, 200 ms lets writes already in progress finish. The list is then cleared
		// and 300 ms of silence is required.
		game.pause();
		Thread.sleep(200);
		written.clear();
		Thread.sleep(300);
		assertEquals(0, written.size());
		game.resume();
		Game.waitFor(() -> !written.isEmpty());
		// a stop while a long track is still being set up ends its thread
		Supplier<Long> tracks = () -> Thread.getAllStackTraces().values().stream().filter(trace -> Arrays.toString(trace).contains("JNIAudioTrack")).count();
		// Audio track threads are counted by JNIAudioTrack in their stack traces, and after
		// stopDevice the count must fall back to the earlier number.
		long playing = tracks.get();
		JNIAudio audio = new JNIAudio();
		audio.reset(8000, 2000000, 1);
		audio.startDevice();
		Thread.sleep(2);
		audio.stopDevice();
		Game.waitFor(() -> playing == tracks.get());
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
		// The report must hold the exception text and a frame from this class, which shows that
		// the stack trace was sent.
		Game.waitFor(() -> Game.received("UncaughtException|error=java.lang.IllegalStateException: cue ball lost", "at com.norterel.android.poolshark3d.MainActivityTest"));
	}

	@Test public void launchTrackingReportsTicksAndDebugLinesUntilStopped() throws Exception
	{
		// The statics are reset because earlier tests in this JVM leave them changed.
		RemoteLog.mIsAfter200 = false;
		RemoteLog.mTickCount = 0;
		RemoteLog.mDBOuts.clear();
		RemoteLog.setEngineState(100);
		RemoteLog.setEngineState(100);
		RemoteLog.onDBOut("first line");
		RemoteLog.startTrack(50);
		// The state was set twice and one debug line queued, and the timeout report must carry
		// both.
		Game.waitFor(() -> Game.received("event=timeout|tick=2|state=100|", "dbout=first line\r\n"));
		RemoteLog.mIsAfter200 = false;
		RemoteLog.stop();
		RemoteLog.setEngineState(42);
		// After stop, state 42 and a new track must produce no log within 300 ms.
		RemoteLog.startTrack(10);
		Thread.sleep(300);
		assertEquals(0, Game.logged("state=42|"));
	}

	@Test public void unpackEventsReachFacebookAppEvents() throws Exception
	{
		FacebookSdk.setIsDebugEnabled(true);
		// With debug and APP_EVENTS logging on, each logged event shows up in the
		// FacebookSDK.AppEvents log as JSON with its _eventName.
		FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		ActivityController<MainActivity> game = Game.launch();
		for(String event : new String[] { "UnpackStart", "UnpackEnd" })
		{
			Game.waitFor(() -> ShadowLog.getLogsForTag("FacebookSDK.AppEvents").stream().anyMatch(log -> log.msg.contains("\"_eventName\":\"" + event + "\"")));
		}
		// The pause, resume and activity result are only run through, and nothing after them is
		// asserted, so the test fails here only on an exception.
		game.pause().resume();
		game.get().onActivityResult(64206, Activity.RESULT_OK, new Intent());
	}

	@Test public void onlyAPaidPurchaseReachesThePayServer() throws Exception
	{
		MainActivity activity = Game.launch().get();
		// Only the third result passes IAB's checks: the first has RESULT_CANCELED and the second
		// a response code of 1.
		activity.onActivityResult(1001, Activity.RESULT_CANCELED, purchase("cancelled", 0));
		activity.onActivityResult(1001, Activity.RESULT_OK, purchase("declined", 1));
		activity.onActivityResult(1001, Activity.RESULT_OK, purchase("paid", 0));
		Game.waitFor(() -> Game.received("/monitor/google INAPP_PURCHASE_DATA={\"orderId\":\"paid\"} INAPP_DATA_SIGNATURE=signed paid"));
		// The sleep gives the rejected results time to arrive, if they were sent, before their
		// absence is checked.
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
		// While the game is resumed, the same push must post nothing.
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
		// The service class is found from the MESSAGING_EVENT intent filter. It is then created
		// and started with the message intent so that onStartCommand delivers the message.
		String name = activity.getPackageManager().resolveService(message, 0).serviceInfo.name;
		Robolectric.buildService(Class.forName(name).asSubclass(Service.class), message).create().startCommand(0, 1);
	}
}
