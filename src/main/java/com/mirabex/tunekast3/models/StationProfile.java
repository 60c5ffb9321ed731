/*
 * Carries every station setting as its own field, filled one by one through setters and read back
 * through getters, with jsonData kept alongside as the source text. toJson rebuilds storage text
 * from jsonData rather than from the fields, so a value changed by a setter after loading is not
 * written out; only the streamUrls list is added on top. streamUrls is the one collection:
 * addStreamUrls appends to it, getStreamUrls returns the live list, and toJson writes whatever it
 * holds at that moment. AdInterstitialData.storeAdData reads the preroll video ids and parameters
 * and the three ad sync values from this object.
 */
package com.mirabex.tunekast3.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The station profile as StationProfileParser reads it; jsonData keeps the source text.
 */
public class StationProfile {
	/**
	 * Source text of the profile; toJson starts from it and treats a null value as an empty
	 * object.
	 */
	private String jsonData;
	private String displayStationName;
	private String webSiteUrl;
	private String stationType;
	private String streamType;
	private String streamParameters;
	private String streamUrlSrc;
	/**
	 * A single URL kept apart from streamUrls; setting one does not change the other, and toJson
	 * does not copy this field into its output.
	 */
	private String streamUrl;
	private String rssUrl;
	private String splashScreenUlr;
	/**
	 * Each image URL field has a matching Md5 field, and both are stored as given with no check
	 * here.
	 */
	private String splashScreenMd5;
	/**
	 * Kept as text; nothing here checks that it is a number.
	 */
	private String splashDuration;
	private String logoUrl;
	private String logoMd5;
	private String iconUrl;
	private String iconMd5;
	private String noCoverUrl;
	private String noCoverMd5;
	private String listBackgroundUrl;
	private String listBackgroundMd5;
	private String mainBackgroundUrl;
	private String mainBackgroundMd5;
	private String appVersion;
	private String appSharingUrl;
	private String appVersionUrl;
	private String appVersionCtrl;
	private String appVersionText;
	/**
	 * AdInterstitialData.storeAdData copies these three into one AdInterstitialData, which it
	 * saves for the interstitial and the video ads.
	 */
	private String adPrerollVideoSiteId;
	private String adPrerollVideoPartnerId;
	private String adPrerollVideoParameters;
	/**
	 * Width and height stay strings here, while AdRequestProperties parses its sizes to int and
	 * uses 0 for a non-number.
	 */
	private String adPrerollVideoWidth;
	private String adPrerollVideoHeight;
	private long adPrerollVideoRestartInBackground;
	private long adInerstitialDelay;
	private boolean adInerstitialSkip;
	private boolean adInerstitialBackgroundSkip;
	private String prerollAudioUrl;
	private boolean prerollVideoPrerollAudioEnabled;
	private String navigationControlUrl;
	private String navigationControlMd5;
	private String promoUrl;
	private String currentUrl;
	private String pageMasterUrl;
	private String hdLineUrl;
	private String sliderUrl;
	private String alertUrl;
	private String nextScreenUrl;
	private String stationListUrl;
	/**
	 * Kept as strings; nothing here converts them.
	 */
	private String menuOpen;
	private String adWifiCheck;
	private String analyticsCode;
	/**
	 * Both ints stay 0 until set, as do the other numeric fields.
	 */
	private int sampleRate;
	private int channelCount;
	private String alarmUrl;
	private String groupName;
	private boolean fullMultistationMenu;
	private String callSign;
	/**
	 * storeAdData copies adSync, adSyncUrl and adSyncPoll into the interstitial controller's
	 * adSync, adSyncUrl and adSyncPool holders; the poll is in seconds there.
	 */
	private String adSync;
	private long adSyncPoll;
	private String adSyncUrl;
	private String breakingNewsUrl;
	private String streamAlertUrl;
	private int rssHeadlines;
	private long audioMessageDuration;
	/**
	 * Stays false until setLoadComplete(true); nothing in this class sets it.
	 */
	private boolean loadComplete;
	/**
	 * Never null; it starts empty and only grows, since addStreamUrls appends and nothing here
	 * clears it.
	 */
	private List<String> streamUrls = new ArrayList<String>();

	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

	public void setDisplayStationName(String displayStationName) {
		this.displayStationName = displayStationName;
	}

	public String getDisplayStationName() {
		return displayStationName;
	}

	public void setWebSiteUrl(String webSiteUrl) {
		this.webSiteUrl = webSiteUrl;
	}

	public String getWebSiteUrl() {
		return webSiteUrl;
	}

