/*
 * Wraps the single MediaPlayerService so screens can play the radio and episodes, and adds
 * separate MediaPlayer objects for the alarm and for side sounds. It also keeps the state that
 * ties the radio start steps together. Screens call in through playRadio, playEpisode and the
 * alarm and weather methods. The player's callbacks come back through playerListener, which
 * retries a failing stream itself and otherwise hands each event to the filter for its context.
 * The filters and StateController move the start sequence on through runNextPlay,
 * onPreRollAudioFinished and onBreakingNewsFinishPlaying.
 */
package com.mirabex.tunekast3.controllers;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseAdActivity;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAdBeforeStreamFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceBreakingNewsFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceEpisodeFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceRadioFilter;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives the player for the screens. Playing the radio runs a start sequence: the pre-roll ad
 * audio (context 2), the breaking news (context 4), then the stream (context 0). The player's
 * events go to the filter of their context, the stream's as the Clib events and the others as the
 * Native events; the filters answer with updateUi broadcasts and the next step.
 */
@Singleton
public class AudioServiceController {

	/**
	 * Breaking news becomes due again 1800000 ms (30 minutes) of elapsedRealtime after it last
	 * played, as judged by StateController.isBreakingNewsDue.
	 */
	private static final long BREAKING_NEWS_PERIOD = 30 * 60 * 1000;

	private final Context appContext;
	private final MediaServiceFacade mediaServiceFacade;
	private final MediaPlayerService player;
	private final StateController stateController;
	private final LocationProvider locationProvider;
	private final AudioManager audioManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Keyed by player context: 0 is the stream, 1 an episode, 2 the pre-roll and 4 breaking news.
	 * The listener looks up every event here.
	 */
	private final Map<Integer, MediaServiceFilter> filters = new HashMap<Integer, MediaServiceFilter>();
	private final EpisodeInfo episodeInfo = new EpisodeInfo();

	private boolean initialized;
	/**
	 * Never null after initialize, which swaps a null list for an empty one. runNextPlay and the
	 * failover test rely on that.
	 */
	private List<String> streamUrls = new ArrayList<String>();
	private String prerollUrl;
	private String breakingNewsUrl;
	private String streamAlertUrl;
	/**
	 * streamIndex is the url now in use. streamTries counts failovers since the last successful
	 * start, and the failover test caps it at the list size.
	 */
	private int streamIndex;
	private int streamTries;
	/**
	 * radioStarted means the stream has started since its last final stop. reconnecting means a
	 * failover is under way for a stream that had started, so the next start announces
	 * ReconnectedStream.
	 */
	private boolean radioStarted;
	private boolean reconnecting;
	/**
	 * 0 pre-roll next, 1 breaking news next, 2 stream next.
	 */
	private int startStep;
	private boolean streamInterrupt;
	private boolean breakingNewsPlaying;
	private Timer breakingNewsTimer;
	/**
	 * Action of the last updateUi broadcast; null before the first one.
	 */
	private String currentUiState;
	/**
	 * playingEpisodeId holds the facade's episode audio url as it was when play last started.
	 * isEpisodeSame compares against it to decide whether a paused episode can resume.
	 */
	private String episodePrerollUrl;
	private String playingEpisodeId;
	/**
	 * alarmPlayer is built by prepareAlarm and freed by shutdownAlarm. sidePlayer holds one
	 * weather or alert sound at a time and is freed when that sound ends.
	 */
	private MediaPlayer alarmPlayer;
	private MediaPlayer sidePlayer;
	/**
	 * True from the start of a weather request until it fails, ends or is stopped. A download
	 * result that arrives while this is false is dropped.
	 */
	private boolean weatherAudioPlay;

