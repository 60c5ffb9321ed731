/*
 * Gives group screens the same injected helpers as BaseActivity plus three more, and the
 * foreground hooks that Application calls on the group hosting the top activity. Unlike
 * BaseActivity, it does not assign preferences itself.
 */
package com.mirabex.tunekast3.activities;

import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.mirabex.tunekast3.controllers.StateController;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.modules.ComScoreHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.utils.AdMarvelFactory;
import com.mirabex.tunekast3.utils.DownloadManager;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StorageDAO;

import roboguice.activity.RoboActivityGroup;

/**
 * The activity-group counterpart of BaseActivity.
 */
public abstract class BaseActivityGroup extends RoboActivityGroup {
	@Inject protected StateController stateController;
	@Inject protected HandlerWrapper handlerWrapper;
	@Inject protected StorageDAO storageDAO;
	@Inject protected AdMarvelFactory adMarvelFactory;
	@Inject protected LocationProvider locationProvider;
	@Inject protected ComScoreHelper comScoreHelper;
	@Inject protected MirabexHttpUtils mirabexHttpUtils;
	@Inject protected OmnitureHelper omnitureHelper;
	@Inject protected DownloadManager downloadManager;
	/**
	 * Null until a subclass assigns it; BaseExtendedActivity does so in its onCreate.
	 */
	protected SharedPreferences preferences;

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
