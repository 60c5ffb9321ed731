package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.widget.Toast;

public class CustomToast {

	/**
	 * A long toast with the given text.
	 */
	public static void showBigToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