	@Inject
	public AudioServiceController(Application application, MediaServiceFacade mediaServiceFacade, StateController stateController,
			NielsenHelper nielsenHelper, LocationProvider locationProvider) {
		this.appContext = application;
		this.mediaServiceFacade = mediaServiceFacade;
		this.player = mediaServiceFacade.getService();
		this.stateController = stateController;
		this.locationProvider = locationProvider;
		audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);

		// Only the stream filter gets the Nielsen helper.
		MediaServiceRadioFilter radioFilter = new MediaServiceRadioFilter(this);
		radioFilter.setNielsenHelper(nielsenHelper);
		filters.put(0, radioFilter);
		filters.put(1, new MediaServiceEpisodeFilter(this));
		filters.put(2, new MediaServiceAdBeforeStreamFilter(this));
		filters.put(4, new MediaServiceBreakingNewsFilter(this));
		// playerListener is a field initializer, so it is already set here even though it is
		// written below the constructor.
		player.setListener(playerListener);
	}

	private final MediaPlayerService.Listener playerListener = new MediaPlayerService.Listener() {

		// Context 0 is the stream, whose events go to the Clib handlers; every other context goes
		// to the Native ones.
		public void onBuffering(int context) {
			if (context == 0) {
				filters.get(0).onBufferingClib();
			} else {
				filters.get(context).onBufferingNative();
			}
		}

		public void onStart(int context) {
			if (context == 0) {
				// A successful stream start resets the failover count. After a reconnect it also
				// sends ReconnectedStream, before the filter is told.
				streamTries = 0;
				radioStarted = true;
				if (reconnecting) {
					reconnecting = false;
					updateUi("com.mirabex.WLSSAMAudioUiController.ReconnectedStream", null);
				}
				filters.get(0).onStartClib();
			} else {
				filters.get(context).onStartNative();
			}
		}

		/**
		 * A stream error tries each stream URL once (the next one first); a stream that had played
		 * and comes back reports ReconnectedStream. When all fail, StreamError and the alert audio.
		 */
		public void onStop(int context, int stopCode) {
			if (context != 0) {
				filters.get(context).onStopNative(stopCode);
			} else if (stopCode == 3 && streamTries < streamUrls.size()) {
				streamTries++;
				// Once set, reconnecting stays set through further failovers until a start or a
				// final stop.
				reconnecting = reconnecting || radioStarted;
				streamIndex = (streamIndex + 1) % streamUrls.size();
				log("Stream error, connecting to " + streamUrls.get(streamIndex));
				player.play(0, streamUrls.get(streamIndex));
			} else {
				// On a final stop the counters and flags reset, so the next play starts fresh. For
				// code 3 the error is announced and the alert sound, if there is one, plays beside
				// the player.
				streamTries = 0;
				radioStarted = false;
				reconnecting = false;
				filters.get(0).onStopClib(stopCode);
				if (stopCode == 3) {
					updateUi("com.mirabex.WLSSAMAudioUiController.StreamError", null);
					if (!TextUtils.isEmpty(streamAlertUrl)) {
						playSide(streamAlertUrl, null);
					}
				}
			}
		}

		public void onPause(int context) {
			filters.get(context).onPauseNative();
		}

		public void onResume(int context) {
			filters.get(context).onResumeNative();
		}

		/**
		 * The episode seek bars count in ms, so the buffered part goes on as a position.
		 */
		public void onBufferingPercent(int context, int percent) {
			if (context != 0) {
				// The duration is divided before multiplying, in integers: a 250000 ms episode at
				// 40 percent gives 2500 * 40 = 100000 ms. Buffering percents for the stream are
				// ignored.
				filters.get(context).onBufferingPercentNative(player.getDuration() / 100 * percent);
			}
		}
	};

	public void initialize(Context context, List<String> streamUrls, String prerollUrl, String breakingNewsUrl, String streamAlertUrl) {
		// Also resets the url index and the start sequence, so the next playRadio begins at the
		// pre-roll step.
		this.streamUrls = streamUrls != null ? streamUrls : new ArrayList<String>();
		this.prerollUrl = prerollUrl;
		this.breakingNewsUrl = breakingNewsUrl;
		this.streamAlertUrl = streamAlertUrl;
		streamIndex = 0;
		startStep = 0;
		initialized = true;
	}

	public void dispose() {
		initialized = false;
		// Stops the player, the breaking-news timer, the weather sound and the alarm. Setting
		// initialized to false makes getRawIsMediaServiceAvalable report false.
		player.stop(0);
		stopTimerForPeriodicallyBreakingNewsUIUpdate();
		stopWeatherAudio();
		shutdownAlarm();
	}

	public void playRadio() {
		log("Play radio");
		runNextPlay();
	}

	public void pauseRadio() {
		// Stops only when the player is on the radio, pre-roll or breaking-news context and is
		// playing or buffering; an episode is left alone.
		if (isRadioPlaying()) {
			player.stop(0);
		}
	}

	/**
	 * The next step of the start sequence: each step either plays or moves on to the next one.
	 */
	public void runNextPlay() {
		// startStep moves forward before each step runs, because the skip paths call back into
		// runNextPlay at once. With no pre-roll and no breaking news due, one call goes from step
		// 0 to 1 to 2 through onPreRollAudioFinished and playBreakingNews, then plays the stream.
		// startStep stays at 2 afterwards, so later calls play the stream directly until
		// resetStartSequence or initialize runs.
		if (startStep == 0) {
			startStep = 1;
			// The pre-roll plays only when there is a url, its state is 0 and no audio ad is
			// marked as played. State 1 marks it as under way.
			if (!TextUtils.isEmpty(prerollUrl) && stateController.getPreRollAudioState() == 0 && !stateController.isAudioAdPlayed()) {
				log("Play pre-roll audio");
				stateController.setPreRollAudioState(1);
				player.play(2, prerollUrl);
			} else {
				onPreRollAudioFinished(SystemClock.elapsedRealtime(), true, true);
			}
		} else if (startStep == 1) {
			startStep = 2;
			playBreakingNews();
		} else if (streamUrls.isEmpty()) {
			log("No stream to play");
		} else {
			// Plays the url at streamIndex, wherever the last failover left it.
			player.play(0, streamUrls.get(streamIndex));
		}
	}

	public void resetStartSequence() {
		startStep = 0;
	}

	/**
	 * skipped: nothing was played, so the pre-roll stays due.
	 */
	public void onPreRollAudioFinished(long elapsedRealtime, boolean skipped, boolean playNext) {
		log("Pre-roll audio finished at " + elapsedRealtime + (skipped ? ", skipped" : ""));
		// With playNext false, a caller can end the pre-roll without starting the next step.
		if (!skipped) {
			stateController.setPreRollAudioState(2);
		}
		if (playNext) {
			runNextPlay();
		}
	}

	/**
	 * Plays the breaking news when due; called again when it has played, it finishes it and goes
	 * on with the sequence.
	 */
	public void playBreakingNews() {
		long now = SystemClock.elapsedRealtime();
		// State 1 means the news has already been played, so this call finishes it as heard.
		// Otherwise the news plays only when there is a url, its state is 0 and the period has
		// passed since it last played; anything else is a skip.
		if (stateController.isProcessingBreakingNews()) {
			onBreakingNewsFinishPlaying(now, false, true);
		} else if (!TextUtils.isEmpty(breakingNewsUrl) && stateController.getBreakingNewsState() == 0
				&& stateController.isBreakingNewsDue(now, BREAKING_NEWS_PERIOD)) {
			log("Play breaking news");
			stateController.setBreakingNewsState(1);
			// The UI timer starts before play, so receivers hear of the news from its first
			// second.
			startTimerForPeriodicallyBreakingNewsUIUpdate();
			player.play(4, breakingNewsUrl);
		} else {
			onBreakingNewsFinishPlaying(now, true, true);
		}
	}

	public void setBreakingNewsPlaying(boolean breakingNewsPlaying) {
		this.breakingNewsPlaying = breakingNewsPlaying;
	}

	/**
	 * Breaking news that was heard counts as played at the given time. skipped: nothing was
	 * played, so it stays due.
	 */
	public void onBreakingNewsFinishPlaying(long elapsedRealtime, boolean skipped, boolean playNext) {
		stopTimerForPeriodicallyBreakingNewsUIUpdate();
		// The last-played time is stored only when setBreakingNewsPlaying(true) was called for
		// this run. A skip or an unheard run leaves the 30-minute clock unchanged.
		if (breakingNewsPlaying) {
			breakingNewsPlaying = false;
			stateController.setBreakingNewsLastPlayed(elapsedRealtime);
		}
		if (!skipped) {
			stateController.setBreakingNewsState(2);
		}
		if (playNext) {
			runNextPlay();
		}
	}

	/**
	 * While breaking news plays, the current-master receivers hear of it every second.
	 */
	private void startTimerForPeriodicallyBreakingNewsUIUpdate() {
		// Cancels any earlier timer first, so at most one runs.
		stopTimerForPeriodicallyBreakingNewsUIUpdate();
		breakingNewsTimer = new Timer("BreakingNewsUiTimer");
		// java.util.Timer runs the task on its own thread, at once and then every 1000 ms, so the
		// broadcast is sent from that thread.
		breakingNewsTimer.schedule(new TimerTask() {
			public void run() {
				sendCurrentMasterIntent(CurrentMasterFactory.INTENT_BREAKING_NEWS);
			}
		}, 0, 1000);
	}

	public void stopTimerForPeriodicallyBreakingNewsUIUpdate() {
		if (breakingNewsTimer != null) {
			breakingNewsTimer.cancel();
			breakingNewsTimer = null;
			// The finish broadcast goes out only when a timer was running, so repeated stops send
			// it once.
			sendCurrentMasterIntent(CurrentMasterFactory.INTENT_BREAKING_NEWS_FINISH);
		}
	}

	private void sendCurrentMasterIntent(int type) {
		Intent intent = new Intent(MediaPlayerService.METADATA_RECEIVED);
		intent.putExtra("CurrentMasterIntentType", type);
		// setPackage keeps the broadcast inside this app's package.
		intent.setPackage(appContext.getPackageName());
		appContext.sendBroadcast(intent);
	}

	/**
	 * An episode with a pre-roll starts with it (request 4); the episode filter moves on to 5.
	 */
	public void changeEpisodeUrl(String id, String url, String prerollUrl) {
		mediaServiceFacade.setEpisode(id, url);
		episodePrerollUrl = prerollUrl;
		// Request 4 when there is a pre-roll url; otherwise 5, so play goes straight to the
		// episode.
		episodeInfo.setPrerollRequest(TextUtils.isEmpty(prerollUrl) ? 5 : 4);
	}

	public void playEpisode() {
		// Resumes only when the player is on the episode context, paused (state 3) and the facade
		// still names the episode that was started. Otherwise play starts over from the pre-roll
		// or the episode url.
		if (player.getContext() == 1 && player.getState() == 3 && isEpisodeSame()) {
			player.resume();
		} else {
			playingEpisodeId = mediaServiceFacade.getEpisodeAudioUrl();
			player.play(1, episodeInfo.getPrerollRequest() == 4 ? episodePrerollUrl : mediaServiceFacade.getEpisodeUrl());
		}
	}

	public void pauseEpisode() {
		if (player.getContext() == 1) {
			player.pause();
		}
	}

	public void stopEpisode() {
		if (player.getContext() == 1) {
			player.stop(0);
		}
	}

	public EpisodeInfo getEpisodeInfo() {
		return episodeInfo;
	}

	public boolean isEpisodeAdComplete() {
		// True for request 5, the episode itself.
		return episodeInfo.getPrerollRequest() != 4;
	}

	public boolean isEpisodeSame() {
		return player.getContext() == 1 && TextUtils.equals(playingEpisodeId, mediaServiceFacade.getEpisodeAudioUrl());
	}

	public int getEpisodePosition() {
		return player.getContext() == 1 ? player.getPosition() : 0;
	}

	public int getEpisodeDuration() {
		return player.getContext() == 1 ? player.getDuration() : 0;
	}

	public void seekPlayingPosition(int ms) {
		if (player.getContext() == 1) {
			player.seekTo(ms);
		}
	}

	public MediaServiceFacade getMediaServiceFacade() {
		return mediaServiceFacade;
	}

	/**
	 * 0 stopped, 1 playing, 2 buffering, 3 paused.
	 */
	public int getRawAudioServiceState() {
		return player.getState();
	}

	/**
	 * 0 radio stream, 1 episode, 2 pre-roll ad, 4 breaking news.
	 */
	public int getRawAudioServiceContext() {
		return player.getContext();
	}

	public boolean getRawIsMediaServiceAvalable() {
		return initialized;
	}

	public String getCurrentServiceUrl() {
		return player.getUrl();
	}

	/**
	 * The radio plays while the stream or the audio before it plays or buffers.
	 */
	public boolean isRadioPlaying() {
		// Contexts 2 and 4 count as radio here, so pauseRadio also stops the pre-roll and the
		// breaking news.
		return player.getContext() != 1 && (player.getState() == 1 || player.getState() == 2);
	}

	public boolean isEpisodePlaying() {
		return player.getContext() == 1 && (player.getState() == 1 || player.getState() == 2);
	}

	public boolean isBuffering() {
		return player.getState() == 2;
	}

	/**
	 * The pre-roll ad or the breaking news plays instead of the stream.
	 */
	public boolean isPlayingNotRadio() {
		// Any state other than stopped counts, paused included.
		return (player.getContext() == 2 || player.getContext() == 4) && player.getState() != 0;
	}

	public boolean isRadioStopped() {
		return !isRadioPlaying();
	}

	public boolean isEpisodeStopped() {
		return !isEpisodePlaying();
	}

	public boolean isRadioInterrupted() {
		// True only while the interrupt flag is set and the radio is neither playing nor
		// buffering.
		return streamInterrupt && isRadioStopped();
	}

	public void setStreamInterrupt(boolean streamInterrupt) {
		this.streamInterrupt = streamInterrupt;
	}

	public boolean isStreamInterrupt() {
		return streamInterrupt;
	}

	public StateController getStateController() {
		return stateController;
	}

	public Context getAppContext() {
		return appContext;
	}

	public void isReadyAsync(Runnable callback, Handler handler) {
		// Posts the callback straight to the given handler, with no readiness check.
		handler.post(callback);
	}

	/**
	 * Sends the audio UI broadcast and keeps its action as the current UI state.
	 */
	public void updateUi(String action, Bundle extras) {
		// The action is kept before sending, so getCurrentUiState returns it even when extras are
		// null.
		currentUiState = action;
		Intent intent = new Intent(action);
		if (extras != null) {
			intent.putExtras(extras);
		}
		intent.setPackage(appContext.getPackageName());
		appContext.sendBroadcast(intent);
	}

	public String getCurrentUiState() {
		return currentUiState;
	}

	public void log(String message) {
		LogFactory.get().i(AudioServiceController.class, message);
	}

	public int getVolume() {
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public int getMaxVolume() {
		return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	public void setVolume(int volume) {
		// Clamped to 0..max: with a maximum of 15, a request of 20 sets 15 and -3 sets 0. Flag 0
		// asks for no system volume UI.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(volume, getMaxVolume())), 0);
	}

	public int getVolumePercent() {
		// Integer percent, rounded down: volume 7 of 15 gives 700 / 15 = 46.
		return getVolume() * 100 / getMaxVolume();
	}

	/**
	 * A local alarm is an asset, the other a file path. onPrepared runs once it is ready to play.
	 */
	public void prepareAlarm(String url, boolean isLocal, Runnable onPrepared) {
		// Any previous alarm player is released first, so only one exists at a time.
		shutdownAlarm();
		alarmPlayer = new MediaPlayer();
		try {
			if (isLocal) {
				// An asset is opened as a slice of the app package, which is why the offset and
				// length are passed. The descriptor is closed once the player has been given it.
				AssetFileDescriptor descriptor = appContext.getAssets().openFd(url);
				alarmPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			} else {
				alarmPlayer.setDataSource(url);
			}
			// prepare blocks the calling thread until the source is ready.
			alarmPlayer.prepare();
		} catch (IOException e) {
			LogFactory.get().e(AudioServiceController.class, "Can't prepare alarm " + url, e);
			// On failure the half-built player is released and onPrepared is not called.
			// alarmPlayer is then null, so the play and volume calls do nothing.
			shutdownAlarm();
			return;
		}
		if (onPrepared != null) {
			onPrepared.run();
		}
	}

	public void setAlarmVolume(float volume) {
		if (alarmPlayer != null) {
			alarmPlayer.setVolume(volume, volume);
		}
	}

	public void playAlarmOnce() {
		playAlarm(false);
	}

	public void playAlarmLoop() {
		playAlarm(true);
	}

	private void playAlarm(boolean loop) {
		if (alarmPlayer != null) {
			alarmPlayer.setLooping(loop);
			alarmPlayer.start();
		}
	}

	public void stopPlayAlarm() {
		// Pauses and rewinds instead of releasing, so the same prepared alarm can play again from
		// the start.
		if (alarmPlayer != null && alarmPlayer.isPlaying()) {
			alarmPlayer.pause();
			alarmPlayer.seekTo(0);
		}
	}

	public void shutdownAlarm() {
		if (alarmPlayer != null) {
			alarmPlayer.release();
			alarmPlayer = null;
		}
	}

	public boolean isWeatherAudioPlay() {
		return weatherAudioPlay;
	}

	/**
	 * Fetches the weather audio for the current location and plays it in place of what plays
	 * (handed to the listener for restoreCurrent). The listener hears on the main thread.
	 */
	public void startWeatherAudio(final WeatherAudioListener listener) {
		// Without a location the listener is told at once on the calling thread, and nothing is
		// fetched.
		Location location = locationProvider.getCurrentLocation();
		if (location == null) {
			listener.onFailReceiveLocation();
			return;
		}
		String url = appContext.getString(R.string.weather_audio_url);
		url = MirabexHttpUtils.replaceParameter(url, "lat", String.valueOf(location.getLatitude()));
		final String weatherUrl = MirabexHttpUtils.replaceParameter(url, "lon", String.valueOf(location.getLongitude()));
		// Every request overwrites the same cache file.
		final File file = new File(appContext.getCacheDir(), "weather.mp3");
		// Set before the thread starts, so a stopWeatherAudio call during the download causes the
		// result to be dropped.
		weatherAudioPlay = true;
		new Thread(new Runnable() {
			public void run() {
				String error = null;
				// answered is false when no HTTP answer came (an IOException). error holds the
				// status when the server answered with anything but 200.
				boolean answered = true;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(weatherUrl).openConnection();
					// Connect and read each time out after 15000 ms, which surfaces as an
					// IOException.
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(15000);
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream in = connection.getInputStream();
						OutputStream out = new FileOutputStream(file);
						byte[] buffer = new byte[8192];
						// Copies in 8192-byte chunks until read returns no more bytes.
						for (int read; (read = in.read(buffer)) > 0;) {
							out.write(buffer, 0, read);
						}
						out.close();
					} else {
						error = connection.getResponseCode() + " " + connection.getResponseMessage();
					}
					connection.disconnect();
				} catch (IOException e) {
					LogFactory.get().e(AudioServiceController.class, "No weather from " + weatherUrl, e);
					answered = false;
				}
				final String finalError = error;
				final boolean finalAnswered = answered;
				// The result goes back to the main looper, where the listener and the players are
				// touched.
				handler.post(new Runnable() {
					public void run() {
						// If the weather was stopped meanwhile, the listener is not called and
						// nothing plays.
						if (!weatherAudioPlay) {
							return;
						}
						// A server error goes to onErrorFromService with its code and message; a
						// failed connection or read goes to onFailReceiveWeather.
						if (!finalAnswered || finalError != null) {
							weatherAudioPlay = false;
							if (finalAnswered) {
								listener.onErrorFromService(finalError);
							} else {
								listener.onFailReceiveWeather();
							}
							return;
						}
						// The play state, as stored under SHARED_WAS_PLAY_BUT_MANUALY_STOPPED
						listener.setStoredAudioServiceState(isRadioPlaying() ? BaseAdActivity.IS_RADIO_PLAY
								: isEpisodePlaying() ? BaseAdActivity.IS_EPISODE_PLAY : BaseAdActivity.IS_STOPPED_PLAY);
						// Whatever is playing is paused before the weather plays, and the stored
						// state lets restoreCurrent bring it back.
						pauseRadio();
						pauseEpisode();
						// When the weather sound completes or fails, the flag is cleared and
						// onAudioStopped is reported.
						playSide(file.getAbsolutePath(), new Runnable() {
							public void run() {
								weatherAudioPlay = false;
								listener.onAudioStopped();
							}
						});
					}
				});
			}
		}).start();
	}

	public void stopWeatherAudio() {
		// onEnd is not run here, so a stop made through this method reports no onAudioStopped.
		// Releasing the side player also cuts off a playing stream alert.
		weatherAudioPlay = false;
		releaseSidePlayer();
	}

	private void releaseSidePlayer() {
		if (sidePlayer != null) {
			sidePlayer.release();
			sidePlayer = null;
		}
	}

	public void restoreCurrent(Object storedState) {
		// Only an Integer equal to the radio or episode constant restarts play; null or any other
		// value restores nothing. Radio goes through playRadio, so it resumes the start sequence
		// from its current step.
		if (Integer.valueOf(BaseAdActivity.IS_RADIO_PLAY).equals(storedState)) {
			playRadio();
		} else if (Integer.valueOf(BaseAdActivity.IS_EPISODE_PLAY).equals(storedState)) {
			playEpisode();
		}
	}

	/**
	 * Plays a sound beside the player (weather, stream alert); onEnd runs when it ends or fails.
	 */
	private void playSide(String source, final Runnable onEnd) {
		// Only one side sound plays at a time: a new one releases the last, and the identity check
		// below ignores the old player's late callbacks.
		releaseSidePlayer();
		sidePlayer = new MediaPlayer();
		final MediaPlayer.OnCompletionListener end = new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// The check mp == sidePlayer ignores callbacks from a player that was replaced or
				// released, so onEnd runs at most once per sound.
				if (mp == sidePlayer) {
					releaseSidePlayer();
					if (onEnd != null) {
						onEnd.run();
					}
				}
			}
		};
		sidePlayer.setOnCompletionListener(end);
		sidePlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				end.onCompletion(mp);
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener and onEnd does not run twice.
				return true;
			}
		});
		sidePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		try {
			sidePlayer.setDataSource(source);
			// prepareAsync returns at once, and the prepared listener starts playback.
			sidePlayer.prepareAsync();
		} catch (IOException e) {
			LogFactory.get().e(AudioServiceController.class, "Can't play " + source, e);
			// A bad source ends the sound at once: the player is released and onEnd runs.
			end.onCompletion(sidePlayer);
		}
	}
}
