// Stand-in for the ad service SDK: interstitials answered from the request inputs, in request order.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class AdMarvelInterstitialAds {

	public interface AdMarvelInterstitialAdListener {
		void onCloseInterstitialAd();

		void onAdmarvelActivityLaunched(AdMarvelActivity activity);

		void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity activity);

		void onClickInterstitialAd(String url);

		void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork adNetwork, String adKey, int errorCode, AdMarvelUtils.ErrorReason errorReason);

		void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork adNetwork, String adKey, AdMarvelAd ad);

		void onRequestInterstitialAd();
	}

	private static final Handler HANDLER = new Handler(Looper.getMainLooper());
	static AdMarvelInterstitialAdListener listener;
	static boolean enableClickRedirect;

	public AdMarvelInterstitialAds(Context context, int backgroundColor, int textBackgroundColor, int textFontColor, int textBorderColor) {
	}

	public static void setListener(AdMarvelInterstitialAdListener adListener) {
		listener = adListener;
	}

	public static void setEnableClickRedirect(boolean enable) {
		enableClickRedirect = enable;
	}

	public void setEnableAutoScaling(boolean enable) {
	}

	/** Answers the listener on the main looper: received when both ids are given, else failed. */
	public void requestNewInterstitialAd(Context context, final Map<String, Object> targetParams, final String partnerId, final String siteId) {
		// This stub sends no network request and decides received or failed only from whether both
		// ids are given, while the SDK asks its ad server for an ad.
		HANDLER.post(new Runnable() {
			@Override
			public void run() {
				AdMarvelInterstitialAdListener l = listener;
				if (l == null) {
					return;
				}
				l.onRequestInterstitialAd();
				if (AdMarvelUtils.hasIds(partnerId, siteId)) {
					l.onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL, siteId, new AdMarvelAd(siteId, targetParams));
				} else {
					l.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL, siteId, AdMarvelUtils.ERROR_CODE_NO_IDS, AdMarvelUtils.ErrorReason.SITE_ID_OR_PARTNER_ID_NOT_PRESENT);
				}
			}
		});
	}

	/** Opens the ad screen: AdMarvelVideoActivity for an ad requested with format=video, else AdMarvelActivity. */
	public void displayInterstitial(Activity activity, AdMarvelUtils.SDKAdNetwork adNetwork, String siteId, AdMarvelAd ad) {
		Class<?> screen = ad != null && ad.video ? AdMarvelVideoActivity.class : AdMarvelActivity.class;
		activity.startActivity(new Intent(activity, screen).putExtra(AdMarvelActivity.EXTRA_SITE_ID, siteId));
	}
}
