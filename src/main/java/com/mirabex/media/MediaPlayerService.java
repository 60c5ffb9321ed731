/*
 * Wraps one Android MediaPlayer at a time behind small integer states and contexts, and reports
 * each transition to a single Listener. play() stops whatever was playing, creates a fresh player,
 * requests audio focus and prepares asynchronously. The player callbacks then move the state from
 * buffering to playing, or through finish() back to stopped, and each callback acts only on the
 * current player, so late events from a released player change nothing. For the radio context,
 * onPrepared starts a worker that opens its own HTTP connection to the stream. The main thread
 * stops that worker by clearing the shared volatile fields.
 */
package com.mirabex.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays one URL at a time in a context (0 radio stream, 1 episode, 2 pre-roll ad, 4 breaking news)
 * and reports its events to the listener. States: 0 stopped, 1 playing, 2 buffering, 3 paused.
 * Stop codes: 0 user, 1 end, 2 interrupt, 3 error. While the radio stream plays, its ICY metadata
 * is read on a worker thread and broadcast as METADATA_RECEIVED.
 */
public class MediaPlayerService implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener {

	/**
	 * Action of the broadcast sent for each new stream title; the title travels in the METADATA
	 * extra.
	 */
	public static final String METADATA_RECEIVED = "com.mirabex.media.METADATA_RECEIVED";
	public static final String METADATA = "com.mirabex.media.METADATA";
	public static final String BUFFER_PERCENT = "com.mirabex.media.BUFFER_PERCENT";

	public interface Listener {
		void onBuffering(int context);

		void onStart(int context);

		void onStop(int context, int stopCode);

		void onPause(int context);

		void onResume(int context);

		void onBufferingPercent(int context, int percent);
	}

	private final Context context;
	private final AudioManager audioManager;
	private Listener listener;
	private MediaPlayer player;
	/**
	 * Outside play() itself, player is non-null exactly when this is not 0.
	 */
	private int state = 0;
	private int playContext = 0;
	private String url;
	/**
	 * Set only when a transient focus loss paused a playing stream, so a pause the user made is
	 * not undone when focus returns; finish() clears it.
	 */
	private boolean pausedByFocus;
	/**
	 * Both fields are volatile because two threads use them: the reader loops only while
	 * metadataThread is still itself, and stopMetadata() on the main thread disconnects
	 * metadataConnection to break a blocked read.
	 */
	private volatile Thread metadataThread;
	private volatile HttpURLConnection metadataConnection;

