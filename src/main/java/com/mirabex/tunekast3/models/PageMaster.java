package com.mirabex.tunekast3.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The station's page master: banner ad settings and the items of the main list.
 */
public class PageMaster {

	/**
	 * One entry of the main list. type is "playlist", "webview", "rss", "text_rss" or "ad"; an RSS
	 * entry's url is its feed, which gives one cell per headline.
	 */
	public static class Item {
		private String type;
		private String title;
		private String url;
		private String destType;
		private String line1;
		private String nextScreenTitle;
		private int contentType;
		private String nextStationId;
		private String imgUrl;
		private String imgMd5;
		private String imgWidth;
		private String imgHeight;
		private int contentStyle;
		private int textAlign;
		private AdCellItem ad;

		public String getType() {
			return type;
		}

		public String getTitle() {
			return title;
		}

		public String getUrl() {
			return url;
		}

		public String getDestType() {
			return destType;
		}

		public String getLine1() {
			return line1;
		}

		public String getNextScreenTitle() {
			return nextScreenTitle;
		}

		public int getContentType() {
			return contentType;
		}

		public String getNextStationId() {
			return nextStationId;
		}

		public String getImgUrl() {
			return imgUrl;
		}

		public String getImgMd5() {
			return imgMd5;
		}

		public String getImgWidth() {
			return imgWidth;
		}

		public String getImgHeight() {
			return imgHeight;
		}

		public int getContentStyle() {
			return contentStyle;
		}

		public int getTextAlign() {
			return textAlign;
		}

		public AdCellItem getAd() {
			return ad;
		}
	}

	private String adWidth;
	private String adHeight;
	private int adPoll;
	private String adParamaters;
	private String adSiteId;
	private String adPartnerId;
	private List<Item> items = new ArrayList<Item>();

	public String getAdWidth() {
		return adWidth;
	}

	public String getAdHeight() {
		return adHeight;
	}

	public int getAdPoll() {
		return adPoll;
	}

	public String getAdParamaters() {
		return adParamaters;
	}

	public String getAdSiteId() {
		return adSiteId;
	}

	public String getAdPartnerId() {
		return adPartnerId;
	}

	public List<Item> getItems() {
		return items;
	}
}
