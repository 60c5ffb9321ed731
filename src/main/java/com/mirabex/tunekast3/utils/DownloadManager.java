package com.mirabex.tunekast3.utils;

import com.axhive.logging.LogFactory;

/**
 * The app's episode download queue; on exit it is told to stop.
 */
public class DownloadManager {

	public void setNeedStop() {
		LogFactory.get().i(DownloadManager.class, "Downloads stop requested");
	}
}
