/*
 * Tests for AudioServiceController, using the injector's instance directly or the one an undrawn
 * MainActivity holds. They cover radio play and pause with metadata, volume clamping and mute,
 * pre-roll audio, breaking news, an episode with its own ad, fallback to a second stream, and the
 * alarm player. failing makes chosen URLs throw when set as a player's data source. playToEnd
 * moves looper time past the 60000 ms that players report here. The raw context and state numbers
 * asserted are the values the controller reports at each step. tearDown disposes the controller
 * before stopping the runner.
 */
package com.mirabex.tunekast3.controllers;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.AppRunner;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.StartActivity;
import com.mirabex.tunekast3.utils.StationLoaderHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceControllerTest {
	/**
	 * Prefix of the names getCurrentUiState returns; the tests append the state name.
	 */
	private static final String UI = "com.mirabex.WLSSAMAudioUiController.";
	private static final String STREAM = "http://127.0.0.1:1/stream.mp3";

	private AppRunner runner;
	private Application app;
	private AudioServiceController controller;

	@Before
	public void setUp() {
		runner = new AppRunner();
		app = RuntimeEnvironment.getApplication();
		controller = RoboGuice.getInjector(app).getInstance(AudioServiceController.class);
	}

	@After
	public void tearDown() {
		controller.dispose();
		runner.stop();
	}

	/**
	 * Runs the queued main-looper work without moving the clock forward.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void playToEnd() {
		// 61 seconds is one more than the 60000 ms players report, so the current track ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
	}

	private static void failing(String url) {
		// Registers an IOException that ShadowMediaPlayer throws when this URL is set as a data
		// source.
		ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("no answer"));
	}

	/**
	 * As AppRunner.startMain, but the main screen is not drawn: its endless player animations
	 * would move the clock on at every idle.
	 */
	private MainActivity startUndrawnMain() {
		// Stored as the last profile URL, so StartActivity loads this profile and then starts the
		// main screen.
		StationLoaderHelper.setLastStationProfileUrl(app, runner.url("profile.json"));
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = AppRunner.waitFor(() -> shadowOf(start).getNextStartedActivity());
		// visible() is left out of the lifecycle, which is what keeps the screen undrawn.
		return Robolectric.buildActivity(MainActivity.class, next).create().start().postCreate(null).resume().get();
	}

	@Test
	public void radioFromMainScreenButtonsPlaysPausesAndBroadcastsStreamMetadata() {
		// Carries the intent from the receiver callback to the test.
		final AtomicReference<Intent> metadata = new AtomicReference<Intent>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				metadata.set(intent);
			}
		}, new IntentFilter(MediaPlayerService.METADATA_RECEIVED), Context.RECEIVER_EXPORTED);
		MainActivity main = startUndrawnMain();
		controller = main.getAudioServiceController();
		idle();
		assertEquals(UI + "PlayRadio", controller.getCurrentUiState());
		assertEquals(runner.url("stream.mp3"), controller.getCurrentServiceUrl());

		// The ICY title the stand-in's stream carries (now_playing.txt) is broadcast.
		Intent intent = AppRunner.waitFor(metadata::get);
		assertEquals("Demo Artist - Demo Song", intent.getStringExtra(MediaPlayerService.METADATA));
		// Falls back to -1 when the extra is missing, so a missing type fails the assertion.
		assertEquals(CurrentMasterFactory.INTENT_DEFAULT, intent.getIntExtra("CurrentMasterIntentType", -1));

		main.findViewById(R.id.pause_image_button).performClick();
		idle();
		assertTrue(controller.isRadioStopped());
		assertEquals(View.VISIBLE, main.findViewById(R.id.pause_view_layout).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.play_view_layout).getVisibility());

		main.findViewById(R.id.play_image_button).performClick();
		// Buffering shows at once; playing only after the looper runs.
		assertEquals(UI + "BufferingRadio", controller.getCurrentUiState());
		idle();
		assertEquals(UI + "PlayRadio", controller.getCurrentUiState());
		assertEquals(View.VISIBLE, main.findViewById(R.id.play_view_layout).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.pause_view_layout).getVisibility());
	}

	@Test
	public void volumeIsClampedAndMuteRestoresIt() {
		MainActivity main = startUndrawnMain();
		controller = main.getAudioServiceController();
		int max = controller.getMaxVolume();
		// Out-of-range values clamp: max + 5 gives max and -3 gives 0.
		controller.setVolume(max + 5);
		assertEquals(max, controller.getVolume());
		controller.setVolume(-3);
		assertEquals(0, controller.getVolume());

		controller.setVolume(7);
		// Mute drops to 0, and the bottom mute button restores the 7 set before.
		main.findViewById(R.id.volume_bar_mute_image_view).performClick();
		assertEquals(0, controller.getVolume());
		main.findViewById(R.id.bottom_mute_image_view).performClick();
		assertEquals(7, controller.getVolume());
		final TextView label = main.findViewById(R.id.bottom_volume_menu_text_view);
		// Integer division, as the label is expected to use it: with a max of 15, 700 / 15 gives
		// "46%".
		final String percent = (7 * 100 / max) + "%";
		AppRunner.waitFor(() -> percent.equals(label.getText().toString()));
	}

	@Test
	public void preRollAudioPlaysBeforeTheStreamAndItsStopCodesDecideWhatFollows() {
		StateController state = controller.getStateController();
		// The second string is the pre-roll URL; the stream list comes first.
		controller.initialize(app, Collections.singletonList(STREAM), "http://127.0.0.1:1/ad.mp3", "", "");
		controller.playRadio();
		// Context 2 while the pre-roll plays; after its end the context is 0 and the pre-roll
		// state is 2.
		assertEquals(2, controller.getRawAudioServiceContext());
		assertTrue(controller.isPlayingNotRadio());
		idle();
		assertEquals(UI + "PlayRadio", controller.getCurrentUiState());
		assertTrue(state.isProcessingPreRollAudio());

		// End (1): the stream follows.
		playToEnd();
		assertEquals(0, controller.getRawAudioServiceContext());
		assertEquals(1, controller.getRawAudioServiceState());
		assertEquals(2, state.getPreRollAudioState());

		// Once played, the next start goes straight to the stream.
		controller.pauseRadio();
		// With the pre-roll state at 2, the next start goes straight to the stream.
		controller.playRadio();
		assertEquals(0, controller.getRawAudioServiceContext());

		// User stop (0): the radio pauses and nothing follows.
		controller.pauseRadio();
		// clearOnResume makes the pre-roll due again; pausing during it leaves context 2 and state
		// 0, so nothing follows.
		state.clearOnResume();
		controller.playRadio();
		idle();
		controller.pauseRadio();
		assertEquals(UI + "PauseRadio", controller.getCurrentUiState());
		assertEquals(0, controller.getRawAudioServiceState());
		assertEquals(2, controller.getRawAudioServiceContext());

		// Error (3): the stream follows.
		failing("http://127.0.0.1:1/bad_ad.mp3");
		controller.initialize(app, Collections.singletonList(STREAM), "http://127.0.0.1:1/bad_ad.mp3", "", "");
		state.clearOnResume();
		controller.playRadio();
		assertEquals(0, controller.getRawAudioServiceContext());
		assertEquals(STREAM, controller.getCurrentServiceUrl());
	}

	@Test
	public void breakingNewsCountsAsPlayedOnlyWhenItWasHeard() {
		StateController state = controller.getStateController();
		failing("http://127.0.0.1:1/bad_news.mp3");
		controller.initialize(app, Collections.singletonList(STREAM), "", "http://127.0.0.1:1/bad_news.mp3", "");
		controller.playRadio();
		assertEquals(STREAM, controller.getCurrentServiceUrl());
		// A news item that failed to play still reports as due.
		assertTrue(state.isBreakingNewsDue(SystemClock.elapsedRealtime(), 60000));

		controller.pauseRadio();
		state.clearOnResume();
		controller.initialize(app, Collections.singletonList(STREAM), "", "http://127.0.0.1:1/news.mp3", "");
		controller.playRadio();
		// Context 4 while breaking news plays; after it ends, the stream follows and the news is
		// no longer due.
		assertEquals(4, controller.getRawAudioServiceContext());
		idle();
		assertEquals(UI + "PlayRadio", controller.getCurrentUiState());
		playToEnd();
		assertEquals(STREAM, controller.getCurrentServiceUrl());
		assertFalse(state.isBreakingNewsDue(SystemClock.elapsedRealtime(), 60000));

		// Not due again: the next start plays the stream at once.
		controller.pauseRadio();
		state.clearOnResume();
		controller.playRadio();
		assertEquals(0, controller.getRawAudioServiceContext());
	}

	@Test
	public void episodePreRollThenEpisodeThenTheInterruptedRadio() {
		controller.initialize(app, Collections.singletonList(STREAM), "", "", "");
		controller.playRadio();
		idle();
		// Takes the episode id, its URL, then its ad URL; playing it interrupts the radio and
		// plays the ad first.
		controller.changeEpisodeUrl("ep1", "http://127.0.0.1:1/ep1.mp3", "http://127.0.0.1:1/ep_ad.mp3");
		controller.playEpisode();
		assertTrue(controller.isRadioInterrupted());
		assertEquals("http://127.0.0.1:1/ep_ad.mp3", controller.getCurrentServiceUrl());
		assertFalse(controller.isEpisodeAdComplete());
		idle();
		assertEquals(UI + "PlayEpisode", controller.getCurrentUiState());

		playToEnd();
		idle();
		assertEquals("http://127.0.0.1:1/ep1.mp3", controller.getCurrentServiceUrl());
		assertTrue(controller.isEpisodeAdComplete());
		assertTrue(controller.isEpisodeSame());
		assertEquals(60000, controller.getEpisodeDuration());

		controller.pauseEpisode();
		assertEquals(UI + "PauseEpisode", controller.getCurrentUiState());
		// State 3 after an episode pause; playing again resumes rather than restarting.
		assertEquals(3, controller.getRawAudioServiceState());
		controller.playEpisode();
		assertEquals(UI + "ResumeEpisode", controller.getCurrentUiState());

		// The episode's end brings the interrupted radio back.
		playToEnd();
		assertEquals(0, controller.getRawAudioServiceContext());
		assertTrue(controller.isRadioPlaying());
	}

	@Test
	public void streamErrorTriesTheOtherStreamThenReportsTheError() {
		String bad = "http://127.0.0.1:1/bad_stream.mp3";
		failing(bad);
		// Streams are tried in list order: the failing first one falls through to STREAM.
		controller.initialize(app, Arrays.asList(bad, STREAM), "", "", "");
		controller.playRadio();
		assertEquals(STREAM, controller.getCurrentServiceUrl());

		controller.pauseRadio();
		controller.initialize(app, Collections.singletonList(bad), "", "", "");
		// With no other stream left, the UI reports StreamError and the radio stays stopped.
		controller.playRadio();
		assertEquals(UI + "StreamError", controller.getCurrentUiState());
		assertTrue(controller.isRadioStopped());
	}

	@Test
	public void alarmLoopsUntilStopped() {
		final boolean[] prepared = {false};
		controller.prepareAlarm("beep.mp3", true, () -> prepared[0] = true);
		// The callback has already run when prepareAlarm returns.
		assertTrue(prepared[0]);
		controller.playAlarmLoop();
		MediaPlayer alarm = ReflectionHelpers.getField(controller, "alarmPlayer");
		// Three minutes is far past the 60000 ms length, so it is still playing only because the
		// alarm loops.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		assertTrue(alarm.isPlaying());

		controller.stopPlayAlarm();
		assertFalse(alarm.isPlaying());
		controller.playAlarmOnce();
		assertTrue(alarm.isPlaying());
		// shutdownAlarm releases the player and nulls the field, unlike stopPlayAlarm, after which
		// the player could still play once.
		controller.shutdownAlarm();
		assertNull(ReflectionHelpers.getField(controller, "alarmPlayer"));
	}
}
