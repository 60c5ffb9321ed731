/*
 * Writes info messages through the shared log factory, tagged with SmartLog.
 */
package com.mirabex.tunekast3.utils.smartlog;

import com.axhive.logging.LogFactory;

public class SmartLog {
	public void i(String message) {
		LogFactory.get().i(SmartLog.class, message);
	}
}
