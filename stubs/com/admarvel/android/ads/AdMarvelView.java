// Stand-in for the ad service SDK: a banner view that answers requests from its inputs.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Map;

public class AdMarvelView extends FrameLayout {

	public interface AdMarvelViewListener {
		void onReceiveAd(AdMarvelView adMarvelView);

		void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, AdMarvelUtils.ErrorReason errorReason);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdMarvelViewListener listener;
	private boolean destroyed;

	public AdMarvelView(Context context) {
		super(context);
	}

	public AdMarvelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(AdMarvelViewListener listener) {
		this.listener = listener;
	}

	public void setEnableAutoScaling(boolean enable) {
	}

	public void setEnableFitToScreenForTablets(boolean enable) {
	}

	/** Received when both ids are given (the view then shows a text ad), else failed; answered on the main looper. */
	public void requestNewAd(Map<String, Object> targetParams, final String partnerId, final String siteId, Activity activity) {
		// Builds a local text ad from the two ids and makes no network request, unlike the real
		// SDK, which fetches its ad from the ad service; targetParams and activity are ignored.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (destroyed || listener == null) {
					return;
				}
				if (AdMarvelUtils.hasIds(partnerId, siteId)) {
					removeAllViews();
					TextView ad = new TextView(getContext());
					ad.setText("Ad " + partnerId + "/" + siteId);
					ad.setGravity(Gravity.CENTER);
					ad.setMinHeight(50);
					addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					listener.onReceiveAd(AdMarvelView.this);
				} else {
					listener.onFailedToReceiveAd(AdMarvelView.this, AdMarvelUtils.ERROR_CODE_NO_IDS, AdMarvelUtils.ErrorReason.SITE_ID_OR_PARTNER_ID_NOT_PRESENT);
				}
			}
		});
	}

	public void resume(Activity activity) {
	}

	public void pause(Activity activity) {
	}

	public void start(Activity activity) {
	}

	public void stop(Activity activity) {
	}

	public void destroy() {
		destroyed = true;
		removeAllViews();
	}
}
