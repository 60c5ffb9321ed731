/*
 * Plays the video at the URI in the "uri" extra in the layout's VideoView and starts it at once.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.mirabex.tunekast3.R;

/**
 * Plays the video of the "uri" extra; with "finish_on_completion" it closes when the video ends.
 */
public class VideoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_activity);

		VideoView videoView = (VideoView) findViewById(R.id.video_view);
		// The completion listener is attached before playback starts; without the extra, the
		// screen stays open after the video ends.
		if (getIntent().getBooleanExtra("finish_on_completion", false)) {
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					finish();
				}
			});
		}
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("uri")));
		videoView.start();
	}
}
