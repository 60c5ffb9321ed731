// Stand-in for the com.axhive library: a small working replacement of its notification helper.
package com.axhive.utils;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class NotificationUtils {

	public static void showMessage(final Context context, Handler handler, final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
