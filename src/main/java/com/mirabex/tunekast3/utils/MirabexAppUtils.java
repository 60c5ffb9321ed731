package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.mirabex.tunekast3.activities.BaseExtendedActivity;

import java.util.HashMap;
import java.util.Map;

public class MirabexAppUtils {
	private static boolean showingAd = false;

	/**
	 * Opens the activity as a child of the main screen when the context is the main screen or one
	 * of its children, and as a screen of its own otherwise.
	 */
	public static void openActivity(Context context, Class<?> cls, Intent intent) {
		intent.setClass(context, cls);
		Activity group = context instanceof Activity && ((Activity) context).getParent() != null ? ((Activity) context).getParent() : null;
		if (context instanceof BaseExtendedActivity) {
			((BaseExtendedActivity) context).startChildActivity(intent);
		} else if (group instanceof BaseExtendedActivity) {
			((BaseExtendedActivity) group).startChildActivity(intent);
		} else {
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		}
	}

	public static void openBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Nothing in this build reads whether an instance runs. */
	public static void setRunningInstance(Context context, boolean isRunning) {
	}

	/** No background timer is scheduled by this build, so there is nothing to cancel. */
	public static void destroyRadioInBackgroundTimer() {
	}

	public static boolean isShowingAd() {
		return showingAd;
	}

	public static void setShowingAd(boolean isShowing, Context context) {
		showingAd = isShowing;
	}

	/** "a=1&b=2" gives a new mutable map {a=1, b=2}; pieces without '=' are skipped. */
	public static Map<String, Object> createMapFromAdParameters(String params) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (!TextUtils.isEmpty(params)) {
			for (String pair : params.split("&")) {
				int index = pair.indexOf('=');
				if (index > 0) {
					map.put(pair.substring(0, index), pair.substring(index + 1));
				}
			}
		}
		return map;
	}

	public static Bitmap loadNonPurgeableBitmap(byte[] data) {
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
