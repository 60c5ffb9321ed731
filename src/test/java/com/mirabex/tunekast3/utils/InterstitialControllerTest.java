/*
 * Drives the whole app under Robolectric to test InterstitialController. AdRequests is bound into
 * RoboGuice as the TestingHelper and the AdMarvelFactory, so it records each interstitial request
 * and a copy of each banner's parameters. Before each test, startMain brings the main screen to a
 * steady state: the profile has refreshed, the startup interstitial was shown and then closed by a
 * resume, and pending activity starts are drained. The tests then send a metadata broadcast, call
 * createInterstitial, run the poll timer and the ad sync receiver, and count the recorded
 * requests. setUp installs the bindings before the runner starts the app, and tearDown undoes the
 * shared ad state.
 */
package com.mirabex.tunekast3.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.AppRunner;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.StateController;
import com.mirabex.tunekast3.modules.TestingHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.inject.util.Modules;
import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class InterstitialControllerTest {

	/** Sees every interstitial request through the app's testing hook, and every banner's parameters. */
	public static class AdRequests extends TestingHelper {
		/**
		 * Concurrent lists: requests can be recorded off the test thread, since timers and pollers
		 * run on their own threads, while the test reads and counts them.
		 */
		public final List<InterstitialController.InterstitialRequestInfo> interstitials = new CopyOnWriteArrayList<>();
		public final List<Map<String, Object>> banners = new CopyOnWriteArrayList<>();

		/**
		 * Each banner's parameters are copied, so a record keeps the values of that call even if
		 * the caller later reuses the map.
		 */
		public final AdMarvelFactory bannerFactory = new AdMarvelFactory() {
			@Override
			public void setAdditionalParams(Map<String, Object> adParameters) {
				super.setAdditionalParams(adParameters);
				banners.add(new HashMap<>(adParameters));
			}
		};

		/**
		 * Every value passed here is taken to be an InterstitialRequestInfo, and any other type
		 * throws ClassCastException. type is ignored and data is returned unchanged, so the
		 * request goes on as normal.
		 */
		@Override
		public <T> T prepareModelData(T data, int type) {
			interstitials.add((InterstitialController.InterstitialRequestInfo) data);
			return data;
		}

		public AdRequests install() {
			Application app = RuntimeEnvironment.getApplication();
			// Modules.override replaces only these two bindings in the default module. Injectors
			// built after this see them, which is why setUp calls install before startMain.
			RoboGuice.setBaseApplicationInjector(app, RoboGuice.DEFAULT_STAGE, Modules.override(RoboGuice.newDefaultRoboModule(app)).with(binder -> {
				binder.bind(TestingHelper.class).toInstance(this);
				binder.bind(AdMarvelFactory.class).toInstance(bannerFactory);
			}));
			return this;
		}

		/** The main screen's banner requests: the list's ad cell asks with keywords=list. */
		public List<Map<String, Object>> mainBanners() {
			List<Map<String, Object>> result = new ArrayList<>();
			for (Map<String, Object> banner : banners) {
				if (!"list".equals(banner.get("keywords"))) {
					result.add(banner);
				}
			}
			return result;
		}

		/**
		 * key must not be null. A null ak counts every request with that key. Otherwise only
		 * requests whose "ak" target parameter equals ak are counted, so count("MainImage", "42")
		 * counts requests carrying ad id 42.
		 */
		public int count(String key, String ak) {
			int n = 0;
			for (InterstitialController.InterstitialRequestInfo info : interstitials) {
				if (key.equals(info.key) && (ak == null || ak.equals(info.targetParams.get("ak")))) {
					n++;
				}
			}
			return n;
		}
	}

	/**
	 * Starts the app and lets the profile refresh (5 s) store the ad settings again; the first ad
	 * sync answer ("ak=5") asks for an interstitial, which the main screen's next resume closes.
	 * Returns once that resume's banner request went out.
	 */
	public static ActivityController<MainActivity> startMain(AppRunner runner, AdRequests requests) {
		// Clears a flag that an earlier test may have left set, so the isShowingAd wait below
		// waits for this run's startup ad.
		MirabexAppUtils.setShowingAd(false, RuntimeEnvironment.getApplication());
		ActivityController<MainActivity> main = runner.startMain("profile.json");
		// Moves the main looper's clock 5 s ahead so the profile refresh fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		AppRunner.waitFor(() -> ShadowLog.getLogsForTag("StationLoaderHelper").stream().anyMatch(log -> log.msg.startsWith("Update Station Profile")));
		AppRunner.waitFor(MirabexAppUtils::isShowingAd);
		// Remembers the banner count so the later wait can tell when this resume's banner request
		// has gone out.
		int banners = requests.mainBanners().size();
		main.pause().resume();
		AppRunner.waitFor(() -> !MirabexAppUtils.isShowingAd() && requests.mainBanners().size() > banners);
		// The empty loop pops every pending started-activity intent, such as the startup ad
		// screen, so waitForStarted later sees only new starts.
		while (shadowOf(main.get().getApplication()).getNextStartedActivity() != null) {
		}
		return main;
	}

	/** Runs the main looper for the given real time (timers and pollers run on their own threads). */
	public static void runFor(long millis) {
		// Uses the wall clock rather than the looper's clock. Each idle runs only the main-looper
		// tasks due now, and the 20 ms sleep lets other threads work.
		long end = System.currentTimeMillis() + millis;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (InterruptedException e) {
			// An interrupt fails the test instead of ending the wait early.
			throw new AssertionError(e);
		}
	}

	/** Waits until the activity has started the given screen. */
	public static Intent waitForStarted(Activity activity, Class<?> screen) {
		return AppRunner.waitFor(() -> {
			// Each poll consumes the pending starts. Intents for other screens are discarded, not
			// kept for later calls, and null means no match yet.
			for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null;) {
				if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
					return next;
				}
			}
			return null;
		});
	}

	private AppRunner runner;
	private AdRequests requests;
	private ActivityController<MainActivity> main;
	private InterstitialController controller;

	@Before
	public void setUp() {
		requests = new AdRequests().install();
		runner = new AppRunner();
		main = startMain(runner, requests);
		controller = RoboGuice.getInjector(main.get()).getInstance(InterstitialController.class);
	}

	@After
	public void tearDown() {
		main.pause();
		// The showing-ad flag is shared app state and is cleared so it does not carry into the
		// next test's startMain.
		controller.dispose();
		MirabexAppUtils.setShowingAd(false, main.get());
		runner.stop();
	}

	@Test
	public void streamMetadataWithAnAdIdRequestsAnInterstitialCarryingIt() {
		// The metadata text carries ad id 42 after "ak=", which should produce exactly one
		// MainImage request with ak 42.
		main.get().sendBroadcast(new Intent(MediaPlayerService.METADATA_RECEIVED).putExtra(MediaPlayerService.METADATA, "artist - ak=42"));

		AppRunner.waitFor(() -> requests.count("MainImage", "42") == 1);
		InterstitialController.InterstitialRequestInfo request = requests.interstitials.get(requests.interstitials.size() - 1);
		assertEquals("202", request.partnerId);
		assertEquals("101", request.siteId);
		assertEquals("video", request.targetParams.get("format"));
		// format=video makes the stub's displayInterstitial open AdMarvelVideoActivity, not
		// AdMarvelActivity.
		Intent shown = waitForStarted(main.get(), AdMarvelVideoActivity.class);
		assertEquals("101", shown.getStringExtra("siteId"));
	}

	@Test
	public void theNextResumeEndsTheShowingOfAnAdWithoutACloseCallback() {
		// The final null leaves no close callback, so only the resume below can clear the
		// showing-ad flag.
		controller.createInterstitial("NoCallback", main.get(), new HashMap<>(), "202", "101", controller.createDefaultOnComplete("NoCallback", main.get()), null);
		AppRunner.waitFor(MirabexAppUtils::isShowingAd);
		main.pause().resume();
		assertFalse(MirabexAppUtils.isShowingAd());
	}

	@Test
	public void pollRequestsAfterItsDelayUnlessASkipFlagOrTheAlarmHoldsIt() {
		int atStart = requests.count("MainImage", null);
		controller.adInterstitialShowDelay().set(1L);
		controller.startPollTimer(false, false);
		// No request goes out within the first second, then exactly one arrives.
		runFor(1000);
		assertEquals(atStart, requests.count("MainImage", null));
		AppRunner.waitFor(() -> requests.count("MainImage", null) == atStart + 1);
		// Closes the ad that this request showed.
		main.pause().resume();

		// Each of the next three runs blocks the poll by a different means: a video shown with
		// skip-after-video set, skip-after-background with startPollTimer(true, ...) and a pool of
		// 1000, and the alarm flag. The final count staying at atStart + 1 proves none of the
		// three requested.
		controller.showAdVideo().set();
		controller.skipInterstitialAfterVideo().set(true);
		controller.startPollTimer(false, false);
		runFor(3000);
		controller.showAdVideo().clear();

		controller.skipInterstitialAfterBackground().set(true);
		controller.adInterstitialPool().set(1000L);
		controller.startPollTimer(true, false);
		runFor(3000);
		controller.adInterstitialPool().set(0L);

		StateController stateController = RoboGuice.getInjector(main.get()).getInstance(StateController.class);
		stateController.setCalledForAlarm(true);
		controller.startPollTimer(false, false);
		runFor(3000);
		controller.stopPollTimer();
		assertEquals(atStart + 1, requests.count("MainImage", null));
	}

	@Test
	public void adSyncFiresOnAChangedIdOnly() {
		List<String> adIds = new CopyOnWriteArrayList<>();
		InterstitialController.AdMetadataReceiver receiver = adIds::add;
		controller.adSyncPool().set(1L);
		// "ak=5" was already seen at start: the restarted polling reports only a change
		controller.startMetadataReceiver(main.get(), receiver);
		runFor(2500);
		assertTrue(adIds.isEmpty());

		// The changed sync answer must be reported exactly once, as "6", and must not be reported
		// again in the next 2.5 s.
		controller.adSyncUrl().set(runner.url("ad_sync_changed.json"));
		AppRunner.waitFor(() -> adIds.size() == 1);
		runFor(2500);
		assertEquals(Collections.singletonList("6"), adIds);
		controller.stopMetadataReceier(main.get(), receiver);
	}
}
