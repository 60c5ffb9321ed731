// Stand-in for the com.axhive library: a small working replacement of its logging.
package com.axhive.logging;

public class LogFactory {

	private static final Logger LOGGER = new Logger();

	public static Logger get() {
		return LOGGER;
	}
}
