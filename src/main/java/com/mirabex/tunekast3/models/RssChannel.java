/*
 * Collects one feed's channel title, link and image while the feed is read; the item list is final
 * and created here, so it is filled through getItems and never replaced.
 */
package com.mirabex.tunekast3.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One RSS feed: its channel data and the items read so far.
 */
public class RssChannel {
	private String imageTitle;
	private String imageUrl;
	private String channelTitle;
	private String channelLink;
	private final List<RssItem> items = new ArrayList<RssItem>();

	public void setImageTitle(String imageTitle) {
		this.imageTitle = imageTitle;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setChannelTitle(String channelTitle) {
		this.channelTitle = channelTitle;
	}

	public void setChannelLink(String channelLink) {
		this.channelLink = channelLink;
	}

	public List<RssItem> getItems() {
		return items;
	}
}
