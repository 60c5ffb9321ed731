// Stand-in for the com.axhive library: a small working replacement of its logger, writing to android.util.Log.
package com.axhive.logging;

import android.util.Log;

public class Logger {

	public void i(Class<?> cls, String message) {
		Log.i(cls.getSimpleName(), message);
	}

	public void w(Class<?> cls, String message) {
		Log.w(cls.getSimpleName(), message);
	}

	public void e(Class<?> cls, String message) {
		Log.e(cls.getSimpleName(), message);
	}

	public void e(Class<?> cls, String message, Throwable t) {
		Log.e(cls.getSimpleName(), message, t);
	}
}
