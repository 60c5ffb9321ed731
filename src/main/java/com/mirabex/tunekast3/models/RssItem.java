/*
 * Holds one parsed feed item: its title, description, link, guid, source, publication date, its
 * rssUrl and any number of images.
 */
package com.mirabex.tunekast3.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One item of an RSS feed.
 */
public class RssItem {

	/**
	 * Plain public fields with no accessors; width and height are 0 when not set.
	 */
	public static class ImageInfo {
		public String url;
		public String md5;
		public int width;
		public int height;
		public String credit;
	}

	private String rssUrl;
	/**
	 * Starts as an empty list, but setImages replaces it with whatever list it is given, null
	 * included, and getImages returns that same list.
	 */
	private List<ImageInfo> images = new ArrayList<ImageInfo>();
	private String title;
	private Date pubDate;
	private String description;
	private String source;
	private String guid;
	private String link;

	public void setRssUrl(String rssUrl) {
		this.rssUrl = rssUrl;
	}

	public List<ImageInfo> getImages() {
		return images;
	}

	public void setImages(List<ImageInfo> images) {
		this.images = images;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}
}
