/*
 * Robolectric checks of start-up against the local station server. They cover the launcher's main
 * screen and stream, profile parsing and its stored round trip, URL parameter replacement, the
 * profile refetch after resume, counting of multi-part SMS results and stream metadata shown as
 * now playing. Each test gets a new AppRunner, which the @After method stops.
 */
package com.mirabex.tunekast3;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SmsStationActivity;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.parsers.StationProfileParser;
import com.mirabex.tunekast3.utils.InterstitialController;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	@Test
	public void startOpensMainScreenWithTheStation() {
		MainActivity main = runner.startMain("profile.json").get();
		assertEquals("Radio Demo", main.getStationProfile().getDisplayStationName());
		assertEquals(Arrays.asList(runner.url("stream.mp3")), main.getStationProfile().getStreamUrls());
	}

	@Test
	public void parserAppliesStreamParamsAndReadsPlaylist() throws Exception {
		StationProfile profile = new StationProfileParser().parse(MirabexHttpUtils.loadText(runner.url("profile_pls.json")));
		assertTrue(profile.isLoadComplete());
		// The stream params (sid=7) are appended both to the playlist URL and to each of the two
		// entries read from the playlist.
		assertEquals(runner.url("stream.pls?sid=7"), profile.getStreamUrl());
		assertEquals(Arrays.asList(runner.url("stream.mp3?sid=7"), runner.url("stream2.mp3?sid=7")), profile.getStreamUrls());

		// Stored with its streams, it parses back without fetching the playlist.
		StationProfile stored = new StationProfileParser().parseWithParams(profile.toJson(), Boolean.FALSE);
		assertEquals(profile.getStreamUrls(), stored.getStreamUrls());

		// Truncated JSON yields an incomplete profile with an empty stream list instead of an
		// exception.
		StationProfile bad = new StationProfileParser().parse("{\"display_station_name\": ");
		assertFalse(bad.isLoadComplete());
		assertTrue(bad.getStreamUrls().isEmpty());
	}

	@Test
	public void replaceParameterSetsReplacesAndBlanks() {
		// The three calls cover three cases: a missing parameter is appended after "?", an
		// existing one is replaced in place while the others are kept, and an empty value leaves
		// the key followed by "=".
		assertEquals("http://a/w?lat=1", MirabexHttpUtils.replaceParameter("http://a/w", "lat", "1"));
		assertEquals("http://a/w?lat=2&lon=3", MirabexHttpUtils.replaceParameter("http://a/w?lat=1&lon=3", "lat", "2"));
		assertEquals("http://a/w?x=0&lat=", MirabexHttpUtils.replaceParameter("http://a/w?x=0&lat=5", "lat", ""));
	}

	@Test
	public void profileIsFetchedAgainFiveSecondsAfterResume() {
		MainActivity main = runner.startMain("profile.json").get();
		StorageDAO storageDAO = main.getStorageDAO();
		String key = StationLoaderHelper.getLastStationProfileKey(main);
		// The stored profile is overwritten with null and the interstitial delay is set to 0.
		// After the refetch, the profile must be back and the delay must read 60 again.
		storageDAO.backupDataToTemp(key, null);
		InterstitialController interstitialController = RoboGuice.getInjector(main).getInstance(InterstitialController.class);
		interstitialController.adInterstitialShowDelay().set(0L);

		// Five seconds of looper time reach the delayed refetch, and waitFor then covers the
		// network work done on other threads.
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		StationProfile stored = AppRunner.waitFor(() -> (StationProfile) storageDAO.restoreDataFromTempWithParam(StationProfile.class, key, Boolean.FALSE));
		assertEquals("Radio Demo", stored.getDisplayStationName());
		assertEquals(60L, (long) interstitialController.adInterstitialShowDelay().get());
	}

	@Test
	public void smsPartsAreCountedIntoOneMessage() {
		MainActivity main = runner.startMain("profile.json").get();
		// A failed first part of two shows no toast, because the message is not complete. The
		// second part completes it, and since one part failed, the failure toast appears. A single
		// OK part then shows success at once.
		sendSmsSent(main, 2, Activity.RESULT_CANCELED);
		assertNull(ShadowToast.getTextOfLatestToast());
		sendSmsSent(main, 2, Activity.RESULT_OK);
		assertEquals(main.getString(R.string.sms_send_failed_message), ShadowToast.getTextOfLatestToast());
		sendSmsSent(main, 1, Activity.RESULT_OK);
		assertEquals(main.getString(R.string.sms_send_success_message), ShadowToast.getTextOfLatestToast());
	}

	private void sendSmsSent(MainActivity main, int parts, int resultCode) {
		// Sent as an ordered broadcast with an initial result code, which the app's receiver reads
		// as the sending outcome.
		main.sendOrderedBroadcast(new Intent("sms_sent").putExtra(SmsStationActivity.SMS_PARTS_COUNT, parts), null, null, null, resultCode, null, null);
		AppRunner.idle();
	}

	@Test
	public void streamMetadataShowsAsNowPlaying() {
		MainActivity main = runner.startMain("profile.json").get();
		TextView nowPlaying = main.findViewById(R.id.now_playing_text);
		// Passes once the now-playing text equals the title carried in the served stream's
		// metadata.
		AppRunner.waitFor(() -> "Demo Artist - Demo Song".equals(nowPlaying.getText().toString()));
	}
}
