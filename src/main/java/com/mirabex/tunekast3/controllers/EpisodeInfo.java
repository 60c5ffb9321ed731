package com.mirabex.tunekast3.controllers;

/**
 * Pre-roll request of the current episode: 4 while its pre-roll plays, 5 for the episode itself.
 */
public class EpisodeInfo {
	private int prerollRequest = 5;

	public int getPrerollRequest() {
		return prerollRequest;
	}

	public void setPrerollRequest(int prerollRequest) {
		this.prerollRequest = prerollRequest;
	}
}
