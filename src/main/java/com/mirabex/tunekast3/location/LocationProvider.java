package com.mirabex.tunekast3.location;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.inject.Inject;

/**
 * Answers location questions from the system LocationManager: the newest last known location of
 * the enabled providers, whether any provider is on, and the way to the location settings.
 */
public class LocationProvider {

	private final Context context;
	private final LocationManager locationManager;

	@Inject
	public LocationProvider(android.app.Application application) {
		this.context = application;
		this.locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
	}

	public Location getCurrentLocation() {
		Location result = null;
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (result == null || location.getTime() > result.getTime())) {
				result = location;
			}
		}
		return result;
	}

	public boolean isAnyLocationProviderEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public LocationPair getLastestLocationPair() {
		Location location = getCurrentLocation();
		return location == null ? null : new LocationPair(location.getLatitude(), location.getLongitude());
	}

	/**
	 * Opens the system location settings; false when no screen can handle them.
	 */
	public boolean launchGPSOptions() {
		try {
			context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
