package com.mirabex.tunekast3;

import android.content.Intent;
import android.os.Looper;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.StartActivity;
import com.mirabex.tunekast3.utils.StationLoaderHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.concurrent.Callable;

import stationserver.StationServer;

import static org.robolectric.Shadows.shadowOf;

/** Runs the app as its launcher does, against the station server stand-in. */
public class AppRunner {
	public final StationServer server = StationServer.start(0);

	public AppRunner() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Frames run only when a test moves the clock, so endless animations don't move it.
		ShadowChoreographer.setPaused(true);
	}

	public String url(String file) {
		return server.getBaseUrl() + "/" + file;
	}

	/** Starts the launcher on the given profile and returns the main screen it opens. */
	public ActivityController<MainActivity> startMain(String profileFile) {
		StationLoaderHelper.setLastStationProfileUrl(RuntimeEnvironment.getApplication(), url(profileFile));
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = waitFor(() -> shadowOf(start).getNextStartedActivity());
		return Robolectric.buildActivity(MainActivity.class, next).setup();
	}

	/** Runs the main looper until the condition gives a value (work on other threads posts to it). */
	public static <T> T waitFor(Callable<T> condition) {
		try {
			for (int i = 0; i < 500; i++) {
				idle();
				T value = condition.call();
				if (value != null && !Boolean.FALSE.equals(value)) {
					return value;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("condition not met");
	}

	/**
	 * Runs the main looper frame by frame for 200 ms: paused frames, and the messages that wait
	 * behind their barriers, run only as the clock moves.
	 */
	public static void idle() {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	public void stop() {
		ShadowChoreographer.setPaused(false);
		server.stop();
	}
}
