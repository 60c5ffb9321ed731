package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.InterstitialController;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.StorageDAO;

import java.util.HashMap;

/**
 * Ids and target parameters ("a=1&b=2") of an interstitial or video ad request.
 */
public class AdInterstitialData {
	private String siteId;
	private String partnerId;
	private String parameters;

	public String getSiteId() {
		return siteId;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public String getParameters() {
		return parameters;
	}

	/** A new mutable map on each call: callers add one-shot parameters to it. */
	public HashMap<String, Object> mapParameters() {
		return new HashMap<String, Object>(MirabexAppUtils.createMapFromAdParameters(parameters));
	}

	/**
	 * Stores the ad data of a loaded station profile where the ad code reads it: its pre-roll video
	 * ad serves the image interstitial, the resume video (both stores) and the YouTube pre-roll;
	 * and the ad sync status, URL and poll (seconds). Any thread.
	 */
	public static void storeAdData(InterstitialController interstitialController, StorageDAO storageDAO, StationProfile profile) {
		AdInterstitialData data = new AdInterstitialData();
		data.siteId = profile.getAdPrerollVideoSiteId();
		data.partnerId = profile.getAdPrerollVideoPartnerId();
		data.parameters = profile.getAdPrerollVideoParameters();
		interstitialController.saveAdInterstitialData(data);
		interstitialController.saveAdVideoData(data);
		interstitialController.savePageMasterAdVideoData(data);
		storageDAO.backupDataToTemp("INTERSTITIAL_AD_VIDEO_PARAMETERS", data);

		interstitialController.adSync().set(profile.getAdSync());
		interstitialController.adSyncUrl().set(profile.getAdSyncUrl());
		interstitialController.adSyncPool().set(profile.getAdSyncPoll());
	}
}
