package com.mirabex.tunekast3.modules;

import com.axhive.logging.LogFactory;

/**
 * Stream measurement: the service is not rebuilt, its events go to the log.
 */
public class NielsenHelper {
	public void play() {
		LogFactory.get().i(NielsenHelper.class, "Measurement: play");
	}

	public void stop() {
		LogFactory.get().i(NielsenHelper.class, "Measurement: stop");
	}
}
