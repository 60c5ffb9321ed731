/*
 * Drives the audio player screens on Android: it turns playback broadcasts from the audio service
 * into visual state on every registered radio and episode view, and turns taps, touches and seek
 * bar drags back into calls on AudioServiceController. initialize must run first, because it
 * creates the main-thread handler that every timer callback posts through and registers the
 * broadcast receiver; dispose undoes both and clears the view maps. Radio and episode views are
 * held as ViewContainer objects keyed by their host ViewGroup, and each update method loops over
 * every container in its map. Four java.util.Timer instances each run on their own background
 * thread and post UI work to the main looper: episode position polling, rewind/forward stepping,
 * volume polling and volume menu auto-close.
 */
package com.mirabex.tunekast3.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.ViewContainer;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@Singleton
public class AudioUiController implements ClosableEntity {

	/**
	 * Broadcast action strings that the receiver below matches to switch the radio and episode
	 * views between playing, paused, buffering and stopped.
	 */
	public final static String PAUSE_EPISODE = "com.mirabex.WLSSAMAudioUiController.PauseEpisode";
	public final static String PLAY_EPISODE = "com.mirabex.WLSSAMAudioUiController.PlayEpisode";
	public final static String RESUME_EPISODE = "com.mirabex.WLSSAMAudioUiController.ResumeEpisode";
	public final static String STOP_EPISODE = "com.mirabex.WLSSAMAudioUiController.StoppedEpisode";
	public final static String BUFFERING_EPISODE = "com.mirabex.WLSSAMAudioUiController.BufferingEpisode";
	public final static String BUFFERING_EPISODE_PERCENT = "com.mirabex.WLSSAMAudioUiController.BufferingEpisodePercent";
	public final static String PLAY_RADIO = "com.mirabex.WLSSAMAudioUiController.PlayRadio";
	public final static String PAUSE_RADIO = "com.mirabex.WLSSAMAudioUiController.PauseRadio";
	public final static String BUFFERING_RADIO = "com.mirabex.WLSSAMAudioUiController.BufferingRadio";
	public final static String RECONNECTED_STREAM = "com.mirabex.WLSSAMAudioUiController.ReconnectedStream";
	public final static String STREAM_ERROR = "com.mirabex.WLSSAMAudioUiController.StreamError";
	public final static String EPISODE_INFO = "com.mirabex.WLSSAMAudioUiController.EpisodeInfo";
	
	/**
	 * Boolean extra read on pause or stop broadcasts: true hides and disables the episode time
	 * labels, seek bar and skip buttons, false shows and enables them.
	 */
	public final static String EXTRA_EPISODE_HIDE_TRACK = "EPISODE_HIDE_TRACK";
	
	/**
	 * Both periods are in milliseconds: the position poll and each rewind/forward step fire once
	 * per second.
	 */
	private final static int TIMER_PERIOD = 1000;
	private final static int COUNTING_TIMER_PERIOD = 1000;
	
	/**
	 * While true, the position timer skips seek bar updates so a rewind/forward hold is not
	 * overwritten; it is read and written under this object's monitor.
	 */
	private boolean stopAutoRefreshSeekBar = false;
	
	private boolean inited = false;
	
	private Context appContext;
	
	/**
	 * Volume saved when mute is toggled on; -1 means not muted. Example: at volume 8 a mute tap
	 * stores 8 and sets 0, the next tap restores 8 and resets this to -1.
	 */
	private int beforeMuteSoundLevel = -1;
	/**
	 * Set per episode view; when true, seeks go to the requested position without clamping to the
	 * buffered range.
	 */
	private boolean isLocal = false;

	/**
	 * Containers keyed by their host ViewGroup, so adding the same view again replaces its
	 * container rather than duplicating it.
	 */
	private Map<ViewGroup, ViewContainer> radioViewContainers = new HashMap<ViewGroup, ViewContainer>();
	private Map<ViewGroup, ViewContainer> episodeViewContainers = new HashMap<ViewGroup, ViewContainer>();
	
	@Inject private ImageLoader imageLoader;
	@Inject private AudioServiceController audioServiceController;
	
	@Inject private StorageDAO storageDAO;
	
	private HandlerWrapper handlerWrapper;
	@Inject private UiCalculations uiCalculations;
	
	/**
	 * Together with messageBoxLocker, ensures that at most one round of reconnect dialogs is
	 * pending; it is cleared when a dialog is cancelled.
	 */
	private boolean isMessageShowing = false;
	private Object messageBoxLocker = new Object();
	
	private boolean isClosed;
	
	private Timer positionTimer;
	private Timer closeVolumeMenuTimer;
	private Timer audioUpdateTimer;
	private Timer countingTimer;
	
	/**
	 * Working position and step in milliseconds for a rewind/forward hold, written on touch down
	 * and advanced by the counting timer.
	 */
	private int currentPosition;
	private int currentDelta;
	/**
	 * Latest buffer value from a BUFFERING_EPISODE_PERCENT broadcast, used by tryToSeekOn as the
	 * upper clamp for remote episodes; volatile so reads see the newest write.
	 */
	private volatile int maxAllowedPosition;
	
