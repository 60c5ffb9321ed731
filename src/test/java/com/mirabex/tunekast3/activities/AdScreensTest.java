/*
 * Robolectric checks of ad behaviour built on the request recorder and helpers of
 * InterstitialControllerTest. They cover the main banner's request, size and one-time ad id, the
 * resume splash followed by a video ad after time in the background, the audio given back when
 * that ad closes, and the YouTube pre-roll ad. setUp installs the recorder before the runner and
 * main screen exist. tearDown pauses the screen, disposes the interstitial controller and clears
 * the showing-ad flag before stopping the server.
 */
package com.mirabex.tunekast3.activities;

import static com.mirabex.tunekast3.utils.InterstitialControllerTest.runFor;
import static com.mirabex.tunekast3.utils.InterstitialControllerTest.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.mirabex.tunekast3.AppRunner;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.utils.InterstitialControllerTest;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.InterstitialControllerTest.AdRequests;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdScreensTest {
	private AppRunner runner;
	private AdRequests requests;
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() {
		requests = new AdRequests().install();
		runner = new AppRunner();
		main = InterstitialControllerTest.startMain(runner, requests);
	}

	@After
	public void tearDown() {
		main.pause();
		main.get().interstitialController.dispose();
		MirabexAppUtils.setShowingAd(false, main.get());
		runner.stop();
	}

	private Map<String, Object> nextBanner(int count) {
		// Blocks until more than count main banner requests are recorded and returns the one at
		// index count; nextBanner(0) is the first request.
		return AppRunner.waitFor(() -> requests.mainBanners().size() > count ? requests.mainBanners().get(count) : null);
	}

	@Test
	public void mainScreenBannerFollowsThePageMasterAndTakesTheAdIdOnce() {
		MainActivity activity = main.get();
		assertEquals("radio", nextBanner(0).get("keywords"));
		ViewGroup container = activity.getAdBannerContainer();
		AppRunner.waitFor(() -> container.getVisibility() == View.VISIBLE);
		int width = activity.uiCalculations.getScreenWidth();
		assertEquals(width, container.getLayoutParams().width);
		// Height is scaled from a 320 by 50 banner to the screen width; for example, a 480 pixel
		// screen gives 480 * 50 / 320 = 75.
		assertEquals((int) (width * (50f / 320)), container.getLayoutParams().height);
		assertEquals("Ad 222/111", ((TextView) activity.getAdMarvelView().getChildAt(0)).getText().toString());

		// After half a second, metadata "42" triggers a new request that carries it as ak, and the
		// request after that goes out without it.
		runFor(500);
		int count = requests.mainBanners().size();
		activity.adMetadataReceiver.onAdMetadata("42");
		assertEquals("42", nextBanner(count).get("ak"));
		activity.requestAdBanner();
		Map<String, Object> next = nextBanner(count + 1);
		assertNull(next.get("ak"));
		assertEquals("radio", next.get("keywords"));
	}

	/**
	 * Goes to the background and back past the restart delay; under the splash the given audio
	 * starts, and the video ad that follows pauses it. Returns with the ad on screen.
	 */
	private MainActivity videoAdAfterTheSplash(Runnable playUnderSplash) throws Exception {
		MainActivity activity = main.get();
		activity.audioUiController.onPauseRadio();
		// A one-second restart delay, exceeded by the real 1100 ms sleep between going to the
		// background and coming back.
		activity.interstitialController.adVideoRestartDelay().set(1L);
		main.pause().stop();
		activity.onGoBackground();
		Thread.sleep(1100);
		main.start();
		activity.onGoForaground();
		main.resume();

		ShadowActivity.IntentForResult splash = AppRunner.waitFor(() -> {
			// Drains started activities, skipping any that are not the splash, until the splash
			// appears.
			for (ShadowActivity.IntentForResult next; (next = shadowOf((Activity) activity).getNextStartedActivityForResult()) != null;) {
				if (ResumeSplashActivity.class.getName().equals(next.intent.getComponent().getClassName())) {
					return next;
				}
			}
			return null;
		});
		assertEquals(111, splash.requestCode);
		Activity splashScreen = Robolectric.buildActivity(ResumeSplashActivity.class, splash.intent).setup().get();
		playUnderSplash.run();
		AppRunner.idle();

		// Running the looper for the splash time must finish the splash with RESULT_OK, followed
		// by exactly one main-screen video ad request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BaseAdActivity.SHOW_RESUME_SPLASH_TIME));
		assertTrue(splashScreen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(splashScreen).getResultCode());
		assertEquals(1, requests.count("adVideo_MainActivity", null));
		waitForStarted(activity, AdMarvelVideoActivity.class);
		return activity;
	}

	@Test
	public void backFromBackgroundPastTheRestartDelayShowsSplashThenVideoAdAndResumesTheRadio() throws Exception {
		// the listener plays the radio under the splash; the video ad pauses it and gives it back
		MainActivity activity = videoAdAfterTheSplash(() -> main.get().audioUiController.onPlayRadio());
		// The ad has stopped the radio. Pausing and resuming the main screen, as the ad's closing
		// would, must start it again, which shows as a new "Play radio" log line.
		assertTrue(activity.audioUiController.isRadioStopped());

		long startsBefore = radioStarts();
		main.pause().resume();
		AppRunner.waitFor(() -> radioStarts() > startsBefore);
	}

	@Test
	public void theVideoAdGivesBackAnEpisodeItPaused() throws Exception {
		MainActivity activity = videoAdAfterTheSplash(() -> main.get().audioUiController.onPlayEpisode("ep1", runner.url("weather.mp3"), ""));
		AudioServiceController audio = activity.getAudioServiceController();
		// While the ad is up, the raw service state must read 3; after the resume, the episode
		// must play again.
		assertEquals(3, audio.getRawAudioServiceState());

		main.pause().resume();
		AppRunner.waitFor(audio::isEpisodePlaying);
	}

	private static long radioStarts() {
		// Comparing counts before and after tells a new radio start from an earlier one.
		return ShadowLog.getLogsForTag("AudioServiceController").stream().filter(log -> log.msg.equals("Play radio")).count();
	}

	private ActivityController<YoutubeEpisodeActivity> openYoutubeEpisode() {
		Intent intent = new Intent(main.get(), YoutubeEpisodeActivity.class).putExtra("EXTRA_VIDEO_ID", "vid1")
				.putExtra(YoutubeEpisodeActivity.EXTRA_NEED_TO_SHOW_AD_VIDEO, true);
		return Robolectric.buildActivity(YoutubeEpisodeActivity.class, intent).setup();
	}

	private boolean videoLoaded() {
		// Advances 100 ms per check; the video counts as loaded once the player logs "loadVideo
		// vid1".
		runFor(100);
		return ShadowLog.getLogsForTag("VideoPlayer").stream().anyMatch(log -> log.msg.equals("loadVideo vid1"));
	}

	@Test
	public void youtubeEpisodeWithTheAdFlagPlaysTheVideoOnceTheAdCloses() {
		ActivityController<YoutubeEpisodeActivity> episode = openYoutubeEpisode();
		waitForStarted(episode.get(), AdMarvelVideoActivity.class);
		assertEquals(1, requests.count(YoutubeEpisodeActivity.YOUTUBE_PRE_ROLL_VIDEO_TAG, null));
		// The video must stay unloaded while the ad is open; pausing and resuming the screen, as
		// the ad's closing would, then loads it.
		assertFalse(videoLoaded());

		episode.pause().resume();
		AppRunner.waitFor(this::videoLoaded);
	}

	@Test
	public void youtubeEpisodePlaysTheVideoAtOnceWhenTheAdFails() {
		// With empty ad video data, the pre-roll request is still made once, but the video loads
		// at once and no ad activity is started.
		main.get().interstitialController.savePageMasterAdVideoData(new AdInterstitialData());
		ActivityController<YoutubeEpisodeActivity> episode = openYoutubeEpisode();
		AppRunner.waitFor(this::videoLoaded);
		assertEquals(1, requests.count(YoutubeEpisodeActivity.YOUTUBE_PRE_ROLL_VIDEO_TAG, null));
		assertNull(shadowOf(episode.get()).getNextStartedActivity());
	}
}
