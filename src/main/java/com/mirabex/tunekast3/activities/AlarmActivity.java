/*
 * Loads the stored AlarmSetup, shows it in the injected views, and on the save button writes the
 * choices back, persists them and closes. Saving cancels the wait scheduled under the current
 * pending-intent code and increments the code. A new wait is scheduled only when the alarm is on.
 * The sleep spinner is matched to the stored shutdown delay, so reopening and saving without
 * touching it keeps the timer's original start time.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AlarmSetup;

import java.util.Calendar;

import roboguice.inject.InjectView;

/**
 * Alarm setup, opened from the main screen's timer panel: alarm time on or off, pre-alarm type,
 * volume, weather by location, and the shutdown (sleep) timer.
 */
public class AlarmActivity extends BaseActivity {

	@InjectView(R.id.alarm_set_checkbox)
	private CheckBox setCheckBox;

	@InjectView(R.id.alarm_time_picker)
	private TimePicker timePicker;

	@InjectView(R.id.alarm_type_group)
	private RadioGroup typeGroup;

	@InjectView(R.id.alarm_volume_seekbar)
	private SeekBar volumeSeekBar;

	@InjectView(R.id.alarm_gps_checkbox)
	private CheckBox gpsCheckBox;

	@InjectView(R.id.alarm_sleep_spinner)
	private Spinner sleepSpinner;

	@InjectView(R.id.alarm_save_button)
	private Button saveButton;

	private AlarmSetup alarmSetup;

	/** The sleep choice shown on opening; the shutdown timer changes only when another is chosen. */
	private int shownSleepPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// BaseActivity.onCreate calls onLoad or onRestore here, so alarmSetup is loaded before the
		// views below read it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_activity);

		setCheckBox.setChecked(alarmSetup.isAlarmSet());
		timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(this));
		timePicker.setHour(alarmSetup.getAlarmHour());
		timePicker.setMinute(alarmSetup.getAlarmMinute());
		typeGroup.check(alarmSetup.getPreAlarmType() == 1 ? R.id.alarm_type_custom : R.id.alarm_type_radio);
		// The stored volume is a fraction scaled by 100 for the seek bar, e.g. 0.75 becomes 75;
		// save() divides by 100f to undo this.
		volumeSeekBar.setProgress(Math.round(alarmSetup.getAlarmVolume() * 100));
		gpsCheckBox.setChecked(alarmSetup.isUseGPS());
		gpsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The weather page needs the user's consent to use the location, asked once.
				if (isChecked && !preferences.contains("gps_enabled") && getParent() instanceof MainActivity) {
					((MainActivity) getParent()).showEnableGPSDialog(null, null);
				}
			}
		});

		// Position 0 is shown for a stored delay of -1 and also when no entry matches. Otherwise
		// the entry whose minutes times 60000 equals the delay is chosen, e.g. 30 minutes matches
		// 1,800,000 ms.
		shownSleepPosition = 0;
		if (alarmSetup.getShutdownDelay() != -1) {
			int[] sleepMinutes = getResources().getIntArray(R.array.alarm_sleep_minutes);
			for (int i = 0; i < sleepMinutes.length; i++) {
				if (sleepMinutes[i] * 60000L == alarmSetup.getShutdownDelay()) {
					shownSleepPosition = i;
				}
			}
		}
		sleepSpinner.setSelection(shownSleepPosition);

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
				close();
			}
		});
	}

	private void save() {
		int hour = timePicker.getHour();
		int minute = timePicker.getMinute();
		// The old wait is cancelled under the code it was scheduled with, before that code is
		// incremented below.
		AlarmSetup.cancelWaitPeriod(this, alarmSetup.getLastPendingIntentCode());

		alarmSetup.setAlarmHour(hour);
		alarmSetup.setAlarmMinute(minute);
		// The pre-start time is always set equal to the alarm time.
		alarmSetup.setPreStartHour(hour);
		alarmSetup.setPreStartMinute(minute);
		alarmSetup.setAlarmSet(setCheckBox.isChecked());
		alarmSetup.setAlarmPlayed(false);
		alarmSetup.setPreAlarmType(typeGroup.getCheckedRadioButtonId() == R.id.alarm_type_custom ? 1 : 0);
		alarmSetup.setAlarmVolume(volumeSeekBar.getProgress() / 100f);
		alarmSetup.setUseGPS(gpsCheckBox.isChecked());

		int sleepPosition = sleepSpinner.getSelectedItemPosition();
		// The shutdown delay and its set time change only when another entry is picked. An entry
		// of 0 minutes or less stores -1, the same value that is shown as position 0 on opening.
		if (sleepPosition != shownSleepPosition) {
			int minutes = getResources().getIntArray(R.array.alarm_sleep_minutes)[sleepPosition];
			alarmSetup.setShutdownDelay(minutes > 0 ? minutes * 60000L : -1);
			alarmSetup.setShutdownSetTime(Calendar.getInstance().getTimeInMillis());
		}

		// The incremented code is stored with the setup before scheduling, so the next save can
		// cancel this wait.
		alarmSetup.setLastPendingIntentCode(alarmSetup.getLastPendingIntentCode() + 1);
		storageDAO.backupData(AlarmSetup.class, alarmSetup);
		if (alarmSetup.isAlarmSet()) {
			long sleepTime = AlarmSetup.getNextAlarmTime(hour, minute, null);
			AlarmSetup.startWaitPediod(this, hour, minute, sleepTime, alarmSetup.getLastPendingIntentCode());
		}
		LogFactory.get().i(AlarmActivity.class, "Alarm setup saved, alarm " + (alarmSetup.isAlarmSet() ? "on" : "off"));
	}

	private void close() {
		// When hosted as a child of a group screen, the parent pops it; standalone it finishes.
		if (getParent() instanceof BaseExtendedActivity) {
			((BaseExtendedActivity) getParent()).popActivity();
		} else {
			finish();
		}
	}

	@Override
	protected void onLoad() {
		alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);
	}

	@Override
	protected void onSave() {
	}

	@Override
	protected void onRestore() {
		alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);
	}
}
