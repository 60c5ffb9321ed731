package com.mirabex.tunekast3.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.inject.Inject;
import com.mirabex.tunekast3.controllers.StateController;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.modules.ComScoreHelper;
import com.mirabex.tunekast3.utils.AdMarvelFactory;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StorageDAO;

import roboguice.activity.RoboActivity;

/**
 * Injected activity: onLoad() on a fresh start, onRestore() on re-creation, onSave() on pause.
 */
public abstract class BaseActivity extends RoboActivity {
	@Inject protected StateController stateController;
	@Inject protected HandlerWrapper handlerWrapper;
	@Inject protected StorageDAO storageDAO;
	@Inject protected AdMarvelFactory adMarvelFactory;
	@Inject protected LocationProvider locationProvider;
	@Inject protected ComScoreHelper comScoreHelper;
	protected SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (savedInstanceState == null) {
			onLoad();
		} else {
			onRestore();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		onSave();
	}

	protected abstract void onLoad();

	protected abstract void onSave();

	protected abstract void onRestore();

	/** Called by the Application when the app leaves the foreground. */
	public void onGoBackground() {
	}

	/** Called by the Application when the app returns to the foreground. */
	public void onGoForaground() {
	}

	public HandlerWrapper getHandlerWrapper() {
		return handlerWrapper;
	}
}
