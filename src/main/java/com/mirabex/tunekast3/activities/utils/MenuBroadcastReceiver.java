/*
 * Turns a menu broadcast into a main-screen action. The item string in the extra picks a branch,
 * and each branch calls into the MainActivity given at construction. An unrecognised item is
 * re-sent as the item-click broadcast, so that broadcast's own receiver handles it. Every
 * broadcast is first reported as a tracking event. Car mode also starts the location consent flow,
 * which is driven by the default-preferences key gps_enabled.
 */
package com.mirabex.tunekast3.activities.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.CarActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.MenuController;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.TunekastReceiver;

/**
 * Carries out the menu broadcasts: the player's "Open menu" and "Share" buttons and the menu's
 * navigation items (alarm_setup, car_mode, stations, exit; any other type is an action of the
 * item-click broadcast with the item's url).
 */
public class MenuBroadcastReceiver extends TunekastReceiver {

	/**
	 * Every action runs through this activity, which supplies the menu controller, the station
	 * profile and the dialogs.
	 */
	private final MainActivity mainActivity;
	private final OmnitureHelper omnitureHelper;

	public MenuBroadcastReceiver(MainActivity mainActivity, OmnitureHelper omnitureHelper, NielsenHelper nielsenHelper) {
		this.mainActivity = mainActivity;
		this.omnitureHelper = omnitureHelper;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The item is null when the extra is missing. Each equals call below is made on the
		// constant, so a null item skips every named branch and is forwarded by the last one. The
		// tracked event then reads "menu: null".
		String item = intent.getStringExtra(MenuController.EXTRA_MENU_ITEM);
		omnitureHelper.trackEvent("menu: " + item);

		// "Open menu" toggles the panel rather than only opening it, so a second press closes it.
		if ("Open menu".equals(item)) {
			mainActivity.getMenuController().optionsButtonIsPressed();
		} else if ("Share".equals(item)) {
			share();
		} else if ("alarm_setup".equals(item)) {
			mainActivity.openAlarmSetup(mainActivity);
		} else if ("car_mode".equals(item)) {
			openCarMode();
		} else if ("stations".equals(item)) {
			mainActivity.openMultiStations(mainActivity);
		} else if ("exit".equals(item)) {
			mainActivity.showExitDialog();
		} else {
			// Any other type is re-sent carrying its type, plus the url and title copied from this
			// broadcast. Those values are read with the same MainActivity keys that MenuController
			// uses to put them in.
			Intent action = new Intent(MainActivity.ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED);
			action.putExtra(MainActivity.ATN_TYPE, item);
			action.putExtra(MainActivity.ATN_URL, intent.getStringExtra(MainActivity.ATN_URL));
			action.putExtra(MainActivity.LINE2, intent.getStringExtra(MainActivity.LINE2));
			mainActivity.sendBroadcast(action);
		}
	}

	/**
	 * Opens the system chooser, titled by menu_share_chooser, for any app that accepts plain text.
	 * The station's display name goes in as the subject and its sharing url as the text.
	 */
	private void share() {
		StationProfile profile = mainActivity.getStationProfile();
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, profile.getDisplayStationName());
		send.putExtra(Intent.EXTRA_TEXT, profile.getAppSharingUrl());
		mainActivity.startActivity(Intent.createChooser(send, mainActivity.getString(R.string.menu_share_chooser)));
	}

	/**
	 * Car mode is the first screen that needs a location (its weather double tap), so the GPS
	 * consent is asked once here, and the settings offered when no provider is on.
	 */
	private void openCarMode() {
		Intent intent = new Intent();
		intent.setClass(mainActivity, CarActivity.class);
		intent.setPackage(mainActivity.getPackageName());
		// ScreenWidth carries the measured width of the main layout to the car screen.
		intent.putExtra("ScreenWidth", mainActivity.getMeasuredWidthOfMainLayout());
		MirabexAppUtils.openActivity(mainActivity, CarActivity.class, intent);
		// The flag is set and the ad banner timer is cancelled right after the car screen is asked
		// to open.
		mainActivity.setCarModeShown(true);
		mainActivity.cancelAdBannerTimer();

		// The check offers the GPS settings only when no location provider is enabled.
		final LocationProvider locationProvider = mainActivity.getLocationProvider();
		Runnable checkProviders = new Runnable() {
			@Override
			public void run() {
				if (!locationProvider.isAnyLocationProviderEnabled())
					mainActivity.showGPSSettingsDialog();
			}
		};
		// There are three cases on gps_enabled. A missing key means the user was never asked, so
		// the consent dialog is shown with the check handed to it. True runs the check now. False
		// does nothing, so an earlier refusal holds.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
		if (!preferences.contains("gps_enabled"))
			mainActivity.showEnableGPSDialog(checkProviders, null);
		else if (preferences.getBoolean("gps_enabled", false))
			checkProviders.run();
	}
}
