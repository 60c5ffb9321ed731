package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The external card and the app's alarms folder on it.
 */
public class CardUtils {

	public boolean isSDCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public File getPathToAlarmsDir(Context context, String fileName) {
		return new File(context.getExternalFilesDir("alarms"), fileName);
	}
}
