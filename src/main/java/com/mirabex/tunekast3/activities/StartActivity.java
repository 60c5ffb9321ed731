package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.InterstitialController;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StationLoaderHelper;

import java.net.SocketTimeoutException;

/**
 * The launcher: loads the station (the last one chosen, else the default), stores it and opens the main screen.
 */
public class StartActivity extends BaseActivity {
	@Inject private MirabexHttpUtils mirabexHttpUtils;
	@Inject private InterstitialController interstitialController;

	@Override
	protected void onLoad() {
		final String url = StationLoaderHelper.getLastStationProfileUrl(this);
		StationLoaderHelper.setFirstStart(this, TextUtils.isEmpty(url));
		final DataCallback<StationProfile> callback = new DataCallback<StationProfile>() {
			@Override
			public void onReady(StationProfile data) {
				StationLoaderHelper.storeStation(StartActivity.this, storageDAO, interstitialController, data);
				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						startActivity(new Intent(StartActivity.this, MainActivity.class));
						finish();
					}
				});
			}

			@Override
			public void onError(Exception e) {
				LogFactory.get().e(StartActivity.class, "Station profile not loaded", e);
				finish();
			}

			@Override
			public void onTimeout(SocketTimeoutException e) {
				onError(e);
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (TextUtils.isEmpty(url)) {
					mirabexHttpUtils.getStationProfile(handlerWrapper, callback);
				} else {
					mirabexHttpUtils.getStationProfile(url, handlerWrapper, callback);
				}
			}
		}).start();
	}

	@Override
	protected void onSave() {
	}

	@Override
	protected void onRestore() {
		onLoad();
	}
}
