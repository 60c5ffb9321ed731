/*
 * Recomputes the timer panel's text from the stored AlarmSetup on each call, then posts its own
 * next call one second later on the main activity's handler. The shutdown countdown is worked out
 * first and the alarm countdown after it, so when both are set the alarm text wins. An expired
 * shutdown timer is cleared in storage and pauses the radio before the panel is drawn.
 */
package com.mirabex.tunekast3.activities.utils;

import android.view.View;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.AlarmSetup;

import java.util.Calendar;

/**
 * Keeps the main screen's timer panel current: the countdown to the alarm's pre-start time, else the
 * time left of the shutdown timer, whose end pauses the radio. Runs again every second while the
 * main screen's handler lives; the setup is read from storage, where AlarmActivity writes it.
 */
public class TimerViewSetup implements Runnable {
	private static final long TICK = 1000;

	private final MainActivity mainActivity;
	/**
	 * True while a tick is posted. It stops outside calls and the tick's own call from building up
	 * parallel one-second chains.
	 */
	private boolean scheduled = false;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// Cleared before rerunning, so that run posts the next tick.
			scheduled = false;
			TimerViewSetup.this.run();
		}
	};

	public TimerViewSetup(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void run() {
		// The setup is read fresh on each tick, so changes saved by another screen show within a
		// second.
		AlarmSetup alarmSetup = (AlarmSetup) mainActivity.getStorageDAO().restoreData(AlarmSetup.class);
		Calendar calendarNow = Calendar.getInstance();
		long now = calendarNow.getTimeInMillis();
		String label = null;
		String timer = null;
		String hint = null;

		// A shutdown delay of -1 means there is no shutdown timer.
		if (alarmSetup.getShutdownDelay() != -1) {
			// Time left in ms is the set time plus the delay, minus now. Set at T with a 600000 ms
			// delay and read at T+125000, left is 475000. Seconds is then 475, so the format gets
			// 7 minutes and 55 seconds.
			long left = alarmSetup.getShutdownSetTime() + alarmSetup.getShutdownDelay() - now;
			if (left <= 0) {
				LogFactory.get().i(TimerViewSetup.class, "Shutdown timer is over, radio paused");
				// Storing -1 ends the timer, so later ticks skip this block and the radio is
				// paused only once.
				alarmSetup.setShutdownDelay(-1);
				mainActivity.getStorageDAO().backupData(AlarmSetup.class, alarmSetup);
				AudioServiceController controller = mainActivity.getAudioServiceController();
				if (!controller.isRadioStopped()) {
					controller.pauseRadio();
				}
			} else {
				int seconds = (int) (left / 1000);
				label = mainActivity.getString(R.string.main_timer_shutdown_label);
				timer = String.format(mainActivity.getString(R.string.main_timer_shutdown_timer), seconds / 60, seconds % 60);
				hint = mainActivity.getString(R.string.main_timer_shutdown_hint);
			}
		}

		if (alarmSetup.isAlarmSet() || alarmSetup.isAlarmSetExternal()) {
			// This counts down to the pre-start time, not the alarm time. With 90000 ms left,
			// minutes is 1 + 1 = 2, passed to the format as 0 hours and 2 minutes.
			long left = AlarmSetup.getNextAlarmTime(alarmSetup.getPreStartHour(), alarmSetup.getPreStartMinute(), calendarNow) - now;
			// A started minute counts as a whole one.
			int minutes = (int) (left / 60000) + 1;
			label = mainActivity.getString(R.string.main_timer_alarm_label);
			timer = String.format(mainActivity.getString(R.string.main_timer_alarm_timer), minutes / 60, minutes % 60);
			hint = mainActivity.getString(R.string.main_timer_alarm_hint);
		}

		// timer stays null only when neither countdown applies, and that hides the panel.
		if (timer == null) {
			mainActivity.timerLayout.setVisibility(View.GONE);
		} else {
			mainActivity.timerLayout.setVisibility(View.VISIBLE);
			mainActivity.timerTextLabel.setText(label);
			mainActivity.timerTextTimer.setText(timer);
			mainActivity.timerTextHit.setText(hint);
		}

		if (!scheduled && mainActivity.getHandler() != null) {
			// postDelayed returns false when the handler's queue is exiting, which leaves
			// scheduled false. With no handler nothing is posted, and updates stop until run is
			// called again.
			scheduled = mainActivity.getHandler().postDelayed(tick, TICK);
		}
	}
}
