package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.axhive.logging.LogFactory;

/**
 * Analytics tracking: the app start of a station and the user's events go to the log.
 */
public class OmnitureHelper {

	private String callSign;

	public void onAppStart(Context context, String callSign) {
		this.callSign = callSign;
		LogFactory.get().i(OmnitureHelper.class, "App start: " + callSign);
	}

	public void trackEvent(String event) {
		LogFactory.get().i(OmnitureHelper.class, "Event: " + event + " (" + callSign + ")");
	}
}
