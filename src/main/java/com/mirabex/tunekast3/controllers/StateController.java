package com.mirabex.tunekast3.controllers;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Flags shared by the screens and the audio. The alarm flags and the time breaking news last played
 * are kept in SharedPreferences; the pre-roll and breaking-news states (0 not played yet,
 * 1 processing, 2 done) last for the process.
 */
@Singleton
public class StateController {
	private static final String CALLED_FOR_ALARM = "called_for_alarm";
	private static final String CALLED_FOR_PRE_ALARM = "called_for_pre_alarm";
	private static final String BREAKING_NEWS_LAST_PLAYED = "breaking_news_last_played";

	private final SharedPreferences preferences;
	private boolean calledForAlarm;
	private boolean calledForPreAlarm;
	private boolean audioAdPlayed;
	private int preRollAudioState;
	private int breakingNewsState;
	private long breakingNewsLastPlayed;

	@Inject
	public StateController(Application application) {
		preferences = application.getSharedPreferences("state_controller", Context.MODE_PRIVATE);
	}

	public void load() {
		calledForAlarm = preferences.getBoolean(CALLED_FOR_ALARM, false);
		calledForPreAlarm = preferences.getBoolean(CALLED_FOR_PRE_ALARM, false);
		loadBreakingNewsLastPlayed();
	}

	public void save() {
		preferences.edit().putBoolean(CALLED_FOR_ALARM, calledForAlarm).putBoolean(CALLED_FOR_PRE_ALARM, calledForPreAlarm)
				.putLong(BREAKING_NEWS_LAST_PLAYED, breakingNewsLastPlayed).commit();
	}

	/**
	 * Back in the foreground, the pre-roll and the breaking news are due again.
	 */
	public void clearOnResume() {
		audioAdPlayed = false;
		preRollAudioState = 0;
		breakingNewsState = 0;
	}

	public boolean isStartedForAlarm() {
		return calledForAlarm || calledForPreAlarm;
	}

	public boolean isCalledForPreAlarm() {
		return calledForPreAlarm;
	}

	public void setCalledForAlarm(boolean calledForAlarm) {
		this.calledForAlarm = calledForAlarm;
	}

	public void setCalledForPreAlarm(boolean calledForPreAlarm) {
		this.calledForPreAlarm = calledForPreAlarm;
	}

	public void loadBreakingNewsLastPlayed() {
		breakingNewsLastPlayed = preferences.getLong(BREAKING_NEWS_LAST_PLAYED, 0);
	}

	/**
	 * Kept at once, so another screen's loadBreakingNewsLastPlayed sees it.
	 */
	public void setBreakingNewsLastPlayed(long elapsedRealtime) {
		breakingNewsLastPlayed = elapsedRealtime;
		preferences.edit().putLong(BREAKING_NEWS_LAST_PLAYED, elapsedRealtime).commit();
	}

	/**
	 * A time later than now (the device restarted since) counts as long ago.
	 */
	public boolean isBreakingNewsDue(long elapsedRealtime, long period) {
		return breakingNewsLastPlayed == 0 || elapsedRealtime < breakingNewsLastPlayed || elapsedRealtime - breakingNewsLastPlayed >= period;
	}

	public boolean isAudioAdPlayed() {
		return audioAdPlayed;
	}

	public void setAudioAdPlayed(boolean audioAdPlayed) {
		this.audioAdPlayed = audioAdPlayed;
	}

	public int getPreRollAudioState() {
		return preRollAudioState;
	}

	public void setPreRollAudioState(int preRollAudioState) {
		this.preRollAudioState = preRollAudioState;
	}

	public int getBreakingNewsState() {
		return breakingNewsState;
	}

	public void setBreakingNewsState(int breakingNewsState) {
		this.breakingNewsState = breakingNewsState;
	}

	public boolean isProcessingPreRollAudio() {
		return preRollAudioState == 1;
	}

	public boolean isProcessingBreakingNews() {
		return breakingNewsState == 1;
	}
}
