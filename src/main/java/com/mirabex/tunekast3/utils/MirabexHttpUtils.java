/*
 * Fetches text with loadText and hands it to StorageDAO.parse; in these loaders
 * SocketTimeoutException goes to onTimeout and any other exception to onError. A full station load
 * has two steps: getStationProfileNoInitMaster fetches, checks and records the profile, then
 * getStationProfile fetches the page master and navigation control and stores them before
 * reporting the profile. The last two methods rewrite query parameters, filling latitude and
 * longitude from the location provider.
 */
package com.mirabex.tunekast3.utils;

import android.app.Application;
import android.location.Location;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.StationProfile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Blocking loaders for the station server; callbacks run on the calling thread. A loaded profile's
 * ad data is stored as it arrives.
 */
public class MirabexHttpUtils {
	/**
	 * Milliseconds, used for both the connect and the read timeout; either one expiring surfaces
	 * as SocketTimeoutException.
	 */
	private static final int TIMEOUT = 15000;

	@Inject private Application application;
	@Inject private StorageDAO storageDAO;
	@Inject private LocationProvider locationProvider;
	@Inject private Provider<InterstitialController> interstitialController;

	public static String loadText(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		try {
			// Any status but 200 fails before the body is read, so an error page is never returned
			// as text.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			// The body is decoded as UTF-8 whatever charset the server declares.
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/** The default station's profile; its page master and navigation control are loaded and stored too. */
	public void getStationProfile(HandlerWrapper handlerWrapper, final DataCallback<StationProfile> callback) {
		getStationProfile(application.getString(R.string.station_profile_url), handlerWrapper, callback);
	}

	/** The profile at url; its page master and navigation control are loaded and stored too. */
	public void getStationProfile(String url, HandlerWrapper handlerWrapper, final DataCallback<StationProfile> callback) {
		getStationProfileNoInitMaster(url, handlerWrapper, new DataCallback<StationProfile>() {
			@Override
			public void onReady(StationProfile data) {
				// Page master first, then navigation control, each stored before the next load; if
				// the second load fails the first stays stored and the caller gets onError or
				// onTimeout, not the profile.
				try {
					storageDAO.backupData(PageMaster.class, StorageDAO.parse(PageMaster.class, loadText(data.getPageMasterUrl()), null));
					storageDAO.backupData(NavigationControl.class, StorageDAO.parse(NavigationControl.class, loadText(data.getNavigationControlUrl()), null));
					// An exception thrown from callback.onReady is caught below and also reported
					// through onError.
					callback.onReady(data);
				} catch (SocketTimeoutException e) {
					callback.onTimeout(e);
				} catch (Exception e) {
					callback.onError(e);
				}
			}

			@Override
			public void onError(Exception e) {
				callback.onError(e);
			}

			@Override
			public void onTimeout(SocketTimeoutException e) {
				callback.onTimeout(e);
			}
		});
	}

	/** A profile that does not parse completely is an error. */
	public void getStationProfileNoInitMaster(String url, HandlerWrapper handlerWrapper, DataCallback<StationProfile> callback) {
		try {
			// A null param makes StorageDAO.parse use the station parser's plain parse.
			StationProfile profile = (StationProfile) StorageDAO.parse(StationProfile.class, loadText(url), null);
			if (!profile.isLoadComplete()) {
				throw new IOException("Incomplete station profile at " + url);
			}
			// Reached only for a complete profile, so the recorded URL and the stored ad data
			// belong to a profile that parsed fully.
			StationLoaderHelper.setLastStationProfileUrl(application, url);
			AdInterstitialData.storeAdData(interstitialController.get(), storageDAO, profile);
			callback.onReady(profile);
		} catch (SocketTimeoutException e) {
			callback.onTimeout(e);
		} catch (Exception e) {
			callback.onError(e);
		}
	}

	public void getAdSync(String url, HandlerWrapper handlerWrapper, DataCallback<AdSyncData> callback) {
		try {
			callback.onReady((AdSyncData) StorageDAO.parse(AdSyncData.class, loadText(url), null));
		} catch (SocketTimeoutException e) {
			callback.onTimeout(e);
		} catch (Exception e) {
			callback.onError(e);
		}
	}

	/** Fills lat and lon with the current location, where one is known. */
	public String setCommonDynamicParameters(String url) {
		Location location = locationProvider.getCurrentLocation();
		if (location != null) {
			// Without a location the URL comes back unchanged; a parameter that is absent gets
			// appended rather than replaced.
			url = replaceParameter(url, "lat", String.valueOf(location.getLatitude()));
			url = replaceParameter(url, "lon", String.valueOf(location.getLongitude()));
		}
		return url;
	}

	/** Sets the query parameter name to value, replacing the value it has. */
	public static String replaceParameter(String url, String name, String value) {
		// The name is quoted so it matches literally, and quoteReplacement keeps any dollar sign
		// or backslash in value literal; only the first match changes, and value goes in
		// unencoded.
		Matcher matcher = Pattern.compile("([?&])" + Pattern.quote(name) + "=[^&#]*").matcher(url);
		// With name lat and value 5, "a?lat=1&x=2" gives "a?lat=5&x=2", "a?x=2" gives
		// "a?x=2&lat=5" and "a" gives "a?lat=5".
		if (matcher.find()) {
			return matcher.replaceFirst(Matcher.quoteReplacement(matcher.group(1) + name + "=" + value));
		}
		return url + (url.indexOf('?') == -1 ? "?" : "&") + name + "=" + value;
	}
}