	public void setStationType(String stationType) {
		this.stationType = stationType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public void setStreamParameters(String streamParameters) {
		this.streamParameters = streamParameters;
	}

	public String getStreamParameters() {
		return streamParameters;
	}

	public void setStreamUrlSrc(String streamUrlSrc) {
		this.streamUrlSrc = streamUrlSrc;
	}

	public String getStreamUrlSrc() {
		return streamUrlSrc;
	}

	public void setStreamUrl(String streamUrl) {
		this.streamUrl = streamUrl;
	}

	public String getStreamUrl() {
		return streamUrl;
	}

	public void setRssUrl(String rssUrl) {
		this.rssUrl = rssUrl;
	}

	public void setSplashScreenUlr(String splashScreenUlr) {
		this.splashScreenUlr = splashScreenUlr;
	}

	public void setSplashScreenMd5(String splashScreenMd5) {
		this.splashScreenMd5 = splashScreenMd5;
	}

	public void setSplashDuration(String splashDuration) {
		this.splashDuration = splashDuration;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoMd5(String logoMd5) {
		this.logoMd5 = logoMd5;
	}

	public String getLogoMd5() {
		return logoMd5;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setIconMd5(String iconMd5) {
		this.iconMd5 = iconMd5;
	}

	public void setNoCoverUrl(String noCoverUrl) {
		this.noCoverUrl = noCoverUrl;
	}

	public void setNoCoverMd5(String noCoverMd5) {
		this.noCoverMd5 = noCoverMd5;
	}

	public void setListBackgroundUrl(String listBackgroundUrl) {
		this.listBackgroundUrl = listBackgroundUrl;
	}

	public void setListBackgroundMd5(String listBackgroundMd5) {
		this.listBackgroundMd5 = listBackgroundMd5;
	}

	public void setMainBackgroundUrl(String mainBackgroundUrl) {
		this.mainBackgroundUrl = mainBackgroundUrl;
	}

	public void setMainBackgroundMd5(String mainBackgroundMd5) {
		this.mainBackgroundMd5 = mainBackgroundMd5;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setAppSharingUrl(String appSharingUrl) {
		this.appSharingUrl = appSharingUrl;
	}

	public String getAppSharingUrl() {
		return appSharingUrl;
	}

	public void setAppVersionUrl(String appVersionUrl) {
		this.appVersionUrl = appVersionUrl;
	}

	public void setAppVersionCtrl(String appVersionCtrl) {
		this.appVersionCtrl = appVersionCtrl;
	}

	public void setAppVersionText(String appVersionText) {
		this.appVersionText = appVersionText;
	}

	public void setAdPrerollVideoSiteId(String adPrerollVideoSiteId) {
		this.adPrerollVideoSiteId = adPrerollVideoSiteId;
	}

	public String getAdPrerollVideoSiteId() {
		return adPrerollVideoSiteId;
	}

	public void setAdPrerollVideoPartnerId(String adPrerollVideoPartnerId) {
		this.adPrerollVideoPartnerId = adPrerollVideoPartnerId;
	}

	public String getAdPrerollVideoPartnerId() {
		return adPrerollVideoPartnerId;
	}

	public void setAdPrerollVideoParameters(String adPrerollVideoParameters) {
		this.adPrerollVideoParameters = adPrerollVideoParameters;
	}

	public String getAdPrerollVideoParameters() {
		return adPrerollVideoParameters;
	}

	public void setAdPrerollVideoWidth(String adPrerollVideoWidth) {
		this.adPrerollVideoWidth = adPrerollVideoWidth;
	}

	public void setAdPrerollVideoHeight(String adPrerollVideoHeight) {
		this.adPrerollVideoHeight = adPrerollVideoHeight;
	}

	public void setAdPrerollVideoRestartInBackground(long adPrerollVideoRestartInBackground) {
		this.adPrerollVideoRestartInBackground = adPrerollVideoRestartInBackground;
	}

	public long getAdPrerollVideoRestartInBackground() {
		return adPrerollVideoRestartInBackground;
	}

	public void setAdInerstitialDelay(long adInerstitialDelay) {
		this.adInerstitialDelay = adInerstitialDelay;
	}

	public long getAdInerstitialDelay() {
		return adInerstitialDelay;
	}

	public void setAdInerstitialSkip(boolean adInerstitialSkip) {
		this.adInerstitialSkip = adInerstitialSkip;
	}

	public boolean getAdInerstitialSkip() {
		return adInerstitialSkip;
	}

	public void setAdInerstitialBackgroundSkip(boolean adInerstitialBackgroundSkip) {
		this.adInerstitialBackgroundSkip = adInerstitialBackgroundSkip;
	}

	public boolean getAdInerstitialBackgroundSkip() {
		return adInerstitialBackgroundSkip;
	}

	public void setPrerollAudioUrl(String prerollAudioUrl) {
		this.prerollAudioUrl = prerollAudioUrl;
	}

	public String getPrerollAudioUrl() {
		return prerollAudioUrl;
	}

	public void setPrerollVideoPrerollAudioEnabled(boolean prerollVideoPrerollAudioEnabled) {
		this.prerollVideoPrerollAudioEnabled = prerollVideoPrerollAudioEnabled;
	}

	public boolean isPrerollVideoPrerollAudioEnabled() {
		return prerollVideoPrerollAudioEnabled;
	}

	public void setNavigationControlUrl(String navigationControlUrl) {
		this.navigationControlUrl = navigationControlUrl;
	}

	public String getNavigationControlUrl() {
		return navigationControlUrl;
	}

	public void setNavigationControlMd5(String navigationControlMd5) {
		this.navigationControlMd5 = navigationControlMd5;
	}

	public void setPromoUrl(String promoUrl) {
		this.promoUrl = promoUrl;
	}

	public void setCurrentUrl(String currentUrl) {
		this.currentUrl = currentUrl;
	}

	public void setPageMasterUrl(String pageMasterUrl) {
		this.pageMasterUrl = pageMasterUrl;
	}

	public String getPageMasterUrl() {
		return pageMasterUrl;
	}

	public void setHdLineUrl(String hdLineUrl) {
		this.hdLineUrl = hdLineUrl;
	}

	public void setSliderUrl(String sliderUrl) {
		this.sliderUrl = sliderUrl;
	}

	public void setAlertUrl(String alertUrl) {
		this.alertUrl = alertUrl;
	}

	public void setNextScreenUrl(String nextScreenUrl) {
		this.nextScreenUrl = nextScreenUrl;
	}

	public void setStationListUrl(String stationListUrl) {
		this.stationListUrl = stationListUrl;
	}

	public String getStationListUrl() {
		return stationListUrl;
	}

	public void setMenuOpen(String menuOpen) {
		this.menuOpen = menuOpen;
	}

	public void setAdWifiCheck(String adWifiCheck) {
		this.adWifiCheck = adWifiCheck;
	}

	public void setAnalyticsCode(String analyticsCode) {
		this.analyticsCode = analyticsCode;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}

	public void setAlarmUrl(String alarmUrl) {
		this.alarmUrl = alarmUrl;
	}

	public String getAlarmUrl() {
		return alarmUrl;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setFullMultistationMenu(boolean fullMultistationMenu) {
		this.fullMultistationMenu = fullMultistationMenu;
	}

	public void setCallSign(String callSign) {
		this.callSign = callSign;
	}

	public String getCallSign() {
		return callSign;
	}

	public void setAdSync(String adSync) {
		this.adSync = adSync;
	}

	public String getAdSync() {
		return adSync;
	}

	public void setAdSyncPoll(long adSyncPoll) {
		this.adSyncPoll = adSyncPoll;
	}

	public long getAdSyncPoll() {
		return adSyncPoll;
	}

	public void setAdSyncUrl(String adSyncUrl) {
		this.adSyncUrl = adSyncUrl;
	}

	public String getAdSyncUrl() {
		return adSyncUrl;
	}

	public void setBreakingNewsUrl(String breakingNewsUrl) {
		this.breakingNewsUrl = breakingNewsUrl;
	}

	public String getBreakingNewsUrl() {
		return breakingNewsUrl;
	}

	public void setStreamAlertUrl(String streamAlertUrl) {
		this.streamAlertUrl = streamAlertUrl;
	}

	public String getStreamAlertUrl() {
		return streamAlertUrl;
	}

	public void setRssHeadlines(int rssHeadlines) {
		this.rssHeadlines = rssHeadlines;
	}

	public int getRssHeadlines() {
		return rssHeadlines;
	}

	public void setAudioMessageDuration(long audioMessageDuration) {
		this.audioMessageDuration = audioMessageDuration;
	}

	public void setLoadComplete(boolean loadComplete) {
		this.loadComplete = loadComplete;
	}

	public boolean isLoadComplete() {
		return loadComplete;
	}

	/**
	 * Appends in order and keeps duplicates, so adding the same two URLs twice gives four entries
	 * and toJson writes all of them; a null list throws NullPointerException.
	 */
	public void addStreamUrls(List<String> urls) {
		streamUrls.addAll(urls);
	}

	/**
	 * Returns the live list, not a copy, so changes the caller makes show up in the next toJson.
	 */
	public List<String> getStreamUrls() {
		return streamUrls;
	}

	/** The source JSON with the resolved stream URLs under "stream_urls", for storage. */
	public String toJson() {
		try {
			// Null jsonData becomes "{}"; text that is not a JSON object throws JSONException,
			// handled below.
			JSONObject json = new JSONObject(jsonData == null ? "{}" : jsonData);
			// put replaces any stream_urls already in the source text instead of adding a second
			// one. With source {"a":1} and list [u1, u2], the output holds a:1 and
			// stream_urls:["u1","u2"]; an empty list writes an empty array.
			json.put("stream_urls", new JSONArray(streamUrls));
			// Each call builds a new object from jsonData, so two calls with an unchanged list
			// give the same text.
			return json.toString();
		} catch (JSONException e) {
			// Unchecked, so callers need no try; the parse error stays as the cause.
			throw new IllegalStateException(e);
		}
	}
}
