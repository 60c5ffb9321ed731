// Stand-in for the ad service SDK: a received interstitial ad.
package com.admarvel.android.ads;

import java.util.Map;

public class AdMarvelAd {

	final String siteId;
	final boolean video;

	AdMarvelAd(String siteId, Map<String, Object> targetParams) {
		this.siteId = siteId;
		this.video = targetParams != null && "video".equals(targetParams.get("format"));
	}

	@Override
	public String toString() {
		return "AdMarvelAd [siteId=" + siteId + ", video=" + video + "]";
	}
}
