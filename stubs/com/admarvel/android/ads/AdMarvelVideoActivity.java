// Stand-in for the ad service SDK: the video interstitial screen; a tap or back closes it.
package com.admarvel.android.ads;

import android.app.Activity;
import android.os.Bundle;

public class AdMarvelVideoActivity extends Activity {

	private boolean closed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AdMarvelActivity.showAd(this, "Video ad " + getIntent().getStringExtra(AdMarvelActivity.EXTRA_SITE_ID));
		if (AdMarvelInterstitialAds.listener != null) {
			AdMarvelInterstitialAds.listener.onAdMarvelVideoActivityLaunched(this);
		}
	}

	@Override
	public void finish() {
		if (!closed) {
			closed = true;
			super.finish();
			if (AdMarvelInterstitialAds.listener != null) {
				AdMarvelInterstitialAds.listener.onCloseInterstitialAd();
			}
		}
	}
}
