/*
 * Robolectric tests for the alarm flow. An alarm is set through AlarmActivity's checkboxes, time
 * picker and save button. The tests then check the schedule that the AlarmManager shadow records
 * and the AlarmSetup stored through StorageDAO. After that they drive the woken MainActivity and
 * ActivatedAlarmActivity. setUp builds a fresh StorageDAO and AlarmManager shadow for each test,
 * and makes every media source report a 60-second length with no preparation delay. The helpers
 * setAlarm, stored, beep and startAlarmScreen are shared by the tests. stored rereads storage on
 * each call, so its result reflects the latest save.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TimePicker;

import com.mirabex.tunekast3.AppRunner;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;

import roboguice.RoboGuice;

/**
 * Under Robolectric the activities, system services and main looper are simulated in the JVM, and
 * posted work only runs when a test idles the looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	private Application app;
	private StorageDAO storageDAO;
	/**
	 * Shadow of the application's AlarmManager; the tests read the scheduled alarms and their
	 * PendingIntents from it.
	 */
	private ShadowAlarmManager alarmManager;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		storageDAO = new StorageDAO(app);
		alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// MediaInfo takes the duration in ms and then the preparation delay, so every player
		// prepares at once and reaches its end 60000 ms of looper time after it starts.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/**
	 * The time picker holds only hour and minute, so expected trigger times must drop seconds and
	 * milliseconds to match what the save computes; the calendar passed in is changed and
	 * returned.
	 */
	private static Calendar minute(Calendar c) {
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/**
	 * Only the hour and minute of the calendar reach the picker, so the day the alarm lands on is
	 * chosen by the save itself, as aPassedTimeIsScheduledForTomorrow shows.
	 */
	private static void setAlarm(AlarmActivity setup, Calendar at, boolean gps) {
		((CheckBox) setup.findViewById(R.id.alarm_set_checkbox)).setChecked(true);
		TimePicker picker = setup.findViewById(R.id.alarm_time_picker);
		picker.setHour(at.get(Calendar.HOUR_OF_DAY));
		picker.setMinute(at.get(Calendar.MINUTE));
		((CheckBox) setup.findViewById(R.id.alarm_gps_checkbox)).setChecked(gps);
		setup.findViewById(R.id.alarm_save_button).performClick();
	}

	private AlarmSetup stored() {
		return (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);
	}

	private MediaPlayer beep() {
		// Reads the private alarmPlayer of the controller the injector returns; the assertions on
		// it hold only when the alarm screen got this same controller instance.
		return ReflectionHelpers.getField(RoboGuice.getInjector(app).getInstance(AudioServiceController.class), "alarmPlayer");
	}

	/** The alarm screen as the woken main screen opens it, pre-alarm type 1 (custom file, none there). */
	private ActivatedAlarmActivity startAlarmScreen() {
		AlarmSetup setup = new AlarmSetup();
		setup.setAlarmSetExternal(true);
		setup.setPreAlarmType(1);
		// Written before the activity is built, so the screen finds this setup when it starts.
		storageDAO.backupData(AlarmSetup.class, setup);
		Intent intent = new Intent(app, ActivatedAlarmActivity.class).putExtra("alarm_url", "http://127.0.0.1:1/alarm.html");
		// setup() runs create, start, postCreate, resume and visible in order.
		return Robolectric.buildActivity(ActivatedAlarmActivity.class, intent).setup().get();
	}

	@Test
	public void alarmSetFromTheTimerPanelWakesTheMainScreenIntoTheAlarmScreen() {
		// AppRunner supplies the profile and the URLs that url() returns, and must be stopped even
		// when an assertion fails, hence the finally.
		AppRunner runner = new AppRunner();
		try {
			ActivityController<MainActivity> controller = runner.startMain("profile.json");
			MainActivity main = controller.get();
			// The timer panel opens AlarmActivity inside the main screen's LocalActivityManager,
			// where it is read back as the current activity.
			main.timerLayout.performClick();
			AlarmActivity setup = (AlarmActivity) main.getLocalActivityManager().getCurrentActivity();
			Calendar at = minute(Calendar.getInstance());
			// 150 minutes is 2 h 30 min, the numbers the countdown text below is checked against.
			at.add(Calendar.MINUTE, 150);
			setAlarm(setup, at, true);
			// Using the location is asked once, on the main screen.
			AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
			// Declines the location question; the GPS checkbox stays ticked in the stored setup.
			consent.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

			// The timer panel counts down to the pre-start time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(View.VISIBLE, main.timerLayout.getVisibility());
			String countdown = main.timerTextTimer.getText().toString();
			String format = main.getString(R.string.main_timer_alarm_timer);
			// The target is a whole minute but now carries seconds, so less than 150 minutes
			// remain; with now at 10:15:20 and the alarm at 12:45, 2:29:40 is left, and either
			// 2:30 or 2:29 is accepted depending on rounding.
			assertTrue(countdown, countdown.equals(String.format(format, 2, 30)) || countdown.equals(String.format(format, 2, 29)));

			ShadowAlarmManager.ScheduledAlarm alarm = alarmManager.getNextScheduledAlarm();
			// The trigger is exactly the picked minute, to the millisecond.
			assertEquals(at.getTimeInMillis(), alarm.getTriggerAtMs());
			Intent wake = shadowOf(alarm.operation).getSavedIntent();
			assertEquals(MainActivity.class.getName(), wake.getComponent().getClassName());
			// The first main screen is torn down so that the one built from the alarm's intent
			// starts fresh, as a wake-up would.
			controller.pause().stop().destroy();

			MainActivity woken = Robolectric.buildActivity(MainActivity.class, wake).setup().get();
			Intent opened = shadowOf((Activity) woken).getNextStartedActivity();
			assertEquals(ActivatedAlarmActivity.class.getName(), opened.getComponent().getClassName());
			// The alarm page URL comes through the profile served by the runner, not from the
			// alarm setup.
			assertEquals(runner.url("alarm.html"), opened.getStringExtra("alarm_url"));

			// The weather page gets the location.
			LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
			// The provider and its last fix are set before the alarm screen is built, because it
			// reads the location while starting.
			shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(52.5);
			location.setLongitude(13.25);
			location.setTime(1000);
			shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
			ActivityController<ActivatedAlarmActivity> alarmController = Robolectric.buildActivity(ActivatedAlarmActivity.class, opened).setup();
			WebView weather = alarmController.get().findViewById(R.id.activated_alarm__webview);
			// The fix is added to the page URL as lat and lon query parameters.
			assertEquals(runner.url("alarm.html") + "?lat=52.5&lon=13.25", shadowOf(weather).getLastLoadedUrl());

			// The page master's ad polling runs while the screen is in front only.
			assertNotNull(ReflectionHelpers.getField(alarmController.get(), "adTimer"));
			alarmController.pause();
			assertNull(ReflectionHelpers.getField(alarmController.get(), "adTimer"));
			alarmController.resume();
			assertNotNull(ReflectionHelpers.getField(alarmController.get(), "adTimer"));
		} finally {
			runner.stop();
		}
	}

	@Test
	public void aPassedTimeIsScheduledForTomorrow() {
		Calendar passed = minute(Calendar.getInstance());
		// One minute ago has already passed today, so the save must pick tomorrow. Just after
		// midnight this still holds: passed is yesterday's 23:59, and one day on is today's 23:59,
		// the next real occurrence.
		passed.add(Calendar.MINUTE, -1);
		AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
		setAlarm(activity, passed, false);

		passed.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(passed.getTimeInMillis(), alarmManager.getNextScheduledAlarm().getTriggerAtMs());
		assertTrue(stored().isAlarmSet());
		// A successful save closes the setup screen.
		assertTrue(activity.isFinishing());

		Calendar now = Calendar.getInstance();
		// set() leaves the millisecond of getInstance in place, while expected has it cleared, so
		// getNextAlarmTime must zero seconds and milliseconds itself. At 06:00, 07:30 is still
		// ahead, so the same day is expected.
		now.set(2024, Calendar.MARCH, 10, 6, 0, 0);
		Calendar expected = minute((Calendar) now.clone());
		expected.set(Calendar.HOUR_OF_DAY, 7);
		expected.set(Calendar.MINUTE, 30);
		assertEquals(expected.getTimeInMillis(), AlarmSetup.getNextAlarmTime(7, 30, now));
	}

	@Test
	public void cancellingTheAlarmRemovesTheScheduledOne() {
		// Any alarm will do here; only that exactly one gets scheduled is checked.
		setAlarm(Robolectric.buildActivity(AlarmActivity.class).setup().get(), Calendar.getInstance(), false);
		assertEquals(1, alarmManager.getScheduledAlarms().size());

		// A new setup screen shows the stored state, so the set checkbox starts ticked.
		AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
		CheckBox set = activity.findViewById(R.id.alarm_set_checkbox);
		assertTrue(set.isChecked());
		set.setChecked(false);
		// Saving with the box cleared cancels the scheduled PendingIntent and stores the alarm as
		// not set.
		activity.findViewById(R.id.alarm_save_button).performClick();
		assertTrue(alarmManager.getScheduledAlarms().isEmpty());
		assertFalse(stored().isAlarmSet());
	}

	@Test
	public void withNoCustomFileTheBeepLoopsAndTheMessageShows() {
		ActivatedAlarmActivity activity = startAlarmScreen();
		// With pre-alarm type 1 and no custom file, the fallback beep plays looping and the
		// alarm_no_sd_card message is shown.
		assertTrue(beep().isPlaying());
		assertTrue(beep().isLooping());
		assertEquals(activity.getString(R.string.alarm_no_sd_card),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void offStoresTheAlarmAsPlayedAndStopsTheBeep() {
		ActivatedAlarmActivity activity = startAlarmScreen();
		MediaPlayer beep = beep();
		// Off stops the beep, marks the alarm as played and clears the external-set flag.
		activity.findViewById(R.id.activated_alarm__off_button).performClick();
		assertFalse(beep.isPlaying());
		assertTrue(stored().isAlarmPlayed());
		assertFalse(stored().isAlarmSetExternal());
	}

	@Test
	public void snoozeRingsAgainTenMinutesLater() {
		ActivatedAlarmActivity activity = startAlarmScreen();
		// Computed before the click, truncated to the minute: at 07:42:15 with a delay of 10 this
		// gives 07:52:00.
		Calendar expected = minute(Calendar.getInstance());
		expected.add(Calendar.MINUTE, ActivatedAlarmActivity.SNOOZE_DELAY);
		activity.findViewById(R.id.activated_alarm_snooze_button).performClick();

		assertEquals(expected.getTimeInMillis(), alarmManager.getNextScheduledAlarm().getTriggerAtMs());
		assertFalse(beep().isPlaying());
		assertTrue(stored().isAlarmSet());
		// The snooze time is persisted as the new pre-start minute.
		assertEquals(expected.get(Calendar.MINUTE), stored().getPreStartMinute());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theSleepTimerStopsTheRadioWhenItRunsOut() {
		AppRunner runner = new AppRunner();
		try {
			// A stream that does not end while the test runs.
			ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
			MainActivity main = runner.startMain("profile.json").get();
			AudioServiceController audio = main.getAudioServiceController();
			// waitFor polls until the radio reports playing.
			AppRunner.waitFor(() -> audio.isRadioPlaying());
			AlarmSetup setup = stored();
			setup.setShutdownDelay(60000);
			// A 60000 ms delay that started 60000 ms ago has already run out, so the next check of
			// the sleep timer, run by the one-second idle, stops the radio and resets the delay to
			// -1.
			setup.setShutdownSetTime(Calendar.getInstance().getTimeInMillis() - 60000);
			storageDAO.backupData(AlarmSetup.class, setup);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertFalse(audio.isRadioPlaying());
			assertEquals(-1, stored().getShutdownDelay());
		} finally {
			runner.stop();
		}
	}
}
