/*
 * The first use of the class installs an exit policy and starts the HTTP server once per JVM.
 * launch builds MainActivity through setup, and waitFor polls a condition while draining the main
 * looper so that posted UI work runs. The other helpers read the requests the server received, the
 * hyperjgx log lines and the current content view, or drive renderer frames by hand.
 */
package com.norterel.android.poolshark3d;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import server.StubServer;

// Test helper: the stand-in server, and MainActivity's screen, logs and renderer as Android's GL thread drives it
class Game
{
	static
	{
		// the crash handler, onNativeSignal and onDestroy end the process: here that stops only the asking thread
		System.setSecurityManager(new SecurityManager()
		{
			// Every other permission check passes, so installing the manager changes only how
			// exits are handled.
			@Override public void checkPermission(Permission permission) {}
			@Override public void checkExit(int status)
			{
				if(!"main".equals(Thread.currentThread().getName()))
				{
					for(;;)
					{
						LockSupport.park();
					}
				}
			}
		});
		try
		{
			StubServer.start();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static ActivityController<MainActivity> launch()
	{
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	// launched, unpacked, and showing the game view
	static ActivityController<MainActivity> launchGame() throws InterruptedException
	{
		ActivityController<MainActivity> game = launch();
		waitFor(() -> screen(game.get()) instanceof FrameLayout);
		return game;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Checks up to 500 times, 20 ms apart, which is about 10 seconds. Idling the main looper
		// runs the Handler posts and runOnUiThread work queued on it between checks.
		for(int i = 0; !condition.getAsBoolean(); ++i)
		{
			assertTrue("timed out", i < 500);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static boolean received(String... texts)
	{
		// All the texts must appear in the same received request, not spread across several.
		return StubServer.mReceived.stream().anyMatch(line -> Arrays.stream(texts).allMatch(line::contains));
	}

	static List<String> logs()
	{
		return ShadowLog.getLogsForTag("hyperjgx").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	static int logged(String text)
	{
		// Counts matching lines, not occurrences within a line.
		return (int)logs().stream().filter(log -> log.contains(text)).count();
	}

	static View screen(MainActivity activity)
	{
		return ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static void frames(MainActivity activity, int count)
	{
		activity.mMainApp.onSurfaceCreated(null, null);
		activity.mMainApp.onSurfaceChanged(null, 480, 800);
		for(int i = 0; i < count; ++i)
		{
			activity.mMainApp.onDrawFrame(null);
		}
	}
}
