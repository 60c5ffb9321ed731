// Stand-in for the video player API: why a player failed to initialize.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
	DEVELOPER_KEY_INVALID
}
