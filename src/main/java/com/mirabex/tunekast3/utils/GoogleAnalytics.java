package com.mirabex.tunekast3.utils;

import android.content.Context;

import com.axhive.logging.LogFactory;

/**
 * Analytics events: the service is not rebuilt, its events go to the log.
 */
public class GoogleAnalytics {
	public static void sendEvent(Context context, String event) {
		LogFactory.get().i(GoogleAnalytics.class, "Analytics event: " + event);
	}
}
