/*
 * ChangeStationTo runs the before-start hook on the caller's thread, then starts a background
 * thread that downloads the station list, finds the entry with the matching id and passes its
 * profile URL to loadStation. loadStation asks MirabexHttpUtils for the profile and, on success,
 * stores it through StationLoaderHelper and then posts the before-finish hook to the handler.
 * setStationProfile must be called first, because isMultistation and ChangeStationTo both read the
 * profile it sets.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.InterstitialController;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Switches the app to another station of the profile's station list: the station's profile, page
 * master and navigation are loaded and stored as the start does, then the screen restarts on them.
 */
public class ChangeMultistationHelper {

	/** One entry of the station list: {"id": 1, "name": "...", "profile_url": "..."}. */
	public static class Station {
		private int id;
		private String name;
		private String profileUrl;

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getProfileUrl() {
			return profileUrl;
		}
	}

	@Inject private MirabexHttpUtils mirabexHttpUtils;
	@Inject private StorageDAO storageDAO;
	@Inject private InterstitialController interstitialController;

	private StationProfile stationProfile;
	private Runnable beforeLoadingFinish;
	private Runnable beforeStartLoading;

	public void setStationProfile(StationProfile stationProfile) {
		this.stationProfile = stationProfile;
	}

	public void setBeforeLoadigFinish(Runnable beforeLoadingFinish) {
		this.beforeLoadingFinish = beforeLoadingFinish;
	}

	public void setBeforeStartLoading(Runnable beforeStartLoading) {
		this.beforeStartLoading = beforeStartLoading;
	}

	public boolean isMultistation() {
		return stationProfile != null && !TextUtils.isEmpty(stationProfile.getStationListUrl());
	}

	public void ChangeStationTo(final Context context, final HandlerWrapper handler, final int stationId) {
		if (beforeStartLoading != null) {
			beforeStartLoading.run();
		}
		// The URL is read on the caller's thread before the thread starts, so the list fetched
		// belongs to the profile that was set at call time.
		final String stationListUrl = stationProfile.getStationListUrl();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The first station with a matching id wins, and later duplicates are ignored.
					for (Station station : loadStations(stationListUrl)) {
						if (station.getId() == stationId) {
							loadStation(context, station.getProfileUrl(), handler, beforeLoadingFinish);
							return;
						}
					}
					// With no match nothing is loaded and the before-finish hook never runs, so
					// whatever the before-start hook began stays in place.
					LogFactory.get().e(ChangeMultistationHelper.class, "No station " + stationId + " in " + stationListUrl);
				} catch (IOException e) {
					// Only IOException is caught here; anything else thrown ends the thread
					// without a log line from this method.
					LogFactory.get().e(ChangeMultistationHelper.class, "Fail to load station list " + stationListUrl, e);
				}
			}
		}).start();
	}

	/** Blocking: the stations of a station list. */
	public static Station[] loadStations(String stationListUrl) throws IOException {
		// Runs on the calling thread and blocks on the download; Gson maps the JSON array directly
		// to Station objects.
		return JSONSharedPreferencesStorage.GSON.fromJson(MirabexHttpUtils.loadText(stationListUrl), Station[].class);
	}

	/** Blocking: loads and stores the station, then posts onLoaded; a failure is only logged. */
	public void loadStation(final Context context, final String profileUrl, final HandlerWrapper handler, final Runnable onLoaded) {
		mirabexHttpUtils.getStationProfile(profileUrl, handler, new DataCallback<StationProfile>() {
			@Override
			public void onReady(StationProfile data) {
				// The profile is stored before onLoaded is posted, so the screen that restarts on
				// the hook reads the new station.
				StationLoaderHelper.storeStation(context, storageDAO, interstitialController, data);
				if (onLoaded != null) {
					handler.post(onLoaded);
				}
			}

			@Override
			public void onError(Exception e) {
				LogFactory.get().e(ChangeMultistationHelper.class, "Fail to load station " + profileUrl, e);
			}

			@Override
			public void onTimeout(SocketTimeoutException e) {
				// A timeout is handled like any other error: it is logged, and onLoaded is never
				// posted.
				onError(e);
			}
		});
	}
}
