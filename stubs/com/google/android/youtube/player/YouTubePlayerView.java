// Stand-in for the video player API: the player view; a non-empty key initializes a player that logs its calls.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

	private static final String TAG = "VideoPlayer";

	public YouTubePlayerView(Context context) {
		super(context);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (developerKey == null || developerKey.length() == 0) {
					listener.onInitializationFailure(YouTubePlayerView.this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
					return;
				}
				// This player only logs loadVideo and release and plays nothing; the real API's
				// player plays the video in this view.
				listener.onInitializationSuccess(YouTubePlayerView.this, new YouTubePlayer() {
					@Override
					public void loadVideo(String videoId) {
						Log.i(TAG, "loadVideo " + videoId);
					}

					@Override
					public void release() {
						Log.i(TAG, "release");
					}
				}, false);
			}
		});
	}
}