	private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {
		
		@Override
		public void onReceive(Context context, android.content.Intent intent) {

			// Each branch updates both player kinds because radio and episode share the service:
			// buffering or playing one shows the other as paused.
			String action = intent.getAction();
			if (BUFFERING_RADIO.equals(action)) {

				// Radio buffering passes the intent extras on, so EXTRA_EPISODE_HIDE_TRACK can
				// also hide the episode track while the radio loads.
				updateRadioUi(BUFFERING_RADIO);
				updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());

			} else if (BUFFERING_EPISODE.equalsIgnoreCase(action)) {

				updateEpisodeUi(BUFFERING_EPISODE, intent.getExtras());
				updateRadioUi(PAUSE_RADIO);

			} else if (BUFFERING_EPISODE_PERCENT.equalsIgnoreCase(action)) {

				// Buffer progress is applied only while an episode plays and the broadcast carries
				// extras; otherwise it is dropped.
				if (audioServiceController.isEpisodePlaying()) {

					Bundle bundle = intent.getExtras();
					if (bundle != null) {

						int position = bundle
								.getInt(MediaPlayerService.BUFFER_PERCENT);

						maxAllowedPosition = position;
						updateProgressBuffer(position);
					}
				}

			} else if (PLAY_RADIO.equalsIgnoreCase(action)) {

				updateRadioUi(PLAY_RADIO);
				updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());

			} else if (PAUSE_RADIO.equalsIgnoreCase(action)) {

				// Episode progress is reset before the radio UI switches to paused.
				resetEpisodeProgress();

				updateRadioUi(PAUSE_RADIO);

			} else if (PLAY_EPISODE.equalsIgnoreCase(action)) {

				// Starting the poll first, then loading duration and position from the service,
				// gives the seek bar its max before position updates arrive.
				startPositionTimer();

				initializeEpisodeInfoIndicators();

				updateEpisodeUi(PLAY_EPISODE, intent.getExtras());

				updateRadioUi(PAUSE_RADIO);

			} else if (RESUME_EPISODE.equalsIgnoreCase(action)) {

				updateEpisodeUi(RESUME_EPISODE, intent.getExtras());

				updateRadioUi(PAUSE_RADIO);

			} else if (PAUSE_EPISODE.equalsIgnoreCase(action)) {

				updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());

			} else if (STOP_EPISODE.equalsIgnoreCase(action)) {

				// The poll stops before the reset so a pending tick cannot write a stale position
				// back after the bar is zeroed.
				stopPositionTimer();

				resetEpisodeProgress();

				updateEpisodeUi(STOP_EPISODE, intent.getExtras());
				
			} else if (RECONNECTED_STREAM.equalsIgnoreCase(action)) {
				
				// Shown as a dialog anchored on the radio player views, at most one at a time.
				showErrorMessage(appContext.getString(R.string.stream_reconnected));
				
			}
			
		}
	};
	
	/**
	 * Order matters: the service controller is prepared first, the main-thread HandlerWrapper must
	 * exist before startVolumeUpdateTimer posts through it, and inited becomes true only once
	 * every step has run.
	 */
	public void initialize(Context context, List<String> urlList, String prerollUrl, String breakingNewsUrl, String streamAlertUrl) {
		
		appContext = context;
		
		isClosed = false;

		audioServiceController.initialize(appContext, urlList, prerollUrl, breakingNewsUrl, streamAlertUrl);

		handlerWrapper = new HandlerWrapper(context, new Handler(Looper.getMainLooper()), this);
		
		audioServiceReceiver.registerReceiver(context, getIntentFilter());
		
		startVolumeUpdateTimer();
		
		inited = true;
	}
	
	/**
	 * Resyncs only the radio views with the service after the screen returns: buffering takes
	 * priority over playing, and anything not playing shows the pause layout.
	 */
	public void updateViewAfterRecume() {
		
		if (audioServiceController.isRadioPlaying()) {
			
			if (audioServiceController.isBuffering())
				updateRadioUi(AudioUiController.BUFFERING_RADIO);
			else
				updateRadioUi(AudioUiController.PLAY_RADIO);
			
		} else {
			
			updateRadioUi(AudioUiController.PAUSE_RADIO);
			
		}

	}
	
	public boolean isInited() {
		return inited;
	}

	/**
	 * Requires a prior initialize, since it dereferences handlerWrapper and appContext. The
	 * service is disposed before isClosed is set, and all timers are cancelled last so none
	 * outlives the cleared maps.
	 */
	public void dispose() {
		
		inited = false;
		
		//Stop and dispose of local audio player
		audioServiceController.dispose();
		
		isClosed = true;
		
		//Stop broadcast receiver
		handlerWrapper.dispoce();
		// Unregisters with the same context passed to initialize.
		audioServiceReceiver.unregisterReceiver(appContext);
		radioViewContainers.clear();
		episodeViewContainers.clear();
		
		cancelVolumeUpdateTimer();
		
		stopCountingTimer();
		stopPositionTimer();
	}

	public void onPlayRadio() {
		audioServiceController.playRadio();
	}

	public void onPauseRadio() {
		audioServiceController.pauseRadio();
	}

	public void onPlayEpisode() {
		audioServiceController.playEpisode();
	}
	
	public void prepareAlarm(String url, boolean isLocal, Runnable callback) {
		audioServiceController.prepareAlarm(url, isLocal, callback);
	}
	
	public void setAlarmVolume(float volume) {
		audioServiceController.setAlarmVolume(volume);
	}
	
	public void playAlarmOnce() {
		audioServiceController.playAlarmOnce();
	}
	
	public void playAlarmLoop() {
		audioServiceController.playAlarmLoop();
	}
	
	public void stopPlayAlarm() {
		audioServiceController.stopPlayAlarm();
	}
	
	public void shutdownAlarm() {
		audioServiceController.shutdownAlarm();
	}

	/**
	 * The URL is changed before play so the service starts the newly chosen episode, not the
	 * previous one.
	 */
	public void onPlayEpisode(String id, String url, String prerollUrl) {
		audioServiceController.changeEpisodeUrl(id, url, prerollUrl);
		audioServiceController.playEpisode();
	}

	public void onPauseEpisode() {
		audioServiceController.pauseEpisode();
	}

	/**
	 * rootLayout must contain the volume menu layouts, because initializeStreamButton looks them
	 * up and uses them without null checks.
	 */
	public void addRadioPlayerView(ViewGroup view, ViewGroup rootLayout) {

		synchronized (this) {
			radioViewContainers.put(view, createStreamViewContainer(view, rootLayout));
		}
	}

	/**
	 * An unknown or null view is only logged; the map stays unchanged.
	 */
	public void removeRadioPlayerView(ViewGroup view) {

		synchronized (this) {
			if (radioViewContainers != null) {
				ViewContainer viewContainer = radioViewContainers.get(view);
				if (viewContainer != null) {
					radioViewContainers.remove(view);
				} else {
					LogFactory.get().e(
							AudioUiController.class,
							"ViewContainer not found! "
									+ (view == null ? "null" : view.toString()));
				}
			}
		}
	}

	/**
	 * Chooses how to wire an episode view from the service's raw state and context: state 1 or 2
	 * counts as playing (2 shows buffering), 3 as paused, context 1 as podcast. A podcast whose
	 * current episode matches id gets a live container; a different episode gets a placeholder
	 * that switches on tap. Any other context changes the service URL at once and gets a full
	 * container.
	 */
	public ViewContainer addEpisodePlayerView(ViewGroup viewToHandle, String id, String url, String prerollUrl, boolean isLocal) {
		
		this.isLocal = isLocal;
		// The value compared below is the service's episode audio URL; the match is
		// case-insensitive and needs both values to be non-empty.
		String currentEpisodeId = audioServiceController.getMediaServiceFacade().getEpisodeAudioUrl();
		int currentState = audioServiceController.getRawAudioServiceState();
		int currentContext = audioServiceController.getRawAudioServiceContext();
		
		boolean playing = currentState == 1 || currentState == 2;
		boolean paused = currentState == 3;
		
		boolean isPodcast = currentContext == 1;
		
		boolean sameId = !TextUtils.isEmpty(currentEpisodeId) && !TextUtils.isEmpty(id) && currentEpisodeId.equalsIgnoreCase(id);
		
		ViewContainer viewContainer;
		
		if (isPodcast) {
			
			if (playing) {
				
				if (sameId) {
					
					String state;
					
					if (currentState == 2)
						state = BUFFERING_EPISODE;
					else
						state = PLAY_EPISODE;
					
					viewContainer = createEpisodeViewContainerForCurrent(viewToHandle);
					
					episodeViewContainers.put(viewToHandle, viewContainer);
					
					// While the episode ad is not complete, the track controls stay disabled, so
					// users cannot seek through it.
					if (!audioServiceController.isEpisodeAdComplete())
						episodeChangePlayerTrackState(false);
					
					// A null bundle keeps the track-state branch in updateEpisodeUi from running,
					// so the ad check above decides visibility.
					updateEpisodeUi(state, null);
					
				} else {
					
					// true tells the placeholder that some other episode is currently playing.
					viewContainer = createEpisodeViewContainerForOther(viewToHandle, true, id, url, prerollUrl);
					
					episodeViewContainers.put(viewToHandle, viewContainer);
					
					if (!audioServiceController.isEpisodeAdComplete())
						episodeChangePlayerTrackState(false);
					
				}
				
			} else if (paused) {
				
				if (sameId) {
					
					viewContainer = createEpisodeViewContainerForCurrent(viewToHandle);
					
					episodeViewContainers.put(viewToHandle, viewContainer);
					updateEpisodeUi(PAUSE_EPISODE, null);
					
					if (!audioServiceController.isEpisodeAdComplete())
						episodeChangePlayerTrackState(false);
					
				} else {
					
					viewContainer = createEpisodeViewContainerForOther(viewToHandle, false, id, url, prerollUrl);

					episodeViewContainers.put(viewToHandle, viewContainer);
					
					if (!audioServiceController.isEpisodeAdComplete())
						episodeChangePlayerTrackState(false);
					
				}
				
			} else {
				
				viewContainer = createEpisodeViewContainerForOther(viewToHandle, false, id, url, prerollUrl);
				
				episodeViewContainers.put(viewToHandle, viewContainer);
				
				if (!audioServiceController.isEpisodeAdComplete())
					episodeChangePlayerTrackState(false);
			}
			
		} else {
			
			// Outside the podcast context the URL changes before the container exists, so the new
			// view reflects the requested episode.
			audioServiceController.changeEpisodeUrl(id, url, prerollUrl);
			
			synchronized (this) {

				viewContainer = createEpisodeViewContainer(viewToHandle);
				episodeViewContainers.put(viewToHandle, viewContainer);
				
				if (!audioServiceController.isEpisodeAdComplete())
					episodeChangePlayerTrackState(false);
			}
			
		}
		
		return viewContainer;
	}

	public void removeEpisodePlayerView(ViewGroup view) {
		
		synchronized (this) {
			if (episodeViewContainers != null) {
				ViewContainer viewContainer = episodeViewContainers.get(view);
				if (viewContainer != null) {
					episodeViewContainers.remove(view);
				} else {
					LogFactory.get().e(
							AudioUiController.class,
							"ViewContainer not found! "
									+ (view == null ? "null" : view.toString()));
				}
			}
		}
	}

	/**
	 * Resumes only when the service reports the radio as interrupted; a radio paused by the user
	 * stays paused.
	 */
	public void playInterruptedRadio() {
		if (audioServiceController.isRadioInterrupted()) {
			onPlayRadio();
		}
	}
	
    public boolean isRadioStopped() { 	
    	return audioServiceController.isRadioStopped();
    }

    public boolean isEpisodeStoppedy() {
    	return audioServiceController.isEpisodeStopped();
    }
    
    public int getRawAudioServiceState() {
    	return audioServiceController.getRawAudioServiceState();
    }
    
    public void stopEpisode() {
		audioServiceController.stopEpisode();
    }
	
    public void displayRadioWaiting() {
    	updateRadioUi(BUFFERING_RADIO);
    }
    
    public void displayRadioStopped() {
    	updateRadioUi(PAUSE_RADIO);
    }
    
	/**
	 * Builds a radio container with its play/pause, menu, mute, share, volume menu, station logo
	 * and volume bar wiring.
	 */
	private ViewContainer createStreamViewContainer(View view, ViewGroup rootLayout) {

		ViewContainer viewContainer = new ViewContainer(view);

		initializeStreamButton(viewContainer, rootLayout);
		initializeVolumeBar(viewContainer);
		
		return viewContainer;
	}

	/**
	 * Used when this view shows the episode already in the service, so the seek bar starts from
	 * the service's duration and position.
	 */
	private ViewContainer createEpisodeViewContainerForCurrent(ViewGroup viewToHandle) {

		ViewContainer viewContainer = new ViewContainer(viewToHandle);

		initializeEpisodePlayButtonForCurrent(viewContainer);
		initializeEpisodeForwardButton(viewContainer);
		initializeEpisodeBackButton(viewContainer);
		initializeEpisodeProgressBarForCurrent(viewContainer);
		
		return viewContainer;
	}
	
	/**
	 * Full episode container for a newly chosen episode; resetEpisodeProgress zeroes every
	 * registered episode view, not only this one.
	 */
	private ViewContainer createEpisodeViewContainer(View view) {

		ViewContainer viewContainer = new ViewContainer(view);

		initializeEpisodePlayButton(viewContainer);
		initializeEpisodeForwardButton(viewContainer);
		initializeEpisodeBackButton(viewContainer);
		initializeEpisodeProgressBar(viewContainer);
		resetEpisodeProgress();
		
		return viewContainer;
	}
	
	/**
	 * Placeholder for an episode that is not the service's current one: its play button switches
	 * episodes, its skip buttons lose their touch listeners, and its seek bar is zeroed. Each
	 * listener removal is wrapped so a missing view is logged instead of aborting the setup.
	 */
	private ViewContainer createEpisodeViewContainerForOther(final ViewGroup viewToRemove, boolean isPlay, final String id, final String url, final String prerollUrl) {

		final ViewContainer viewContainer = new ViewContainer(viewToRemove);

		initializeEpisodePlayButtonEpisodeOther(viewToRemove, viewContainer, isPlay, id, url, prerollUrl);
		
		try {
		
			View backwardView = viewToRemove.findViewById(R.id.episode_rewind_button);
			backwardView.setOnTouchListener(null);
			
		} catch (Throwable e) {
			LogFactory.get().e(AudioUiController.class, "cant clean up onTouchListener", e);
		}
		
		try {
			
			View forwardView = viewToRemove.findViewById(R.id.episode_forward_button);
			forwardView.setOnTouchListener(null);
			
		} catch (Throwable e) {
			LogFactory.get().e(AudioUiController.class, "cant clean up onTouchListener", e);
		}
		
		initializeEpisodeProgressBarForOther(viewContainer);
		
		return viewContainer;
	}
	
	private void initializeStreamButton(final ViewContainer viewContainer, final ViewGroup rootLayout) {

		// One toggle listener serves both play and pause buttons, choosing by service state
		// instead of by which button was tapped.
		View.OnClickListener stopListener = new View.OnClickListener() {
			public void onClick(View view) {
				if (audioServiceController.isRadioPlaying()) {
					onPauseRadio();
				} else {
					onPlayRadio();
				}
			}
		};
		
		viewContainer.getView(R.id.play_image_button).setOnClickListener(stopListener);
		viewContainer.getView(R.id.pause_image_button).setOnClickListener(stopListener);
		// The connect button, visible while buffering, cancels the connection by pausing the
		// radio.
		viewContainer.getView(R.id.connect_image_button).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						audioServiceController.pauseRadio();
					}
				});

		ImageView imageView = (ImageView) viewContainer.getView(R.id.play_image_view_background);
		// Half transparent on the 0 to 255 scale.
		imageView.setAlpha(128);
		
		viewContainer.getView(R.id.menu_image_view).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Menu and share taps are sent as app-wide broadcasts carrying a label
						// extra, so the screens handling them stay decoupled from this controller.
						Intent intent = new Intent();
						intent.setAction("com.mirabex.WLSSAM.menuItemClicked");
						intent.putExtra("com.mirabex.WLSSAM.menuItemExtras", "Open menu");      
						appContext.sendBroadcast(intent);
					}
				});
		
		viewContainer.getView(R.id.volume_bar_mute_image_view).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View currentView) {
						
						if(beforeMuteSoundLevel == -1) {
							
							beforeMuteSoundLevel = audioServiceController.getVolume();
							audioServiceController.setVolume(0);
							
						} else {
							
							audioServiceController.setVolume(beforeMuteSoundLevel);
							beforeMuteSoundLevel = -1;
							
						}
						
						checkSoundMute((ImageView)currentView);
					}
				});
	
		// Toggle shared by both mute icons: it saves and zeroes the volume, or restores the saved
		// level, then refreshes the icon that was tapped.
		final View.OnClickListener muteListener = new View.OnClickListener() {

			@Override
			public void onClick(View currentView) {

				if (beforeMuteSoundLevel == -1) {
					beforeMuteSoundLevel = audioServiceController.getVolume();
					audioServiceController.setVolume(0);
				} else {
					audioServiceController.setVolume(beforeMuteSoundLevel);
					beforeMuteSoundLevel = -1;
				}

				checkSoundMute((ImageView) currentView);
			}
		};
		
		viewContainer.getView(R.id.volume_bar_mute_image_view).setOnClickListener(muteListener);
		viewContainer.getView(R.id.bottom_mute_image_view).setOnClickListener(muteListener);
		
		viewContainer.getView(R.id.bottom_share_image_view).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View currentView) {

						Intent intent = new Intent();
						intent.setAction("com.mirabex.WLSSAM.menuItemClicked");
						intent.putExtra("com.mirabex.WLSSAM.menuItemExtras", "Share");     
						appContext.sendBroadcast(intent);
					}
				});
		
		// Both layouts are looked up in rootLayout, not in the player view, because the volume
		// menu overlays the whole screen.
		final RelativeLayout volumeMenuLayout = (RelativeLayout) rootLayout.findViewById(R.id.volume_bar_layout);
		final RelativeLayout volumeMenuBackgroundLayout = (RelativeLayout) rootLayout.findViewById(R.id.main_volume_menu_clickable);
		
		// The two animations are used as named: showVolumeBarAnim when opening, hideVolumeBarAnim
		// when closing.
		final Animation showVolumeBarAnim = AnimationUtils.loadAnimation(appContext, R.anim.volume_bar_hide);
		final Animation hideVolumeBarAnim = AnimationUtils.loadAnimation(appContext, R.anim.volume_bar_show);

		View.OnClickListener openVolumeMenu = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				volumeMenuLayout.setVisibility(View.VISIBLE);
				volumeMenuBackgroundLayout.setVisibility(View.VISIBLE);
				
				// Measuring with 0, 0 uses unspecified specs, so the menu reports its natural
				// height before it is laid out.
				volumeMenuLayout.measure(0, 0);
				int volumeHeight = volumeMenuLayout.getMeasuredHeight();
				int screenHeight = rootLayout.getMeasuredHeight();
				// The clickable background fills the space above the menu. Example: root height
				// 1920 and menu height 400 give a background 1520 high, and a tap there closes the
				// menu.
				int clickableBackgroundHeight = screenHeight - volumeHeight;
				
				ViewGroup.LayoutParams params = volumeMenuBackgroundLayout.getLayoutParams();
				params.height = clickableBackgroundHeight;
				
				volumeMenuBackgroundLayout.setLayoutParams(params);
				volumeMenuLayout.startAnimation(showVolumeBarAnim);
			}
		};
		
		viewContainer.getView(R.id.bottom_volume_menu_image_view).setOnClickListener(openVolumeMenu);
		viewContainer.getView(R.id.bottom_volume_menu_text_view).setOnClickListener(openVolumeMenu);
		// The background layout is stored as the tag so the auto-close timer can close the menu by
		// clicking it, sharing one close path with a manual tap.
		viewContainer.getView(R.id.bottom_volume_menu_image_view).setTag(volumeMenuBackgroundLayout);

		volumeMenuBackgroundLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				view.setVisibility(View.GONE);
				cancelCloseVolumeMenuTimer();
				volumeMenuLayout.startAnimation(hideVolumeBarAnim);
				volumeMenuLayout.setVisibility(View.GONE);
			}
		});
		
		// The 5 s auto-close countdown starts only once the open animation ends.
		showVolumeBarAnim.setAnimationListener(new AnimationEndAdapter() {
			
			@Override
			public void onAnimationEnd(Animation animation) {
				startCloseVolumeMenuTimer();
			}
		});
		
		hideVolumeBarAnim.setAnimationListener(new AnimationEndAdapter() {
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
				
		initializeStationButton(viewContainer);
		
		initializePlayerSizes(viewContainer);
	}
	
	/**
	 * Registers each player element with uiCalculations under a size key; several views share
	 * ui_player_button_size or ui_player_button_label_size so they are sized alike.
	 */
	private void initializePlayerSizes(ViewContainer viewContainer) {
		
		uiCalculations.setup(R.id.main_player, viewContainer);
		uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.player_button_frame_layout));
		uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.play_view_layout));
		uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.pause_view_layout));
		uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.loading_view_layout));
		uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.play_image_view_background));
		uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.play_image_view));
		uiCalculations.setup(R.id.ui_player_button_label_size, viewContainer.getView(R.id.play_image_button));
		uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.pause_image_button_background));
		uiCalculations.setup(R.id.ui_player_button_label_size, viewContainer.getView(R.id.pause_image_button));
		uiCalculations.setup(R.id.ui_player_button_size, viewContainer.getView(R.id.loading_image_view));
		uiCalculations.setup(R.id.ui_player_button_label_size, viewContainer.getView(R.id.connect_image_button));
		uiCalculations.setup(R.id.menu_image_view, viewContainer);
		uiCalculations.setup(R.id.bottom_share_image_view, viewContainer);
		uiCalculations.setup(R.id.volume_bar_mute_image_view, viewContainer);
		uiCalculations.setup(R.id.bottom_mute_image_view, viewContainer);
		uiCalculations.setup(R.id.bottom_mute_image_view, viewContainer.getView(R.id.volume_bar_mute_image_view));
		uiCalculations.setup(R.id.volume_bar_player_seekbar, viewContainer);
		uiCalculations.setup(R.id.bottom_volume_controls_layout, viewContainer);
		uiCalculations.setup(R.id.bottom_volume_menu_image_view, viewContainer);
		uiCalculations.setup(R.id.ui_player_bottom_layout_size, viewContainer.getView(R.id.volume_bar_layout));
		uiCalculations.setup(R.id.ui_player_bottom_layout_size, viewContainer.getView(R.id.bottom_controls_layout));
		uiCalculations.setup(R.id.station_image_view, viewContainer);
	}
	
	/**
	 * Reads the station profile on a new thread to keep storage off the main thread, then posts
	 * the website click listener back to it. Without a stored profile the logo and listener stay
	 * unset.
	 */
	private void initializeStationButton(final ViewContainer viewContainer) {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				final StationProfile stationProfile = (StationProfile) storageDAO.restoreDataWithParam(StationProfile.class, Boolean.FALSE);
				
				if(stationProfile != null) {
					
					loadLogoImage(viewContainer, stationProfile.getLogoUrl(), stationProfile.getLogoMd5());
					
					// The click sends a broadcast with action type web1 and the profile's website
					// URL.
					handlerWrapper.post(new Runnable() {
						@Override
						public void run() {
							viewContainer.getView(R.id.station_image_view).setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									 Intent intent = new Intent();
									 intent.setAction("com.mirabex.WLSSAM.sliderOrCurrentMasterItemClicked");
									 intent.putExtra("action_type", "web1");
					            	 intent.putExtra("action_url", stationProfile.getWebSiteUrl());      
					            	 appContext.sendBroadcast(intent);
								}
							});
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Runs on the background thread from initializeStationButton; the image is fetched through
	 * imageLoader under the logo-icon key with the given hash. Only a non-null result that decodes
	 * to a bitmap is posted to the main thread and shown.
	 */
	private void loadLogoImage(final ViewContainer viewContainer, final String url, final String mdHash) {

		final ImageView stationImageView = viewContainer
				.getImageView(R.id.station_image_view);

		LogFactory.get().i(
				AudioUiController.class,
				"Loading logo image, url=" + url);

		LogFactory.get().i(
				AudioUiController.class,
				"Loading logo image 2, url=" + url);
		
		imageLoader.asyncLoadImage(url, "logo-icon", mdHash, true, new ImageLoader.LoadedCallback() {
			@Override
			public void loaded(final ImageLoader.ImageLoaderResult imageLoaderResult) {
				LogFactory.get().i(
						AudioUiController.class,
						"Loading logo image 3, url=" + url);
				if (imageLoaderResult != null) {

					LogFactory.get().i(
							AudioUiController.class,
							"Loading logo image 4, url=" + url);

					final Bitmap bitmap = MirabexAppUtils
							.loadNonPurgeableBitmap(imageLoaderResult
									.getRawImage());
					if (bitmap != null) {

						handlerWrapper.post(new Runnable() {
							@Override
							public void run() {

								LogFactory.get().i(
										AudioUiController.class,
										"Loading logo image 5, url=" + url);

								stationImageView.setImageBitmap(bitmap);
							}
						});

					}
				}
			}
		}, null);
	}
	
	/**
	 * Picks the icon from the service's current volume rather than from beforeMuteSoundLevel, so a
	 * volume of 0 set by dragging also shows as muted.
	 */
	private void checkSoundMute(ImageView view){
		
		if(audioServiceController.getVolume() == 0){
			
			view.setImageResource(R.drawable.speaker_mute);
			
		} else {
			
			view.setImageResource(R.drawable.speaker);
			
		}
	}
	
	/**
	 * Pauses only if the service is playing the same episode; any other tap starts playback.
	 */
	private void initializeEpisodePlayButton(ViewContainer viewContainer) {

		viewContainer.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {
					public void onClick(View view) {
						if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) {
							onPauseEpisode();
						} else {
							onPlayEpisode();
						}
					}
			});
	}
	
	private void initializeEpisodePlayButtonForCurrent(ViewContainer viewContainer) {

		viewContainer.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {
					public void onClick(View view) {
						if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) {
							onPauseEpisode();
						} else {
							onPlayEpisode();
						}
					}
			});
	}
	
	/**
	 * Applies to every registered episode container at once; the play button itself is never
	 * touched, so playback can still be toggled with the track disabled.
	 */
	public void episodeChangePlayerTrackState(boolean enable) {
	
		for (ViewContainer viewContainer : episodeViewContainers.values()) {
			
			if (enable) {
				
				viewContainer.getView(R.id.episode_start_time_textview).setVisibility(View.VISIBLE);
				viewContainer.getView(R.id.episode_end_time_textview).setVisibility(View.VISIBLE);
				
	            ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setEnabled(true);
	            
	            ((Button)viewContainer.getView(R.id.episode_rewind_button)).setEnabled(true);
	            ((Button)viewContainer.getView(R.id.episode_forward_button)).setEnabled(true);
	        
			} else {
				
				viewContainer.getView(R.id.episode_start_time_textview).setVisibility(View.INVISIBLE);
				viewContainer.getView(R.id.episode_end_time_textview).setVisibility(View.INVISIBLE);
				
	            ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setEnabled(false);

	            ((Button)viewContainer.getView(R.id.episode_rewind_button)).setEnabled(false);
	            ((Button)viewContainer.getView(R.id.episode_forward_button)).setEnabled(false);
	            
			}
			
		}
	}
	
	/**
	 * Tapping the placeholder drops it, points the service at this episode, registers a full
	 * container for the same view, shows buffering and starts playback, in that order.
	 */
	private void initializeEpisodePlayButtonEpisodeOther(final ViewGroup viewToRemove, final ViewContainer viewContainer, boolean isPlay, final String id, final String url, final String prerollUrl) {

		viewContainer.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {
					public void onClick(View view) {
						
						removeEpisodePlayerView(viewToRemove);
						
						audioServiceController.changeEpisodeUrl(id, url, prerollUrl);
						
						synchronized (this) {
							ViewContainer viewContainer = createEpisodeViewContainer(viewToRemove);
							episodeViewContainers.put(viewToRemove, viewContainer);
						}
						
						updateEpisodeUi(BUFFERING_EPISODE, null);
						
						onPlayEpisode();
					}
			});
	}
	
	/**
	 * The 30 000 ms step applies only while the service plays the same episode; otherwise the
	 * touch is not consumed.
	 */
	private void initializeEpisodeForwardButton(ViewContainer viewContainer) {
		LogFactory.get().i(AudioUiController.class, "Setting up onTouchListener for forward button");
		viewContainer.firstTimeSetOnTouchListener(R.id.episode_forward_button, new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	
	        	boolean handled = false;
	        	
	        	if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) {
	        		handled = handleRewindForward(event, 30 * 1000);
	        	}
	        	
	            return handled;
	        }
	    });
	}

	private void initializeEpisodeBackButton(ViewContainer viewContainer) {
		LogFactory.get().i(AudioUiController.class, "Setting up onTouchListener for backward button");
		viewContainer.firstTimeSetOnTouchListener(R.id.episode_rewind_button, new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	LogFactory.get().i(AudioUiController.class, "backward is touched");
	        	boolean handled = false;
	        	
	        	if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying())  {
	        		handled = handleRewindForward(event, -30 * 1000);
	        	}
	        	
	            return handled;
	        }
	    });
	}
	

	/**
	 * Sets time labels and seek bar max on every episode view from the service's current position
	 * and duration.
	 */
	private void initializeEpisodeInfoIndicators() {
		int position = audioServiceController.getEpisodePosition();
		int duration = audioServiceController.getEpisodeDuration();
		
		updateProgressTime(position, duration);
		updateProgressMaxPosition(duration);
	}
	

	/**
	 * Zeroing max, progress and buffer and removing the change listener keeps this bar inert; the
	 * time labels are swapped for their background placeholders.
	 */
	private void initializeEpisodeProgressBarForOther(ViewContainer viewContainer) {

		SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.episode_seekbar);
		seekBar.setOnSeekBarChangeListener(null);
		
		seekBar.setSecondaryProgress(0);
		seekBar.setMax(0);
		seekBar.setProgress(0);
		
	    viewContainer.setVisibility(R.id.episode_start_time_textview, View.INVISIBLE);
	    viewContainer.setVisibility(R.id.episode_end_time_textview, View.INVISIBLE);
	    
	    viewContainer.setVisibility(R.id.episode_start_time_textview_background, View.VISIBLE);
	    viewContainer.setVisibility(R.id.episode_end_time_textview_background, View.VISIBLE);
	}
	
	/**
	 * The seek is applied on release, not while dragging; remote episodes are clamped to the
	 * buffered secondary progress. Example: released at 90 000 with 60 000 buffered seeks to 60
	 * 000.
	 */
	private void initializeEpisodeProgressBar(ViewContainer viewContainer) {
		
	    viewContainer.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
	    viewContainer.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);
	    
	    viewContainer.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
	    viewContainer.setVisibility(R.id.episode_end_time_textview_background, View.GONE);
		
		SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.episode_seekbar);
        
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
				if (audioServiceController.isEpisodePlaying()) {
					
					if (isLocal)
						audioServiceController.seekPlayingPosition(seekBar.getProgress());
					else 
						audioServiceController.seekPlayingPosition(Math.min(seekBar.getProgress(), seekBar.getSecondaryProgress()));
					
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				// Uses the bar's own progress and max, so labels follow the thumb during a drag
				// before any seek happens.
				updateProgressTime(seekBar.getProgress(), seekBar.getMax());
				
			}
		});
	}
	
	private void initializeEpisodeProgressBarForCurrent(ViewContainer viewContainer) {
		
	    viewContainer.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
	    viewContainer.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);
	    
	    viewContainer.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
	    viewContainer.setVisibility(R.id.episode_end_time_textview_background, View.GONE);
	
		SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.episode_seekbar);
		
		// Initialised from the service here because no PLAY_EPISODE broadcast may come for an
		// episode that is already running.
		seekBar.setMax(audioServiceController.getEpisodeDuration());
		seekBar.setProgress(audioServiceController.getEpisodePosition());
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {

				if (audioServiceController.isEpisodePlaying()) {
					
					if (isLocal)
						audioServiceController.seekPlayingPosition(seekBar.getProgress());
					else 
						audioServiceController.seekPlayingPosition(Math.min(seekBar.getProgress(), seekBar.getSecondaryProgress()));
					
				}
				
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				updateProgressTime(seekBar.getProgress(), seekBar.getMax());
				
			}
		});
	}
	
	/**
	 * A hold moves a working position on the counting timer, and one seek happens on release.
	 * ACTION_DOWN pauses auto-refresh and starts stepping, ACTION_UP stops and seeks,
	 * ACTION_CANCEL stops without seeking; other actions and a non-playing episode return false.
	 */
	private boolean handleRewindForward(MotionEvent event, int delta) {
		
		boolean handled;
		
		if (audioServiceController.isEpisodePlaying()) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
			
				synchronized (this) {
					stopAutoRefreshSeekBar = true;
				}
				
				currentDelta = delta;
				currentPosition = audioServiceController.getEpisodePosition();

				startCountingTimer();
				
				// Consuming the down event is what lets this view receive the matching up or
				// cancel.
				handled = true;
			
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				
				stopCountingTimer();
				
				tryToSeekOn(currentPosition);
				
				// Auto-refresh resumes only after the seek request, so the next poll shows the new
				// position.
				synchronized (this) {
					stopAutoRefreshSeekBar = false;
				}
				
				handled = true;
			
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				
				stopCountingTimer();
				
				synchronized (this) {
					stopAutoRefreshSeekBar = false;
				}
				handled = true;
				
			} else {
				handled = false;
			}
		} else {
			handled = false;	
		}
		
		return handled;
	}
	
	private IntentFilter getIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BUFFERING_EPISODE);
		filter.addAction(BUFFERING_EPISODE_PERCENT);
		filter.addAction(BUFFERING_RADIO);
		filter.addAction(PLAY_EPISODE);
		filter.addAction(PLAY_RADIO);
		filter.addAction(PAUSE_EPISODE);
		filter.addAction(PAUSE_RADIO);
		filter.addAction(RESUME_EPISODE);
		filter.addAction(STOP_EPISODE);
		filter.addAction(RECONNECTED_STREAM);
		filter.addAction(STREAM_ERROR);
		return filter;
	}
	
	/**
	 * Restarts from scratch if already running. Every second it posts a read of the service
	 * position to the main thread and applies it to all episode seek bars unless a rewind/forward
	 * hold is active.
	 */
	private synchronized void startPositionTimer() {
		
		if (positionTimer != null) {
			stopPositionTimer();
		}
		
		positionTimer = new Timer("UpdateProgressUpdateTimer");
		positionTimer.schedule(new TimerTask() {
			public void run() {
				handlerWrapper.post(new Runnable() {
					public void run() {
						
						int position = audioServiceController.getEpisodePosition();
						
						boolean stop;
						
						synchronized (AudioUiController.this) {
							stop = stopAutoRefreshSeekBar;
						}
						
						if (!stop) {
						
							updateProgressPosition(position);
						}
					}
				});
			}
		}, 0, TIMER_PERIOD);
		
	}
	
	private synchronized void stopPositionTimer() {
		
		if (positionTimer != null) {
			positionTimer.cancel();
			positionTimer = null;
		}
		
	}
	
	/**
	 * While held, each tick on the main thread adds currentDelta to currentPosition, clamped to
	 * the range 0 to duration minus 1000, and updates only the labels. The first tick has no
	 * delay. Example: at 100 000 of 120 000 forward steps to 130 000, clamped to 119 000.
	 */
	protected synchronized void startCountingTimer() {
		
		if (countingTimer != null) {
			stopCountingTimer();
		}
		
		countingTimer = new Timer("SetProgressUpdateTimer");
		countingTimer.schedule(new TimerTask() {
			public void run() {
				handlerWrapper.post(new Runnable() {
					public void run() {
						
						currentPosition += currentDelta;
						
						if (currentPosition < 0) {
							currentPosition = 0;
						}
						
						int duration = audioServiceController.getEpisodeDuration();
						
						if (currentPosition > duration - 1000) {
							currentPosition = duration - 1000;
						}
						
						updateProgressTime(currentPosition, duration);
						
					}
				});
			}
		}, 0, COUNTING_TIMER_PERIOD);
		
	}
	
	private synchronized void stopCountingTimer() {
		
		if (countingTimer != null) {
			countingTimer.cancel();
			countingTimer = null;
		}
	}
	
	/**
	 * Remote positions are clamped between 0 and maxAllowedPosition. Example: a request of 80 000
	 * with 50 000 allowed seeks to 50 000, and -5 000 seeks to 0. Nothing happens unless an
	 * episode is playing.
	 */
	public void tryToSeekOn(int position) {
		
		LogFactory.get().i(AudioUiController.class, "Trying to seek to " + position);
		
		if (audioServiceController.isEpisodePlaying()) {
			
			if (isLocal)
				audioServiceController.seekPlayingPosition(position);
			else
				audioServiceController.seekPlayingPosition(Math.max(Math.min(maxAllowedPosition, position), 0));
			
		}
	}
	
	private void initializeVolumeBar(ViewContainer viewContainer) {
		
		final ImageView radioMuteButon = (ImageView) viewContainer.getView(R.id.volume_bar_mute_image_view);
		final ImageView bottomMadioMuteButon = (ImageView) viewContainer.getView(R.id.bottom_mute_image_view);
		final SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.volume_bar_player_seekbar);
		final TextView volumeMenuVolumeLabel = (TextView) viewContainer.getView(R.id.bottom_volume_menu_text_view);
		
		if (seekBar != null) {

			// The thumb is a ScaleDrawable given level 1 so it draws at all.
			ScaleDrawable drawable = (ScaleDrawable)appContext.getResources().getDrawable(R.drawable.volume_button);
			drawable.setLevel(1);
			seekBar.setThumb(drawable);
			seekBar.setMax(audioServiceController.getMaxVolume());
			seekBar.setProgress(audioServiceController.getVolume());
			volumeMenuVolumeLabel.setText(audioServiceController.getVolumePercent() + "%");
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
					// On release the final volume is written, labels refresh, and the 5 s
					// auto-close countdown starts again.
					audioServiceController.setVolume(seekBar.getProgress());
					
					int maxVolume = audioServiceController.getMaxVolume();
					updateVolumeSeekbar(seekBar.getProgress(), maxVolume);
					
					startCloseVolumeMenuTimer();
					
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
					// Grabbing the bar stops the auto-close so the menu cannot vanish during a
					// drag.
					cancelCloseVolumeMenuTimer();
					
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {

					int maxVolume = audioServiceController.getMaxVolume();
					
					// Changes are written live. A programmatic setProgress with a new value from
					// the volume poll also lands here with fromUser false, so it writes the same
					// level back without clearing the saved mute level.
					audioServiceController.setVolume(progress);
					
					updateVolumeSeekbar(seekBar.getProgress(), maxVolume);
					
					if (fromUser) {
						// A user drag cancels a pending unmute, so the next mute tap saves the new
						// level instead of restoring the old one.
						beforeMuteSoundLevel = -1;
					}
					
					checkSoundMute(radioMuteButon);
					checkSoundMute(bottomMadioMuteButon);
				}
			});
		}
	}
	
	/**
	 * One-shot, 5 s after the last call: on the main thread it clicks the stored background view
	 * of each radio container to close its volume menu. Errors per container are swallowed so one
	 * stale view does not stop the rest.
	 */
	public void startCloseVolumeMenuTimer() {
		
		cancelCloseVolumeMenuTimer();
		
		closeVolumeMenuTimer = new Timer("CancelVolumeMenuTimer");
		closeVolumeMenuTimer.schedule(new TimerTask() {
			public void run() {
				handlerWrapper.post(new Runnable() {
					public void run() {
						
						for (ViewContainer viewContainer : radioViewContainers.values()) {
							
							try {
							
								View menuImageView = viewContainer.getView(R.id.bottom_volume_menu_image_view);
								
								if(menuImageView != null && menuImageView.getTag() != null && (menuImageView.getTag() instanceof View))
									((View)menuImageView.getTag()).performClick();
								
							} catch(Exception e){
								//nop
							}
						}

					}
				});
			}
		}, 5 * 1000);
	}

	public void cancelCloseVolumeMenuTimer() {
		
		if (closeVolumeMenuTimer != null) {
			closeVolumeMenuTimer.cancel();
			closeVolumeMenuTimer = null;
		}
	}
	
	/**
	 * Polls every 500 ms at a fixed rate and pushes the service volume into all radio bars and
	 * labels, so changes made elsewhere, such as hardware keys, show up. The cancel first makes
	 * the null check pass, so each call restarts the timer.
	 */
	public void startVolumeUpdateTimer() {
		
		cancelVolumeUpdateTimer();
		
		if (audioUpdateTimer == null) {
			audioUpdateTimer = new Timer("UpdateVolumeTimer");
			audioUpdateTimer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					handlerWrapper.post(new Runnable() {
						public void run() {
							
							int maxVolume = audioServiceController.getMaxVolume();
							int currentVolume = audioServiceController.getVolume();
							
							updateVolumeSeekbar(currentVolume, maxVolume);							
						}
					});
				}
			}, 0, 500);
		}
	}
	
	public void cancelVolumeUpdateTimer() {
		if (audioUpdateTimer != null) {
			audioUpdateTimer.cancel();
			audioUpdateTimer = null;
		}
	}
	
	public String getCurrentServiceUrl() {
		return audioServiceController.getCurrentServiceUrl();
	}
	
	/**
	 * Exactly one of the play, pause and loading layouts is left visible. Play starts a looping
	 * fade on the play image, buffering a 2 s spin on the loader, and each case clears the
	 * animation of the layouts it hides.
	 */
	private synchronized void updateRadioUi(String action) {

		for (ViewContainer view : radioViewContainers.values()) {

			if (PLAY_RADIO.equals(action)) {

				View loadingImageView = view.getView(R.id.loading_image_view);
				loadingImageView.clearAnimation();
				view.getView(R.id.loading_view_layout).setVisibility(View.GONE);
				
				view.getView(R.id.pause_view_layout).setVisibility(View.GONE);
				view.getView(R.id.play_view_layout).setVisibility(View.VISIBLE);
				
				View playImageView = view.getView(R.id.play_image_view);
				setAnimationsForView(playImageView);
				
			} else if (BUFFERING_RADIO.equals(action)) {
				
				View playImageView = view.getView(R.id.play_image_view);
				playImageView.clearAnimation();
				view.getView(R.id.play_view_layout).setVisibility(View.GONE);
				view.getView(R.id.pause_view_layout).setVisibility(View.GONE);
				
				view.getView(R.id.loading_view_layout).setVisibility(View.VISIBLE);
				
				View loadingImageView = view.getView(R.id.loading_image_view);
				loadingImageView.startAnimation(getAlphaRotation(2 * 1000));
				
			} else if (PAUSE_RADIO.equals(action)) {
				
				View playImageView = view.getView(R.id.play_image_view);
				playImageView.clearAnimation();
				view.getView(R.id.play_view_layout).setVisibility(View.GONE);

				view.getView(R.id.loading_image_view).clearAnimation();
				view.getView(R.id.loading_view_layout).setVisibility(View.GONE);
				
				view.getView(R.id.pause_view_layout).setVisibility(View.VISIBLE);
				
			}
			
		}
		
	}
	
	/**
	 * Play and resume show the pause icon, buffering shows only the spinner, pause and stop show
	 * the play icon. Track visibility changes only when a bundle is supplied.
	 */
	private synchronized void updateEpisodeUi(String action, Bundle bundle) {

		for (ViewContainer view : episodeViewContainers.values()) {

			if (PLAY_EPISODE.equals(action)
					|| RESUME_EPISODE.equals(action)) {
				
				stopAnimation(view, R.id.episode_loading_image_view);
				
				view.setVisibility(R.id.episode_play_image_view, View.GONE);
				view.setVisibility(R.id.episode_pause_image_view, View.VISIBLE);
				
			} else if (BUFFERING_EPISODE.equals(action)) {
				
				view.setVisibility(R.id.episode_play_image_view, View.GONE);
				view.setVisibility(R.id.episode_pause_image_view, View.GONE);
				
				startAnimation(view, R.id.episode_loading_image_view);
				
			} else if (PAUSE_EPISODE.equals(action)
					|| STOP_EPISODE.equals(action)) {

				stopAnimation(view, R.id.episode_loading_image_view);
				
				view.setVisibility(R.id.episode_play_image_view, View.VISIBLE);
				view.setVisibility(R.id.episode_pause_image_view, View.GONE);
				
				if (bundle != null) {
					
					if (bundle.getBoolean(EXTRA_EPISODE_HIDE_TRACK, false)) {
						episodeChangePlayerTrackState(false);
					} else {
						episodeChangePlayerTrackState(true);
					}
				}
			}
			
		}
		
	}
	
	/**
	 * Example: volume 7 of max 15 gives 46.67, truncated to "46%". Every radio bar and label
	 * receives the same value.
	 */
	private synchronized void updateVolumeSeekbar(int volume, int max) {

		float percentFloat = (1f * volume / max) * 100;
		
		int percentInt = (int)percentFloat;
		
		String percentString = percentInt + "%";
		
		for (ViewContainer view : radioViewContainers.values()) {

			SeekBar seekbar = (SeekBar) view.getView(R.id.volume_bar_player_seekbar);
			TextView volumeTextView = (TextView) view.getView(R.id.bottom_volume_menu_text_view);
			
			if (seekbar != null) {
				seekbar.setProgress(volume);
			}
			
			if (volumeTextView != null) {
				volumeTextView.setText(percentString);
			}
			
		}
		
	}

	private synchronized void updateProgressBuffer(int percent) {
		
		for (ViewContainer view : episodeViewContainers.values()) {
			
			((SeekBar) view.getView(R.id.episode_seekbar)).setSecondaryProgress(percent);
			
		}
		
	}
	
	private synchronized void updateProgressMaxPosition(int max) {
		
		for (ViewContainer view : episodeViewContainers.values()) {
			
			((SeekBar) view.getView(R.id.episode_seekbar)).setMax(max);
			
		}
	}
	
	private synchronized void updateProgressTime(int position, int max) {
		
		for (ViewContainer view : episodeViewContainers.values()) {
			
			// Milliseconds shown as elapsed and remaining minutes:seconds. Example: position 125
			// 000 of 300 000 shows "2:05" and "2:55".
			view.setText(R.id.episode_start_time_textview, String.format("%d:%02d", (position/1000)/60, (position/1000)%60));
			view.setText(R.id.episode_end_time_textview, String.format("%d:%02d", ((max - position)/1000)/60, ((max - position)/1000)%60));
			
		}
		
	}
	
	private synchronized void updateProgressPosition(int position) {
		
		for (ViewContainer view : episodeViewContainers.values()) {
			
			((SeekBar) view.getView(R.id.episode_seekbar)).setProgress(position);
			
		}
		
	}
	
	/**
	 * Writes "00:00" to both labels, and setting max to 0 keeps later progress at zero until a new
	 * max arrives.
	 */
	private synchronized void resetEpisodeProgress() {
		
		for (ViewContainer view : episodeViewContainers.values()) {
			
			view.setText(R.id.episode_start_time_textview, "00:00");
			view.setText(R.id.episode_end_time_textview, "00:00");
			
			((SeekBar) view.getView(R.id.episode_seekbar)).setProgress(0);
			((SeekBar) view.getView(R.id.episode_seekbar)).setSecondaryProgress(0);
			((SeekBar) view.getView(R.id.episode_seekbar)).setMax(0);
		}
		
	}
	
	private void startAnimation(ViewContainer viewContainer, int id) {
		
		viewContainer.setVisibility(id, View.VISIBLE);
		
		View bufferingView = viewContainer.getView(id);
		
		if (bufferingView != null) {
			
			// A spin already running is left alone, so repeated buffering broadcasts do not
			// restart it.
			if (bufferingView.getAnimation() == null) {
				
				ImageView imageView = (ImageView) bufferingView;
				// 150 on the 0 to 255 alpha scale.
				imageView.setAlpha(150);
				bufferingView.startAnimation(getAlphaRotation(2 * 1000));
			}
			
		}
	}
	
	private void stopAnimation(ViewContainer viewContainer, int id) {
		
		viewContainer.setVisibility(id, View.GONE);
		
		View bufferingView = viewContainer.getView(id);
		
		if (bufferingView != null) {
			
			if (bufferingView.getAnimation() != null)
				bufferingView.clearAnimation();
		}
	}
	
    /**
     * A rotation about the view's centre from 0 to 360 degrees taking duration ms, repeating until
     * cleared.
     */
    private Animation getAlphaRotation(int duration) { 
    	final float centerX = 0.5f; 
    	final float centerY = 0.5f;
    	float from = 0f;
    	float to = 360f;
        final RotateAnimation rotation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, centerX, Animation.RELATIVE_TO_SELF, centerY); 
        rotation.setDuration(duration);
        rotation.setRepeatCount(Animation.INFINITE); 
        return rotation; 
    }

    /**
     * Two 2 s fades chained by their end listeners, starting with the fade out, so the view pulses
     * until its animation is cleared.
     */
    private void setAnimationsForView(final View view) {
    	
        final Animation animationIn = new AlphaAnimation(0.0f, 1.0f);
        final Animation animationOut = new AlphaAnimation(1.0f, 0.0f);
        animationIn.setDuration(2000);
        animationOut.setDuration(2000);

        animationIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
	            view.startAnimation(animationOut);
			}
		});

        animationOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(animationIn);
            }
          });

        view.startAnimation(animationOut);
    }
    
    public void isReadyAsync(Runnable callback, Handler handler) {
    	audioServiceController.isReadyAsync(callback, handler);
    }
    
    /**
     * Each registered radio container gets one dialog, posted through its button frame view so it
     * is built on the UI thread with that view's context. The flag blocks new rounds until a
     * dialog is cancelled.
     */
    private void showErrorMessage(final String message) {
    	
    	synchronized (messageBoxLocker) {
			
    		if (!isMessageShowing) {
    			
    			isMessageShowing = true;
    		
				for (ViewContainer container : radioViewContainers.values()) {
				
					final View v = container.getView(R.id.player_button_frame_layout);
					
					if (v != null) {
					
						v.post(new Runnable() {
			
							@Override
							public void run() {
								
								AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
								
								builder.setMessage(message);
								builder.setCancelable(true);
								builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
								
									public void onClick(DialogInterface dialog, int id) {
										// The OK button cancels rather than dismisses, so the
										// cancel listener runs and clears isMessageShowing.
										dialog.cancel();
									}
								});
								
								builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
									
									@Override
									public void onCancel(DialogInterface dialog) {
										synchronized (messageBoxLocker) {
								    		isMessageShowing = false;
										}
									}
								});
								
								AlertDialog alert = builder.create();
								alert.setCanceledOnTouchOutside(true);
								alert.show();
							}
			
						});
					}
				}
    		}
		}
	}
    
	/**
	 * True from dispose until the next initialize.
	 */
	@Override
	public boolean isClosed() {
		return isClosed;
	}

	public AudioServiceController getController() {
		return audioServiceController;
	}
	
}
