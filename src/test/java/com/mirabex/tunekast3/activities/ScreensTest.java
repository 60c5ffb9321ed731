/*
 * Tests that drive the full MainActivity, which AppRunner starts from profile.json. Broadcasts of
 * ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED with action_type, action_url and line2 extras open
 * child screens inside the main screen, or leave the app as ACTION_VIEW intents. Touches and key
 * events go in through the main screen's dispatch methods, the way a finger or key press would
 * arrive. setUp waits for loading and taps away the first-start overlay, so every test starts with
 * it gone; tearDown stops the runner. The helpers idle the main looper before returning, so
 * effects can be asserted straight after.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.mirabex.tunekast3.AppRunner;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.MenuController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private AppRunner runner;
	private ActivityController<MainActivity> mainController;
	private MainActivity main;

	@Before
	public void setUp() {
		runner = new AppRunner();
		mainController = runner.startMain("profile.json");
		main = mainController.get();
		// Lets loading finish before the overlay is tapped away.
		AppRunner.idle();
		tapAt(10, 10);
		assertEquals(View.GONE, main.findViewById(R.id.main_first_start_layout).getVisibility());
	}

	@After
	public void tearDown() {
		runner.stop();
	}

	@Test
	public void eachActionTypeOpensItsScreenWithItsExtras() {
		assertEquals("http://example.org/info", loadedUrl(action("web", "example.org/info", null)));
		assertEquals("tel:555", viewed("web1", "tel:555"));
		assertEquals("mailto:a@example.org", viewed("webview", "mailto:a@example.org"));
		assertEquals("http://example.org/page", loadedUrl(action("web1", "example.org/page", null)));
		// web2 also puts line2 in the screen's title view.
		Activity content = action("web2", "https://example.org/c", "Title");
		assertEquals("https://example.org/c", loadedUrl(content));
		assertEquals("Title", ((TextView) content.findViewById(R.id.web_title)).getText().toString());
		assertEquals("http://example.org/b", viewed("web3", "example.org/b"));
		assertEquals("http://example.org/song", loadedUrl(action("song_info", "http://example.org/song", null)));
		assertEquals("geo:1,2", viewed("external", "geo:1,2"));

		Activity video = action("video", runner.url("clip.mp4"), null);
		assertTrue(video instanceof VideoActivity);
		assertEquals(runner.url("clip.mp4"), shadowOf((VideoView) video.findViewById(R.id.video_view)).getVideoURIString());

		// action_guid is the id the YouTube screen loads, seen only through its VideoPlayer log
		// line, which may arrive later, hence waitFor.
		Activity youtube = send(new Intent(MainActivity.ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED)
				.putExtra("action_type", "video_episode").putExtra("action_url", "http://v").putExtra("action_guid", "vid42"));
		assertTrue(youtube instanceof YoutubeEpisodeActivity);
		AppRunner.waitFor(() -> ShadowLog.getLogsForTag("VideoPlayer").stream().anyMatch(l -> l.msg.equals("loadVideo vid42")));
	}

	@Test
	public void audioOpensEpisodeWhosePlayButtonPlays() {
		Activity episode = send(new Intent(MainActivity.ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED)
				.putExtra("action_type", "audio").putExtra("action_url", runner.url("weather.mp3"))
				.putExtra("line1", "Show").putExtra("line2", "Episode 1"));
		assertTrue(episode instanceof EpisodeActivity);
		assertEquals("Episode 1", ((TextView) episode.findViewById(R.id.episode_title)).getText().toString());

		AudioServiceController controller = main.getAudioServiceController();
		// Tapping the frame starts the episode; the test waits for the controller and then for the
		// pause icon.
		episode.findViewById(R.id.episode_button_frame_layout).performClick();
		AppRunner.waitFor(controller::isEpisodePlaying);
		AppRunner.waitFor(() -> episode.findViewById(R.id.episode_pause_image_view).getVisibility() == View.VISIBLE);

		// Leaving the main screen ends the episode's progress timer.
		Timer progress = ReflectionHelpers.getField(main.audioUiController, "positionTimer");
		main.finish();
		mainController.pause();
		// Timer.schedule throws IllegalStateException once the timer is cancelled, which proves
		// that finishing and pausing the main screen cancelled it.
		assertThrows(IllegalStateException.class, () -> progress.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
	}

	@Test
	public void aRecreatedMainScreenLeavesNoReceiverOfTheOldOneAndTheRadioPlaysOn() {
		AudioServiceController controller = main.getAudioServiceController();
		AppRunner.waitFor(controller::isRadioPlaying);
		// As the system recreates it, on a configuration change: destroyed without finishing.
		Bundle saved = new Bundle();
		// Saving state and destroying without finish() is how the system recreates an activity on
		// a configuration change.
		mainController.pause().stop().saveInstanceState(saved).destroy();
		Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(saved);
		ShadowApplication app = shadowOf(main.getApplication());
		// Exactly one receiver per action means the destroyed instance unregistered its own before
		// the new one registered.
		assertEquals(1, app.getReceiversForIntent(new Intent(MainActivity.ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED)).size());
		assertEquals(1, app.getReceiversForIntent(new Intent("sms_sent")).size());
		// The radio survives because the controller outlives the activity.
		assertTrue(controller.isRadioPlaying());
	}

	@Test
	public void carModeOpensFromTheMenuTogglesRadioSetsVolumeAndExitRestartsTheBanner() {
		AudioServiceController controller = main.getAudioServiceController();
		AppRunner.waitFor(controller::isRadioPlaying);
		CarActivity car = openCarMode();
		assertTrue(main.isCarModeShown());
		// The main screen's ad banner timer is stopped while car mode is shown.
		assertNull(main.adBannerTimer);
		assertEquals(main.getString(R.string.use_your_current_location_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Cancelling dismisses the location question without answering it.
		ShadowAlertDialog.getLatestAlertDialog().cancel();

		// Each tap toggles the radio; tapCar waits 400 ms after it, whereas the double-tap test
		// below waits only 100 ms between taps.
		tapCar();
		assertTrue(controller.isRadioStopped());
		tapCar();
		AppRunner.waitFor(controller::isRadioPlaying);

		controller.setVolume(0);
		// From volume 0, a swipe right raises it and a shorter swipe left lowers it again, without
		// leaving car mode.
		swipeCar(10, 300);
		int raised = controller.getVolume();
		assertTrue(raised > 0);
		swipeCar(300, 150);
		assertTrue(controller.getVolume() < raised);
		assertSame(car, main.getCurrentActivity());

		car.findViewById(R.id.car_mode_exit).performClick();
		// Exit's work runs only as the looper moves on, so a second of looper time passes before
		// waiting.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		AppRunner.waitFor(() -> !main.isCarModeShown());
		assertTrue(car.isFinishing());
		assertNotEquals(car, main.getCurrentActivity());
		// Leaving car mode restarts the banner timer.
		assertNotNull(main.adBannerTimer);
	}

	@Test
	public void doubleTapWithoutGpsConsentSaysSo() {
		openCarMode();
		// The location question is answered with its positive button before the double tap.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Two taps 100 ms apart form the double tap.
		for (int i = 0; i < 2; i++) {
			touchAt(MotionEvent.ACTION_DOWN, 100, 100);
			touchAt(MotionEvent.ACTION_UP, 100, 100);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		assertEquals(main.getString(R.string.gps_disallowed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void backWithTheMenuOpenClosesItThenOffersToContinueInBackground() {
		main.findViewById(R.id.menu_image_view).performClick();
		AppRunner.waitFor(() -> main.getMenuController().getMenuState() == MenuController.MENU_OPENED);

		// The first back only closes the open menu and shows no dialog; the second one asks about
		// continuing in the background.
		back();
		assertEquals(MenuController.MENU_CLOSED, main.getMenuController().getMenuState());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		back();
		assertEquals(main.getString(R.string.continue_radio_in_background), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void shareSendsTheSharingUrl() {
		main.findViewById(R.id.bottom_share_image_view).performClick();
		// The chooser is started through the looper, so the test polls for it.
		Intent chooser = AppRunner.waitFor(() -> shadowOf((Activity) main).getNextStartedActivity());
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(runner.url("share.html"), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void screensThatCloseThemselvesLeaveOnlyTheScreensBelow() {
		// Child screens are shown by adding their window decor views to this layout.
		ViewGroup content = main.findViewById(R.id.main_empty_layout);
		Activity video = action("video", runner.url("clip.mp4"), null);
		// Firing the completion listener by hand ends the video as if it had played through.
		shadowOf((VideoView) video.findViewById(R.id.video_view)).getOnCompletionListener().onCompletion(null);
		AppRunner.idle();
		assertTrue(video.isFinishing());
		assertEquals(0, content.getChildCount());

		Activity web = action("web", "example.org/info", null);
		video = action("video", runner.url("clip.mp4"), null);
		shadowOf((VideoView) video.findViewById(R.id.video_view)).getOnCompletionListener().onCompletion(null);
		// With no video id, the YouTube screen shows a toast and does not stay, and neither does
		// the finished video, so only the web screen's view remains.
		action("video_episode", "http://v", null);
		assertEquals("Fail to get video id or developer key id", ShadowToast.getTextOfLatestToast());
		assertEquals(1, content.getChildCount());
		assertEquals(web.getWindow().getDecorView(), content.getChildAt(0));
		assertFalse(web.isFinishing());
	}

	@Test
	public void volumeBarTakesTheFingerAndATapAboveClosesIt() {
		AudioServiceController controller = main.getAudioServiceController();
		controller.setVolume(0);
		// Opens the volume bar by tapping the centre of its button through the window.
		tap(main.findViewById(R.id.bottom_volume_menu_image_view));
		View bar = main.findViewById(R.id.volume_bar_player_seekbar);
		int[] at = new int[2];
		bar.getLocationInWindow(at);
		int y = at[1] + bar.getHeight() / 2;
		// The drag starts one pixel inside the bar's left edge and ends one pixel inside its right
		// edge, which sets the volume to maximum, shown as 100%.
		touchAt(MotionEvent.ACTION_DOWN, at[0] + 1, y);
		touchAt(MotionEvent.ACTION_MOVE, at[0] + bar.getWidth() / 2, y);
		touchAt(MotionEvent.ACTION_MOVE, at[0] + bar.getWidth() - 1, y);
		touchAt(MotionEvent.ACTION_UP, at[0] + bar.getWidth() - 1, y);
		AppRunner.idle();
		assertEquals(controller.getMaxVolume(), controller.getVolume());
		assertEquals("100%", ((TextView) main.findViewById(R.id.bottom_volume_menu_text_view)).getText().toString());

		// A tap away from the bar closes both the bar and its clickable backdrop.
		tapAt(10, 10);
		assertEquals(View.GONE, main.findViewById(R.id.volume_bar_layout).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.main_volume_menu_clickable).getVisibility());
	}

	private CarActivity openCarMode() {
		main.findViewById(R.id.menu_image_view).performClick();
		AppRunner.idle();
		ViewGroup items = main.findViewById(R.id.menu_items_layout);
		for (int i = 0; i < items.getChildCount(); i++) {
			// Matches the menu item by its displayed text, so it depends on the English string.
			if ("Car mode".equals(((TextView) items.getChildAt(i)).getText().toString()))
				items.getChildAt(i).performClick();
		}
		assertEquals(MenuController.MENU_CLOSED, main.getMenuController().getMenuState());
		// Car mode opens through the looper, so the test polls until the current screen is a
		// CarActivity, then lets a second of looper time pass.
		CarActivity car = AppRunner.waitFor(() -> main.getCurrentActivity() instanceof CarActivity ? (CarActivity) main.getCurrentActivity() : null);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return car;
	}

	private Activity action(String type, String url, String line2) {
		return send(new Intent(MainActivity.ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED)
				.putExtra("action_type", type).putExtra("action_url", url).putExtra("line2", line2));
	}

	private Activity send(Intent intent) {
		// Cleared first, so viewed reads only an intent this broadcast caused.
		shadowOf((Activity) main).clearNextStartedActivities();
		main.sendBroadcast(intent);
		AppRunner.idle();
		return main.getCurrentActivity();
	}

	private String loadedUrl(Activity screen) {
		return shadowOf((WebView) screen.findViewById(R.id.web_view)).getLastLoadedUrl();
	}

	private String viewed(String type, String url) {
		action(type, url, null);
		Intent intent = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	/** Touches reach the screen through the main screen's window, as a finger's do. */
	private void touchAt(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		main.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private void tapAt(float x, float y) {
		touchAt(MotionEvent.ACTION_DOWN, x, y);
		touchAt(MotionEvent.ACTION_UP, x, y);
		AppRunner.idle();
	}

	private void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Taps the view's centre, worked out from its position in the window.
		tapAt(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
	}

	private void tapCar() {
		touchAt(MotionEvent.ACTION_DOWN, 100, 100);
		touchAt(MotionEvent.ACTION_UP, 100, 100);
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
	}

	/**
	 * A single midpoint move between down and up; y stays at 100.
	 */
	private void swipeCar(float fromX, float toX) {
		touchAt(MotionEvent.ACTION_DOWN, fromX, 100);
		touchAt(MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100);
		touchAt(MotionEvent.ACTION_MOVE, toX, 100);
		touchAt(MotionEvent.ACTION_UP, toX, 100);
	}

	private void back() {
		// Both the down and up events are sent, as a real key press would send them.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppRunner.idle();
	}
}
