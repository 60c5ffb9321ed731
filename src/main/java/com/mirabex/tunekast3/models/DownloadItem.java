/*
 * Bundles an episode with its podcast image, text lines and station details so one object can
 * travel between screens as JSON. getJson and fromJson both use the shared Gson instance, so
 * fromJson reads back the text that getJson writes, with the Episode nested as its own object.
 * Only the episode and the two podcast lines have getters; the other fields are set here and read
 * only through the JSON.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An episode with its podcast and station details, sent between screens as JSON.
 */
public class DownloadItem {

	private Episode episode;
	private String podcastImgUrl;
	/**
	 * The image checksum and size stay strings, copied as given without parsing.
	 */
	private String podcastImgMd5;
	private String podcastImgHeight;
	private String podcastImgWidth;
	private String podcastLine1;
	private String podcastLine2;
	private String stationName;
	private String stationUrl;
	private String trackName;

	public JSONObject getJson() {
		try {
			// Gson writes the fields to text and JSONObject parses it back; a JSONException
			// becomes an unchecked IllegalStateException, so callers need no try.
			return new JSONObject(JSONSharedPreferencesStorage.GSON.toJson(this));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static DownloadItem fromJson(String json) {
		// Null or empty input gives null, and malformed JSON throws Gson's JsonSyntaxException.
		return JSONSharedPreferencesStorage.GSON.fromJson(json, DownloadItem.class);
	}

	public Episode getEpisode() {
		return episode;
	}

	public void setEpisode(Episode episode) {
		this.episode = episode;
	}

	public void setPodcastImgUrl(String podcastImgUrl) {
		this.podcastImgUrl = podcastImgUrl;
	}

	public void setPodcastImgMd5(String podcastImgMd5) {
		this.podcastImgMd5 = podcastImgMd5;
	}

	public void setPodcastImgHeight(String podcastImgHeight) {
		this.podcastImgHeight = podcastImgHeight;
	}

	public void setPodcastImgWidth(String podcastImgWidth) {
		this.podcastImgWidth = podcastImgWidth;
	}

	public String getPodcastLine1() {
		return podcastLine1;
	}

	public void setPodcastLine1(String podcastLine1) {
		this.podcastLine1 = podcastLine1;
	}

	public String getPodcastLine2() {
		return podcastLine2;
	}

	public void setPodcastLine2(String podcastLine2) {
		this.podcastLine2 = podcastLine2;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public void setStationUrl(String stationUrl) {
		this.stationUrl = stationUrl;
	}

	public void setTrackName(String trackName) {
		this.trackName = trackName;
	}
}