	public MediaPlayerService(Context context) {
		this.context = context;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Whatever plays is stopped first with the interrupt code.
	 */
	public void play(int playContext, String url) {
		// Stopping first sends onStop with code 2 while playContext still holds the old context,
		// and only then are the fields replaced.
		stop(2);
		this.playContext = playContext;
		this.url = url;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnBufferingUpdateListener(this);
		// Buffering is set before prepareAsync, so a stop() during preparation still finishes and
		// releases this player.
		state = 2;
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		listener.onBuffering(playContext);
		try {
			player.setDataSource(url);
			player.prepareAsync();
		} catch (Exception e) {
			LogFactory.get().e(MediaPlayerService.class, "Can't play " + url, e);
			// A bad data source ends at once, so the listener hears onBuffering and then onStop
			// with code 3.
			finish(3);
		}
	}

	public void stop(int stopCode) {
		// Stopping while already stopped does nothing, so the listener never gets a second onStop.
		if (state != 0) {
			finish(stopCode);
		}
	}

	public void pause() {
		if (state == 1) {
			player.pause();
			state = 3;
			listener.onPause(playContext);
		}
	}

	public void resume() {
		if (state == 3) {
			player.start();
			state = 1;
			listener.onResume(playContext);
		}
	}

	public void seekTo(int ms) {
		// Seeking and the position and duration getters need a prepared player; in states 0 and 2
		// the getters return 0.
		if (state == 1 || state == 3) {
			player.seekTo(ms);
		}
	}

	public int getPosition() {
		return state == 1 || state == 3 ? player.getCurrentPosition() : 0;
	}

	public int getDuration() {
		return state == 1 || state == 3 ? player.getDuration() : 0;
	}

	public int getState() {
		return state;
	}

	public int getContext() {
		return playContext;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp == player) {
			mp.start();
			state = 1;
			if (playContext == 0) {
				startMetadata(url);
			}
			listener.onStart(playContext);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp == player) {
			finish(1);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		LogFactory.get().i(MediaPlayerService.class, "Player error " + what + "/" + extra + " on " + url);
		if (mp == player) {
			finish(3);
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (mp == player) {
			listener.onBufferingPercent(playContext, percent);
		}
	}

	/**
	 * A lasting loss, or any loss during the radio stream, stops with the interrupt code. A short
	 * loss pauses the other contexts until the focus comes back.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		// Focus losses are negative and gains positive. For example, AUDIOFOCUS_LOSS_TRANSIENT
		// (-2) during an episode (context 1) pauses it, while the same loss on the radio stream
		// (context 0) stops it with code 2.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS || (focusChange < 0 && playContext == 0)) {
			stop(2);
		} else if (focusChange < 0) {
			// This is recorded before pause() changes the state, so a loss that arrives while
			// buffering or while already paused never leads to a later resume.
			pausedByFocus = state == 1;
			pause();
		} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && pausedByFocus) {
			pausedByFocus = false;
			resume();
		}
	}

	/**
	 * The player is released before the listener hears of the stop, so the listener may play the
	 * next URL at once.
	 */
	private void finish(int stopCode) {
		stopMetadata();
		if (player != null) {
			player.release();
			player = null;
		}
		state = 0;
		pausedByFocus = false;
		audioManager.abandonAudioFocus(this);
		listener.onStop(playContext, stopCode);
	}

	private void startMetadata(final String streamUrl) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				readMetadata(streamUrl);
			}
		}, "IcyMetadataReader");
		metadataThread = thread;
		thread.start();
	}

	private void stopMetadata() {
		// Clearing the field makes the reader's loop and broadcast checks fail, and the disconnect
		// ends a read that is blocked on the socket.
		metadataThread = null;
		HttpURLConnection connection = metadataConnection;
		if (connection != null) {
			connection.disconnect();
		}
	}

	/**
	 * Every icy-metaint audio bytes the stream carries one length byte (times 16) and that many
	 * bytes of metadata, e.g. "StreamTitle='Artist - Title';". A new title is broadcast.
	 */
	private void readMetadata(String streamUrl) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(streamUrl).openConnection();
			// Asks the server to interleave metadata; without it icy-metaint is absent and the
			// reader returns at once.
			connection.setRequestProperty("Icy-MetaData", "1");
			connection.setReadTimeout(15000);
			metadataConnection = connection;
			// Reading this header makes the connection and fetches the response headers; a missing
			// or non-numeric value gives 0.
			int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
			if (metaInt <= 0) {
				LogFactory.get().i(MediaPlayerService.class, "No ICY metadata in " + streamUrl);
				return;
			}
			DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
			byte[] audio = new byte[metaInt];
			String lastTitle = null;
			// A newer startMetadata() or stopMetadata() replaces the field, so an old reader stops
			// after its current block.
			while (metadataThread == Thread.currentThread()) {
				in.readFully(audio);
				// For example, a length byte of 3 means 48 metadata bytes; a 0 byte gives an empty
				// block, which parses to no title.
				byte[] metadata = new byte[in.readUnsignedByte() * 16];
				in.readFully(metadata);
				String title = parseStreamTitle(new String(metadata, "UTF-8"));
				// Ownership is checked again after the blocking reads so that a stopped reader
				// sends nothing, and a title repeated in later blocks is skipped.
				if (title != null && !title.equals(lastTitle) && metadataThread == Thread.currentThread()) {
					lastTitle = title;
					Intent intent = new Intent(METADATA_RECEIVED);
					intent.putExtra(METADATA, title);
					intent.putExtra("CurrentMasterIntentType", CurrentMasterFactory.INTENT_DEFAULT);
					intent.setPackage(context.getPackageName());
					context.sendBroadcast(intent);
				}
			}
		} catch (IOException e) {
			LogFactory.get().i(MediaPlayerService.class, "Metadata reading ended: " + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String parseStreamTitle(String metadata) {
		int start = metadata.indexOf("StreamTitle='");
		if (start < 0) {
			return null;
		}
		start += "StreamTitle='".length();
		int end = metadata.indexOf("';", start);
		// For "StreamTitle='A - B';StreamUrl='';", start points past the quote and end at the
		// first "';", which gives "A - B". Without "';", the title runs to the last single quote,
		// or is empty when no quote follows start.
		return metadata.substring(start, end < 0 ? Math.max(start, metadata.lastIndexOf('\'')) : end);
	}
}
