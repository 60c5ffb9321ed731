package com.mirabex.tunekast3.models;

/**
 * Ad slot of the main list, read from a page master item's "ad" object.
 */
public class AdCellItem {
	private String adDisplayParameters;
	private String adDisplayPartnerId;
	private String adDisplaySiteId;

	public String getAdDisplayParameters() {
		return adDisplayParameters;
	}

	public String getAdDisplayPartnerId() {
		return adDisplayPartnerId;
	}

	public String getAdDisplaySiteId() {
		return adDisplaySiteId;
	}
}
