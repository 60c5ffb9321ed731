/*
 * Picks the station profile URL, which is the last one stored or else the built-in default, and
 * records whether this is a first start. The station is loaded off the main thread. The main
 * screen opens only in the completion runnable, after which this launcher finishes.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.verticalui.ChangeMultistationHelper;

/**
 * The launcher: loads and stores the station (the last one chosen, else the default) and opens the main screen.
 */
public class StartActivity extends BaseActivity {
	@Inject private ChangeMultistationHelper changeMultistationHelper;

	@Override
	protected void onLoad() {
		String lastUrl = StationLoaderHelper.getLastStationProfileUrl(this);
		// An empty last URL marks a first start; the flag is written before loading begins.
		StationLoaderHelper.setFirstStart(this, TextUtils.isEmpty(lastUrl));
		final String url = TextUtils.isEmpty(lastUrl) ? getString(R.string.station_profile_url) : lastUrl;
		new Thread(new Runnable() {
			@Override
			public void run() {
				changeMultistationHelper.loadStation(StartActivity.this, url, handlerWrapper, new Runnable() {
					@Override
					public void run() {
						startActivity(new Intent(StartActivity.this, MainActivity.class));
						finish();
					}
				});
			}
		}).start();
	}

	@Override
	protected void onSave() {
	}

	@Override
	protected void onRestore() {
		// Re-creation repeats the whole load.
		onLoad();
	}
}
