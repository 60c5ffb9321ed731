package com.mirabex.tunekast3.modules;

import com.axhive.logging.LogFactory;

/**
 * Session analytics: the user experience turning active or inactive goes to the log.
 */
public class ComScoreHelper {

	public void onUxActive() {
		LogFactory.get().i(ComScoreHelper.class, "UX active");
	}

	public void onUxInactive() {
		LogFactory.get().i(ComScoreHelper.class, "UX inactive");
	}
}
