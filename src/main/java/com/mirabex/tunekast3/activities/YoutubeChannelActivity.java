package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;

/**
 * The station's YouTube screen; it owns the developer key setting of the YouTube player.
 */
public class YoutubeChannelActivity extends Activity {

	/**
	 * The key from the youtube_developer_key setting, or null when it is not set.
	 */
	public static String loadYoutubeDeveloperKey(Context context) {
		String key = context.getString(R.string.youtube_developer_key);
		return TextUtils.isEmpty(key) ? null : key;
	}
}
