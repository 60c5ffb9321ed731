package com.mirabex.tunekast3.models;

/**
 * The ad sync answer, e.g. {"ad_sync_id":"ak=42"}.
 */
public class AdSyncData {
	private String adSyncId;

	public String getAdSyncId() {
		return adSyncId;
	}
}
