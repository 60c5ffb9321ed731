package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.MirabexAppUtils;

import java.util.Map;

/**
 * Banner request properties: size, poll time in seconds (0 = no polling), target parameters
 * ("a=1&b=2") and the partner and site ids.
 */
public class AdRequestProperties {
	private int width;
	private int height;
	private int pollTime;
	private String adParameters;
	private String siteId;
	private String partnerId;

	public AdRequestProperties() {
	}

	/** The banner properties that the page master gives. */
	public AdRequestProperties(PageMaster pageMaster) {
		setWidthFromString(pageMaster.getAdWidth());
		setHeightFromString(pageMaster.getAdHeight());
		setPollTime(pageMaster.getAdPoll());
		setAdParameters(pageMaster.getAdParamaters());
		setSiteId(pageMaster.getAdSiteId());
		setPartnerId(pageMaster.getAdPartnerId());
	}

	/** A value that is not a number gives 0, the unknown size. */
	private static int parseSize(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public void setWidthFromString(String width) {
		this.width = parseSize(width);
	}

	public void setHeightFromString(String height) {
		this.height = parseSize(height);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setPollTime(int pollTime) {
		this.pollTime = pollTime;
	}

	public int getPollTime() {
		return pollTime;
	}

	public void setAdParameters(String adParameters) {
		this.adParameters = adParameters;
	}

	/** A new mutable map on each call: callers add one-shot parameters to it. */
	public Map<String, Object> getParsedAdParameters() {
		return MirabexAppUtils.createMapFromAdParameters(adParameters);
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	public String getPartnerId() {
		return partnerId;
	}
}
