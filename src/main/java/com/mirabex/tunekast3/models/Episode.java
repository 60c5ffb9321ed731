package com.mirabex.tunekast3.models;

/**
 * One podcast episode: its id (from the audio URL), display lines and audio URL.
 */
public class Episode {

	private String id;
	private String line1;
	private String line2;
	private String audioUrl;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLine1() {
		return line1;
	}

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public void setLine2(String line2) {
		this.line2 = line2;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}
}
