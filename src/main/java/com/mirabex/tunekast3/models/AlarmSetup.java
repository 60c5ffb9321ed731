/*
 * Holds the alarm and sleep timer settings as plain fields with defaults, plus static helpers that
 * turn a clock time into a scheduled system alarm. getNextAlarmTime gives the trigger moment,
 * startWaitPediod hands it to AlarmManager as an alarm clock, and cancelWaitPeriod removes it.
 * Both build their PendingIntent through getAlarmIntent, so a cancel matches only when it gets the
 * request code that was used to schedule. openAlarmActivity starts the alarm screen directly
 * rather than through AlarmManager.
 */
package com.mirabex.tunekast3.models;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.activities.ActivatedAlarmActivity;
import com.mirabex.tunekast3.activities.MainActivity;

import java.util.Calendar;

/**
 * The alarm and shutdown (sleep) timer settings, kept as JSON by StorageDAO.
 */
public class AlarmSetup {
	private boolean alarmSet;
	private boolean alarmSetExternal;
	private boolean alarmPlayed;
	private boolean needPlayRadio;
	/**
	 * The defaults put both the alarm and the pre-start time at 07:00 until a setter changes them.
	 */
	private int alarmHour = 7;
	private int alarmMinute;
	private int preStartHour = 7;
	private int preStartMinute;
	/**
	 * Request code of the alarm PendingIntent; cancelWaitPeriod must receive this same value to
	 * remove the alarm scheduled with it.
	 */
	private int lastPendingIntentCode;
	/** 0 radio, 1 custom file */
	private int preAlarmType = 0;
	private float alarmVolume = 0.8f;
	private boolean useGPS;
	/** ms, -1 = no shutdown timer */
	private long shutdownDelay = -1;
	/** epoch ms */
	private long shutdownSetTime;

	/**
	 * The next moment (epoch ms) the clock shows hour:minute after now; a time already passed today
	 * gives tomorrow's.
	 */
	public static long getNextAlarmTime(int hour, int minute, Calendar now) {
		// A null calendar means the current time in the default zone and locale.
		if (now == null) {
			now = Calendar.getInstance();
		}
		// Works on a copy, so the caller's calendar keeps its value.
		Calendar c = (Calendar) now.clone();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// An alarm time equal to now counts as passed. With now at 08:30, 07:00 is not after it
		// and gives tomorrow 07:00, while 09:15 gives today 09:15.
		if (!c.after(now)) {
			// Adding a day rolls over month and year ends and keeps the hour and minute set above.
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		return c.getTimeInMillis();
	}

	/**
	 * Wakes MainActivity with EXTRA_START_AND_PLAY_ALARM at sleepTime (epoch ms).
	 */
	public static void startWaitPediod(Context context, int hour, int minute, long sleepTime, int pendingIntentCode) {
		AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// setAlarmClock fires at the exact time, even when the device is idle, and a new call with
		// an equal PendingIntent replaces the earlier alarm.
		alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(sleepTime, null), getAlarmIntent(context, pendingIntentCode));
		LogFactory.get().i(AlarmSetup.class, String.format("Alarm %02d:%02d scheduled, code %d", hour, minute, pendingIntentCode));
	}

	public static void cancelWaitPeriod(Context context, int pendingIntentCode) {
		AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// AlarmManager cancels alarms whose PendingIntent matches this one, which means the same
		// request code and an equal intent; extras are not part of the match.
		alarmManager.cancel(getAlarmIntent(context, pendingIntentCode));
	}

	private static PendingIntent getAlarmIntent(Context context, int pendingIntentCode) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setPackage(context.getPackageName());
		intent.putExtra(MainActivity.EXTRA_START_AND_PLAY_ALARM, true);
		// A fresh main screen reads the extra in onCreate.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// FLAG_UPDATE_CURRENT reuses an existing PendingIntent with this code and replaces its
		// extras; FLAG_IMMUTABLE stops the receiver from changing the intent.
		return PendingIntent.getActivity(context.getApplicationContext(), pendingIntentCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Pass true for newTask when context is not an Activity, since starting an activity from any
	 * other context requires FLAG_ACTIVITY_NEW_TASK.
	 */
	public static void openAlarmActivity(Context context, String alarmUrl, boolean newTask) {
		Intent intent = new Intent(context, ActivatedAlarmActivity.class);
		intent.putExtra("alarm_url", alarmUrl);
		if (newTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public boolean isAlarmSet() {
		return alarmSet;
	}

	public void setAlarmSet(boolean alarmSet) {
		this.alarmSet = alarmSet;
	}

	public boolean isAlarmSetExternal() {
		return alarmSetExternal;
	}

	public void setAlarmSetExternal(boolean alarmSetExternal) {
		this.alarmSetExternal = alarmSetExternal;
	}

	public boolean isAlarmPlayed() {
		return alarmPlayed;
	}

	public void setAlarmPlayed(boolean alarmPlayed) {
		this.alarmPlayed = alarmPlayed;
	}

	public boolean isNeedPlayRadio() {
		return needPlayRadio;
	}

	public void setNeedPlayRadion(boolean needPlayRadio) {
		this.needPlayRadio = needPlayRadio;
	}

	public int getAlarmHour() {
		return alarmHour;
	}

	public void setAlarmHour(int alarmHour) {
		this.alarmHour = alarmHour;
	}

	public int getAlarmMinute() {
		return alarmMinute;
	}

	public void setAlarmMinute(int alarmMinute) {
		this.alarmMinute = alarmMinute;
	}

	public int getPreStartHour() {
		return preStartHour;
	}

	public void setPreStartHour(int preStartHour) {
		this.preStartHour = preStartHour;
	}

	public int getPreStartMinute() {
		return preStartMinute;
	}

	public void setPreStartMinute(int preStartMinute) {
		this.preStartMinute = preStartMinute;
	}

	public int getLastPendingIntentCode() {
		return lastPendingIntentCode;
	}

	public void setLastPendingIntentCode(int lastPendingIntentCode) {
		this.lastPendingIntentCode = lastPendingIntentCode;
	}

	public int getPreAlarmType() {
		return preAlarmType;
	}

	public void setPreAlarmType(int preAlarmType) {
		this.preAlarmType = preAlarmType;
	}

	public float getAlarmVolume() {
		return alarmVolume;
	}

	public void setAlarmVolume(float alarmVolume) {
		this.alarmVolume = alarmVolume;
	}

	public boolean isUseGPS() {
		return useGPS;
	}

	public void setUseGPS(boolean useGPS) {
		this.useGPS = useGPS;
	}

	public long getShutdownDelay() {
		return shutdownDelay;
	}

	public void setShutdownDelay(long shutdownDelay) {
		this.shutdownDelay = shutdownDelay;
	}

	public long getShutdownSetTime() {
		return shutdownSetTime;
	}

	public void setShutdownSetTime(long shutdownSetTime) {
		this.shutdownSetTime = shutdownSetTime;
	}
}
