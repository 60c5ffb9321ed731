package com.mirabex.tunekast3.utils;

import android.app.AlertDialog;
import android.content.Context;

public class DialogUtils {

	/**
	 * A plain message with an OK button.
	 */
	public static void showMessageBox(Context context, String message) {
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}
}
