package com.mirabex.tunekast3.utils;

import android.location.Location;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.mirabex.tunekast3.location.LocationProvider;

import java.util.Locale;
import java.util.Map;

/**
 * Builds what the banner and ad-cell requests share: the view listener and the common target
 * parameters.
 */
public class AdMarvelFactory {

	@Inject
	private LocationProvider locationProvider;

	/** The listener runs onReceived or onFailed on whatever thread the ad view answers on. */
	public AdMarvelView.AdMarvelViewListener createAdViewListener(final Runnable onReceived, final Runnable onFailed, final String tag) {
		return new AdMarvelView.AdMarvelViewListener() {
			@Override
			public void onReceiveAd(AdMarvelView adMarvelView) {
				LogFactory.get().i(AdMarvelFactory.class, tag + ": ad received");
				onReceived.run();
			}

			@Override
			public void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, AdMarvelUtils.ErrorReason errorReason) {
				LogFactory.get().i(AdMarvelFactory.class, tag + ": ad failed, code=" + errorCode + ", reason=" + errorReason);
				onFailed.run();
			}
		};
	}

	/** Adds the current location, when one is known, to the target parameters of a request. */
	public void setAdditionalParams(Map<String, Object> adParameters) {
		Location location = locationProvider.getCurrentLocation();
		if (location != null) {
			adParameters.put("GEOLOCATION", String.format(Locale.US, "%f,%f", location.getLatitude(), location.getLongitude()));
		}
	}
}
