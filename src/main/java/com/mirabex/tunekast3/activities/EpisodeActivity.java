package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.google.inject.Inject;

import roboguice.activity.RoboActivity;

/**
 * Shows the episode of the "DownloadItem" JSON extra with the episode player controls, which the
 * audio UI controller drives while the screen is open. Opened inside the main screen, whose
 * station supplies the pre-roll audio.
 */
public class EpisodeActivity extends RoboActivity {

	@Inject
	private AudioUiController audioUiController;

	private ViewGroup playerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.episode_activity);

		DownloadItem item = DownloadItem.fromJson(getIntent().getStringExtra(DownloadItem.class.getSimpleName()));
		Episode episode = item.getEpisode();
		((TextView) findViewById(R.id.episode_podcast_title)).setText(item.getPodcastLine1());
		((TextView) findViewById(R.id.episode_title)).setText(item.getPodcastLine2());

		String prerollUrl = ((MainActivity) getParent()).getStationProfile().getPrerollAudioUrl();
		playerView = (ViewGroup) findViewById(R.id.episode_player);
		audioUiController.addEpisodePlayerView(playerView, episode.getId(), episode.getAudioUrl(), prerollUrl, false);
	}

	@Override
	protected void onDestroy() {
		audioUiController.removeEpisodePlayerView(playerView);
		super.onDestroy();
	}
}
