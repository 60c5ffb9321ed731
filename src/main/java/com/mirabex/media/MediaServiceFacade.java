package com.mirabex.media;

import android.app.Application;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The app's entry to the player: one MediaPlayerService and the episode it was last given.
 */
@Singleton
public class MediaServiceFacade {
	private final MediaPlayerService service;
	private String episodeId;
	private String episodeUrl;

	@Inject
	public MediaServiceFacade(Application application) {
		service = new MediaPlayerService(application);
	}

	public MediaPlayerService getService() {
		return service;
	}

	public void setEpisode(String id, String url) {
		episodeId = id;
		episodeUrl = url;
	}

	/**
	 * The id the episode was given (callers compare it with episode ids).
	 */
	public String getEpisodeAudioUrl() {
		return episodeId;
	}

	public String getEpisodeUrl() {
		return episodeUrl;
	}
}
