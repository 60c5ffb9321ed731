package com.mirabex.tunekast3.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The station's menu: its navigation items in display order.
 */
public class NavigationControl {

	private List<Item> items = new ArrayList<Item>();

	public List<Item> getItems() {
		return items;
	}

	/**
	 * A menu entry. The type is a navigation command (alarm_setup, car_mode, stations, exit) or an
	 * action type of the item-click broadcast (web, web1, ...) opening the url.
	 */
	public static class Item {

		private String title;
		private String type;
		private String url;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}
}
