// Stand-in for the ad service SDK: the interstitial screen; a tap or back closes it.
package com.admarvel.android.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class AdMarvelActivity extends Activity {

	static final String EXTRA_SITE_ID = "siteId";

	private boolean closed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The stub shows only a text view naming the site id, where the SDK renders the received
		// ad.
		showAd(this, "Interstitial ad " + getIntent().getStringExtra(EXTRA_SITE_ID));
		if (AdMarvelInterstitialAds.listener != null) {
			AdMarvelInterstitialAds.listener.onAdmarvelActivityLaunched(this);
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

	static void showAd(final Activity activity, String text) {
		TextView view = new TextView(activity);
		view.setText(text);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		activity.setContentView(view);
	}
}
