package com.mirabex.tunekast3.modules;

import com.mirabex.tunekast3.Application;

/**
 * Debug features, all on only while Application.DEBUG_LOG is set.
 */
public class TestingHelper {
	public static final int FEATURE_SHOW_INTERSTITIAL_INFORMATION = 1;
	public static final int FEATURE_FAKE_LOCATION = 2;
	public static final String FAKE_LATITUDE = "40.7128";
	public static final String FAKE_LONNGITUDE = "-74.0060";

	public boolean isDebuging() {
		return Application.DEBUG_LOG;
	}

	public boolean isEnabled(int feature) {
		return isDebuging();
	}

	/** The request goes out as the app built it. */
	public <T> T prepareModelData(T data, int type) {
		return data;
	}
}
