/*
 * Keeps one registration at a time and remembers its context for subclasses such as
 * MetadataChangedReceiver.
 */
package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public abstract class TunekastReceiver extends BroadcastReceiver {
	protected Context registeredContext;

	public void registerReceiver(Context context, IntentFilter filter) {
		unregisterReceiver(context);
		context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
		registeredContext = context;
	}

	public void unregisterReceiver(Context context) {
		// Uses the remembered context whatever context is passed; does nothing when not
		// registered.
		if (registeredContext != null) {
			registeredContext.unregisterReceiver(this);
			registeredContext = null;
		}
	}
}
