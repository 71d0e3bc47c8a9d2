package com.norterel.android.poolshark3d;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// The program's start (not a test): MainActivity through create, start, resume, a few frames, pause and stop
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test public void run() throws Exception
	{
		ActivityController<MainActivity> game = Game.launchGame();
		Game.frames(game.get(), 3);
		Thread.sleep(500);
		game.pause().stop();
		Game.waitFor(() -> Game.received("AppSwitchOut"));
		Thread.sleep(500);
	}
}
