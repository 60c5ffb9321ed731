/*
 * Counts started activities across the app to tell when the last one stops and when one starts
 * again. Each change is passed to the top screen's onGoBackground or onGoForaground, and the
 * lifecycle callbacks are registered in onCreate.
 */
package com.mirabex.tunekast3;

import android.app.Activity;
import android.os.Bundle;

import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.activities.BaseActivityGroup;

/**
 * Tells the top screen when the app leaves the foreground and when it comes back.
 */
public class Application extends android.app.Application implements android.app.Application.ActivityLifecycleCallbacks {
	public static boolean DEBUG_LOG = false;

	private int startedActivities = 0;
	private boolean inBackground = false;

	@Override
	public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks(this);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// The count rises on every start, but only the 0→1 step after a recorded background is a
		// return, so the first launch reports nothing.
		if (startedActivities++ == 0 && inBackground) {
			inBackground = false;
			tellScreen(activity);
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// A count of 0 reached because the activity is finishing is not treated as leaving, so
		// closing the last screen sends no onGoBackground.
		if (--startedActivities == 0 && !activity.isFinishing()) {
			inBackground = true;
			tellScreen(activity);
		}
	}

	/** The screen is the activity itself, or the group that hosts it. */
	private void tellScreen(Activity activity) {
		// A child activity hosted in a group reports to its parent, so the group screen gets the
		// event.
		Activity screen = activity.getParent() != null ? activity.getParent() : activity;
		if (screen instanceof BaseActivity) {
			if (inBackground) {
				((BaseActivity) screen).onGoBackground();
			} else {
				((BaseActivity) screen).onGoForaground();
			}
		} else if (screen instanceof BaseActivityGroup) {
			if (inBackground) {
				((BaseActivityGroup) screen).onGoBackground();
			} else {
				((BaseActivityGroup) screen).onGoForaground();
			}
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
