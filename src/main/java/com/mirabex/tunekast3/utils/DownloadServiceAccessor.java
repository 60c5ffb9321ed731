package com.mirabex.tunekast3.utils;

import com.axhive.logging.LogFactory;

/**
 * Access to the download service for the main screen's lifetime.
 */
public class DownloadServiceAccessor {

	private boolean initialized;

	public void initialize() {
		initialized = true;
		LogFactory.get().i(DownloadServiceAccessor.class, "Download service accessor initialized");
	}

	public void destroy() {
		if (initialized) {
			initialized = false;
			LogFactory.get().i(DownloadServiceAccessor.class, "Download service accessor destroyed");
		}
	}
}
