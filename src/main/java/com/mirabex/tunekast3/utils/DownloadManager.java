package com.mirabex.tunekast3.utils;

import com.axhive.logging.LogFactory;

/**
 * The app's episode download queue; on exit it is told to stop.
 */
public class DownloadManager {

	private volatile boolean needStop;

	public void setNeedStop() {
		needStop = true;
		LogFactory.get().i(DownloadManager.class, "Downloads stop requested");
	}
}
