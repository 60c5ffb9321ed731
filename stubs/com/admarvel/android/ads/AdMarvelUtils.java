// Stand-in for the ad service SDK: its network and error-reason enums.
package com.admarvel.android.ads;

public class AdMarvelUtils {

	public enum SDKAdNetwork {
		ADMARVEL
	}

	public enum ErrorReason {
		SITE_ID_OR_PARTNER_ID_NOT_PRESENT
	}

	/** Error code that goes with SITE_ID_OR_PARTNER_ID_NOT_PRESENT. */
	static final int ERROR_CODE_NO_IDS = 205;

	static boolean hasIds(String partnerId, String siteId) {
		return partnerId != null && partnerId.length() > 0 && siteId != null && siteId.length() > 0;
	}
}
