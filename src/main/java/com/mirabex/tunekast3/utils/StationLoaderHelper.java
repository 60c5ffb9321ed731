/*
 * Reads and writes single station values under fixed keys in the app's default shared preferences,
 * each write committed synchronously. The last profile URL, recorded by MirabexHttpUtils after a
 * complete profile loads, also names the temp slot in StorageDAO where storeStation keeps a copy
 * of that profile. storeStation fans one profile out to StorageDAO slots, the page master's ad
 * request properties as JSON, the station strings and the interstitial controller's settings.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.StationProfile;

/**
 * The loaded station's values, kept in the default shared preferences.
 */
public class StationLoaderHelper {
	private static final String SHARED_LAST_STATION_PROFILE_URL = "SHARED_LAST_STATION_PROFILE_URL";
	private static final String SHARED_CALL_SIGN = "SHARED_CALL_SIGN";
	private static final String SHARED_STATION_GROUP_NAME = "SHARED_STATION_GROUP_NAME";
	private static final String SHARED_STATION_STREAM_URL_SRC = "SHARED_STATION_STREAM_URL_SRC";
	private static final String SHARED_PREROLL_AUDIO_URL = "SHARED_PREROLL_AUDIO_URL";
	private static final String SHARED_FIRST_START = "SHARED_FIRST_START";

	private static SharedPreferences preferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static void put(Context context, String key, String value) {
		// commit writes to disk before returning, unlike apply.
		preferences(context).edit().putString(key, value).commit();
	}

	public static String getLastStationProfileUrl(Context context) {
		// Empty when no profile URL was ever recorded.
		return preferences(context).getString(SHARED_LAST_STATION_PROFILE_URL, "");
	}

	public static void setLastStationProfileUrl(Context context, String url) {
		put(context, SHARED_LAST_STATION_PROFILE_URL, url);
	}

	/** The temp storage key of the last loaded station's profile. */
	public static String getLastStationProfileKey(Context context) {
		// For a recorded URL u the key is "STATION_PROFILE_u", which StorageDAO stores under
		// "temp:STATION_PROFILE_u".
		return "STATION_PROFILE_" + getLastStationProfileUrl(context);
	}

	public static void setCallSign(Context context, String callSign) {
		put(context, SHARED_CALL_SIGN, callSign);
	}

	public static void setStationGroupName(Context context, String groupName) {
		put(context, SHARED_STATION_GROUP_NAME, groupName);
	}

	public static void setStationStreamUrlSrc(Context context, String streamUrlSrc) {
		put(context, SHARED_STATION_STREAM_URL_SRC, streamUrlSrc);
	}

	public static void setPrerollAudioUrl(Context context, String prerollAudioUrl) {
		put(context, SHARED_PREROLL_AUDIO_URL, prerollAudioUrl);
	}

	/** True while the app runs from its very first start, before which no station was loaded. */
	public static boolean isFirstStart(Context context) {
		// Defaults to true until setFirstStart stores another value.
		return preferences(context).getBoolean(SHARED_FIRST_START, true);
	}

	public static void setFirstStart(Context context, boolean firstStart) {
		preferences(context).edit().putBoolean(SHARED_FIRST_START, firstStart).commit();
	}

	public static long getCloseAlarmDelay(Context context) {
		// Read from an integer resource and widened to long.
		return context.getResources().getInteger(R.integer.close_alarm_delay_ms);
	}

	/**
	 * Stores a loaded station (its page master and navigation control are stored by
	 * MirabexHttpUtils.getStationProfile) for the main screen, with the values that follow it.
	 */
	public static void storeStation(Context context, StorageDAO storageDAO, InterstitialController interstitialController, StationProfile profile) {
		storageDAO.backupData(StationProfile.class, profile);
		// The temp key comes from the last recorded profile URL, so this copy is filed under
		// whichever URL was loaded most recently.
		storageDAO.backupDataToTemp(getLastStationProfileKey(context), profile);

		// Reads the page master stored earlier; if none was stored, restoreData yields a fresh
		// empty one and the ad properties are built from that.
		AdRequestProperties adProperties = new AdRequestProperties((PageMaster) storageDAO.restoreData(PageMaster.class));
		// Kept as JSON in the default preferences, readable back with
		// JSONSharedPreferencesStorage.get and the same key.
		preferences(context).edit().putString("SHARED_PAGE_MASTER_AD_PROPERTIES", JSONSharedPreferencesStorage.GSON.toJson(adProperties)).commit();

		setCallSign(context, profile.getCallSign());
		setStationGroupName(context, profile.getGroupName());
		setStationStreamUrlSrc(context, profile.getStreamUrlSrc());
		setPrerollAudioUrl(context, profile.getPrerollAudioUrl());

		// Each profile value is copied into the interstitial controller's matching setting.
		interstitialController.adInterstitialShowDelay().set(profile.getAdInerstitialDelay());
		interstitialController.skipInterstitialAfterVideo().set(profile.getAdInerstitialSkip());
		interstitialController.skipInterstitialAfterBackground().set(profile.getAdInerstitialBackgroundSkip());
		interstitialController.adVideoRestartDelay().set(profile.getAdPrerollVideoRestartInBackground());
		interstitialController.enabledAdAudioVideo().set(profile.isPrerollVideoPrerollAudioEnabled());
	}
}
