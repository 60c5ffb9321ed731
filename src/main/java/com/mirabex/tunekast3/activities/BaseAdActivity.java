/*
 * Abstract activity base that adds ad handling and analytics-session tracking to the activity
 * lifecycle. onResume registers an ad metadata receiver and starts a banner poll timer, and
 * onPause undoes both. Each metadata string goes into externalAdParameters, which the next banner
 * or image-interstitial request merges into its own parameters and then clears. Going to the
 * background records the time and schedules a ten-second stop-session timer. Returning cancels
 * that timer and, after a long enough absence with the player stopped, shows a resume splash and
 * requests a video interstitial. Subclasses supply the banner through getters that return null
 * here.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.mirabex.tunekast3.utils.InterstitialController;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.smartlog.SmartLog;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseAdActivity extends BaseActivity {
	/**
	 * Milliseconds the resume splash stays up before a prepared video ad may be shown; used by the
	 * delayed runnable in onGoForaground.
	 */
	public static final int START_VIDEO_AD_DELAY = 2000;

	public static final String SHARED_LAST_CALLED_INTERSTITIAL_TIMER_FLAG = "LAST_CALLED_INTERSTITIAL_TIMER_FLAG";
	public static final int SHOW_RESUME_SPLASH_TIME = 3000;
	/**
	 * 10 * 1000 = 10000 ms between going to the background and the check that may end the session.
	 */
	public static final long DELEAY_BEFORE_STOP_SESSION = 10 * 1000;

	/**
	 * Play states saved to preferences before a video ad pauses audio, so playback can be
	 * restarted when the ad closes; IS_STOPPED_PLAY means nothing is restarted.
	 */
	public static final int IS_RADIO_PLAY = 0;
	public static final int IS_EPISODE_PLAY = 1;
	public static final int IS_STOPPED_PLAY = 2;

	@Inject
	protected InterstitialController interstitialController;
	@Inject
	protected AudioUiController audioUiController;
	@Inject
	protected UiCalculations uiCalculations;
	@Inject
	private SmartLog sl;

	/**
	 * Makes startSession and stopSession idempotent, so the analytics calls fire once per
	 * transition.
	 */
	private boolean sessionActive = false;
	private Timer sessionTimer;
	/**
	 * These four flags coordinate the splash delay with the video request callback; every read and
	 * write happens under the activity's monitor.
	 */
	private boolean videoAdPrepared;
	private boolean videoAdPrepareResult;
	private boolean resumeSplashClosed;
	private boolean videoAdCalled;

	/**
	 * Filled by the metadata receiver and cleared by whichever request merges it next, so each
	 * value is sent with one request only.
	 */
	protected Map<String, Object> externalAdParameters = new HashMap<String, Object>();
	protected Timer adBannerTimer = null;

	@Override
	protected void onLoad() {
		stateController.load();

		interstitialController.getGoBackgroundTimeAndRemove();
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				startSession();
			}
		});
	}

	@Override
	protected void onRestore() {
		stateController.load();
	}

	@Override
	protected void onSave() {
		stateController.save();
	}

	@Override
	public void onGoBackground() {
		super.onGoBackground();
		// The time saved here is read back by onGoForaground to work out how long the app was
		// away.
		createStopSessionTimer();
		interstitialController.saveGoBackgroundTime();
	}

	protected InterstitialController.AdMetadataReceiver getAdMetadataReceiver() {
		return adMetadataReceiver;
	}

	protected InterstitialController.AdMetadataReceiver adMetadataReceiver = new InterstitialController.AdMetadataReceiver() {

		@Override
		public void onAdMetadata(String adString) {
			LogFactory.get().e(BaseAdActivity.class, getMyName() + ", AdSync: for metadata=" + adString);
			// The timer is stopped before the parameter is stored and started again after, because
			// the restarted timer fires at once with zero delay. The new "ak" value therefore goes
			// out in an immediate banner request, and polling restarts from that moment.
			stopAdBannerTimer();
			externalAdParameters.put("ak", adString);
			startAdBannerTimer();
		}
	};

	public void requestAdInterstitial() {
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				final AdInterstitialData interstitialData = interstitialController.loadAdInterstitialData();

				if (interstitialData != null) {
					LogFactory.get().i(BaseAdActivityGroup.class, "Request Image Interstitial at " + getMyName());
					// The interstitial's own parameters are loaded first, so on a key clash putAll
					// lets the external values win; clearing afterwards stops them from reaching a
					// later request.
					HashMap<String, Object> adParameters = interstitialData.mapParameters();
					adParameters.putAll(externalAdParameters);
					externalAdParameters.clear();

					// A successful load is displayed under the same "MainImage" key it was created
					// with; a failure is only logged.
					interstitialController.createInterstitial("MainImage", BaseAdActivity.this, adParameters,
							interstitialData.getPartnerId(), interstitialData.getSiteId(), new InterstitialController.OperationComplete() {

								@Override
								public void onComplete(boolean isComplete) {
									sl.i("isComplete = " + isComplete);
									if (isComplete) {
										LogFactory.get().i(InterstitialController.class, "Image Interstitial (MainImage)" + getMyName() + " getted, display");
										interstitialController.tryDisplayInterstitial("MainImage", BaseAdActivity.this);
									} else {
										LogFactory.get().i(InterstitialController.class, "Fail to get Image Interstitial (MainActivity) at " + getMyName());
									}
								}
							}, new Runnable() {

								@Override
								public void run() {
									LogFactory.get().i(InterstitialController.class, "Image Interstitial closed at " + getMyName());
								}
							});
				} else {
					LogFactory.get().i(InterstitialController.class, "Fail to get Image Interstitial (MainActivity) at " + getMyName() + ", Interstitial Data is null");
				}
			}
		});

	}

	protected void initializeAdBanner() {
		AdRequestProperties propBanner = getAdBannerProperties();
		if (propBanner == null || getAdBannerContainer() == null || getAdMarvelView() == null) {

			return;
		}

		// Without a positive width and height in the properties, the banner fills the width and
		// wraps its height.
		int resultAdWidth = ViewGroup.LayoutParams.FILL_PARENT;
		int resultAdHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
		if (propBanner.getWidth() > 0 && propBanner.getHeight() > 0) {
			// The height follows the ad's aspect ratio at full screen width. For example, a 320x50
			// ad gives a ratio of 0.15625, and on a 1080-pixel screen the height is 168.75,
			// truncated to 168.
			float adAspectRaito = (float) propBanner.getHeight() / propBanner.getWidth();
			resultAdWidth = uiCalculations.getScreenWidth();
			resultAdHeight = (int) (uiCalculations.getScreenWidth() * adAspectRaito);
		}

		// The container's existing layout params are edited in place, so the container must
		// already have them.
		ViewGroup.LayoutParams adMarvelLayout = getAdBannerContainer().getLayoutParams();
		adMarvelLayout.width = resultAdWidth;
		adMarvelLayout.height = resultAdHeight;
		getAdBannerContainer().setLayoutParams(adMarvelLayout);

		// Both callbacks route through runOnUiThread so the visibility change happens on the UI
		// thread, whichever thread the listener calls from.
		Runnable onReceiveAd = new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						getAdBannerContainer().setVisibility(View.VISIBLE);

					}
				});

			}
		};
		Runnable onFaledReceiveAd = new Runnable() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						getAdBannerContainer().setVisibility(View.GONE);
					}
				});

			}
		};

		getAdMarvelView().setListener(adMarvelFactory.createAdViewListener(onReceiveAd, onFaledReceiveAd, getClass().getSimpleName()));
		// The ad view fills the container, whose size was fixed above.
		getAdMarvelView().getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
		getAdMarvelView().getLayoutParams().height = ViewGroup.LayoutParams.FILL_PARENT;

	}

	/**
	 * With these defaults, initializeAdBanner, requestAdBanner and startAdBannerTimer all return
	 * without doing anything until a subclass overrides them.
	 */
	protected AdRequestProperties getAdBannerProperties() {
		return null;
	};

	protected ViewGroup getAdBannerContainer() {
		return null;
	};

	protected AdMarvelView getAdMarvelView() {
		return null;
	};

	protected void requestAdBanner() {
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				// The getters are read again on every poll rather than captured, so each request
				// uses the current view and properties.
				AdRequestProperties propBanner = getAdBannerProperties();
				AdMarvelView adMarvelView = getAdMarvelView();
				if (propBanner == null || adMarvelView == null) {
					return;
				}
				// The same merge-then-clear as for interstitials; the merged map also goes to the
				// factory as additional parameters.
				Map<String, Object> adParameters = propBanner.getParsedAdParameters();
				adParameters.putAll(externalAdParameters);
				externalAdParameters.clear();
				adMarvelFactory.setAdditionalParams(adParameters);
				adMarvelView.setEnableAutoScaling(true);
				adMarvelView.setEnableFitToScreenForTablets(true);

				adMarvelView.requestNewAd(adParameters, propBanner.getPartnerId(), propBanner.getSiteId(), BaseAdActivity.this);
			}
		});
	}

	protected void startAdBannerTimer() {
		// Any running timer is cancelled first, so at most one poll timer exists.
		stopAdBannerTimer();
		final AdRequestProperties adRequestProperties = getAdBannerProperties();
		// The poll time is in seconds. A value of 30 gives a request at once and then every 30000
		// ms, while zero or less disables polling. The timer thread only posts requestAdBanner,
		// which does its work through the handler.
		if (adRequestProperties != null && adRequestProperties.getPollTime() > 0) {
			adBannerTimer = new Timer(getClass().getSimpleName() + "_AdBannerTimer");
			adBannerTimer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					requestAdBanner();
				}
			}, 0, adRequestProperties.getPollTime() * 1000);
		}

	}

	protected void stopAdBannerTimer() {
		if (adBannerTimer != null) {
			adBannerTimer.cancel();
			adBannerTimer = null;
		}
	}

	/**
	 * Resets the coordination flags for a new resume cycle, under the same lock as every other
	 * access.
	 */
	private synchronized void clearAdAudioWasPlayed() {
		videoAdPrepared = false;
		videoAdPrepareResult = false;
		resumeSplashClosed = false;
		videoAdCalled = false;
	}

	@Override
	public void onGoForaground() {
		super.onGoForaground();

		cancelSessionTimer();
		final long now = Calendar.getInstance().getTimeInMillis();
		final long goBackgroundTime = interstitialController.getGoBackgroundTimeAndRemove();
		// For example, going to the background at 100000 ms and returning at 190000 ms gives 90
		// seconds.
		final long timeInBackground = (now - goBackgroundTime) / 1000; // time in seconds
		LogFactory.get().i(MainActivity.class, "resume after: " + timeInBackground + " seconds");

		// The decision waits until the audio controller reports ready, and the callback runs on
		// the wrapper's handler.
		audioUiController.isReadyAsync(new Runnable() {
			@Override
			public void run() {
				long restartVideoTimeout = interstitialController.adVideoRestartDelay().get();

				// Only a stopped player leads to a session restart and a possible video ad; while
				// audio plays, resuming does nothing more here.
				if (!isPlayerStopped()) {
				} else {
					startSession();
					stateController.clearOnResume();
					// The delay is compared in seconds, and zero or less disables the video. With
					// a delay of 300, a 90-second absence shows nothing, while a 400-second one
					// shows the splash.
					if (restartVideoTimeout > 0 && timeInBackground >= restartVideoTimeout) {
						interstitialController.adInterstitialOnceDisplayed().set(false);
						clearAdAudioWasPlayed();
						showResumeSplash();
						// Alarm starts and first starts still get the splash but no video request.
						if (!stateController.isStartedForAlarm() && !StationLoaderHelper.isFirstStart(BaseAdActivity.this)) {
							createAdVideoRequest();
							// Whichever of this runnable and adVideoRequestComplete runs second
							// makes the single onAdVideoComplete call. Here, the splash is marked
							// closed and the call is made only if the request already finished.
							handlerWrapper.postDelayed(new Runnable() {
								public void run() {
									boolean needCallVideo = false;
									boolean localvideoAdPrepareResult = false;
									// The decision and the saved result are captured under the
									// lock, but the call itself is made outside it.
									synchronized (BaseAdActivity.this) {
										resumeSplashClosed = true;
										if (!videoAdCalled && videoAdPrepared) {
											videoAdCalled = true;
											needCallVideo = true;
											localvideoAdPrepareResult = videoAdPrepareResult;
										}
									}
									if (needCallVideo) {
										onAdVideoComplete(localvideoAdPrepareResult);
									}
								}
							}, START_VIDEO_AD_DELAY);
						}
					}
				}

			}
		}, handlerWrapper.getHandler());

	}

	private void showResumeSplash() {
		Intent intent = new Intent();
		intent.setClass(this, ResumeSplashActivity.class);
		intent.setPackage(getPackageName());
		startActivityForResult(intent, 111);
	}

	protected String getMyName() {
		return this.getClass().getSimpleName();
	}

	protected boolean isPlayerStopped() {
		int state = audioUiController.getRawAudioServiceState();
		// Raw states 0 and 3 count as stopped, matching the first branch of onAdVideoComplete.
		return state == 0 || state == 3;
	}

	private void onAdVideoComplete(final boolean received) {
		final int playState;
		// The play state is captured before anything is paused. Radio is checked before episode,
		// so if both run, radio is recorded.
		if (audioUiController.getRawAudioServiceState() == 3 || audioUiController.getRawAudioServiceState() == 0) {
			playState = IS_STOPPED_PLAY;
		} else if (!audioUiController.isRadioStopped()) {
			playState = IS_RADIO_PLAY;
		} else if (!audioUiController.isEpisodeStoppedy()) {
			playState = IS_EPISODE_PLAY;
		} else {
			playState = IS_STOPPED_PLAY;
		}

		// On success the state is saved, audio is paused and the video shown. On failure the saved
		// state is removed, so the close handler restarts nothing.
		if (received) {
			handlerWrapper.post(new Runnable() {
				@Override
				public void run() {
					// The key is suffixed with the subclass name, so each activity keeps its own
					// saved state.
					preferences.edit().putInt("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName(), playState).commit();

					if (!audioUiController.isRadioStopped()) {
						audioUiController.onPauseRadio();
					}

					if (!audioUiController.isEpisodeStoppedy()) {
						audioUiController.onPauseEpisode();
					}

					LogFactory.get().i(InterstitialController.class, "Video Interstitial getted, display (" + getMyName() + ")");

					interstitialController.tryDisplayInterstitial("adVideo_" + getMyName(), BaseAdActivity.this);

				}
			});
		} else {
			preferences.edit().remove("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName()).commit();

			LogFactory.get().i(InterstitialController.class, "Fail to get Video Interstitial (" + getMyName() + ")");
		}
	}

	private InterstitialController.OperationComplete adVideoRequestComplete = new InterstitialController.OperationComplete() {

		@Override
		public void onComplete(boolean isComplete) {
			/*****************************************************************
			 * remember whether the ad was received
			 *****************************************************************/
			stateController.setAudioAdPlayed(isComplete);

			/*****************************************************************
			 * refresh pre roll audio state
			 *****************************************************************/
			stateController.setPreRollAudioState(0);
			stateController.setBreakingNewsState(0);
			boolean needCallVideo = false;
			/*****************************************************************
			 * if the resume splash is already closed, go directly to
			 * onAdVideoComplete
			 *****************************************************************/
			synchronized (BaseAdActivity.this) {
				// The result is recorded even when the splash is still open, so the delayed
				// runnable can pick it up later.
				videoAdPrepared = true;
				videoAdPrepareResult = isComplete;
				if (!videoAdCalled && resumeSplashClosed) {
					videoAdCalled = true;
					needCallVideo = true;
				}
			}
			if (needCallVideo) {
				// Posting keeps onAdVideoComplete on the handler, since createAdVideoRequest may
				// invoke this callback synchronously.
				final boolean finalisComplete = isComplete;
				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						onAdVideoComplete(finalisComplete);
					}
				});
			}
		}
	};

	private void createAdVideoRequest() {
		LogFactory.get().i(InterstitialController.class, "Request Video Interstitial (" + getMyName() + ")");
		// Video parameters come from a temp storage entry. Missing data is reported as a failed
		// completion, so the flags still settle and the splash-side runnable is not left waiting.
		AdInterstitialData adInterstitialData = (AdInterstitialData) storageDAO.restoreDataFromTemp(AdInterstitialData.class, "INTERSTITIAL_AD_VIDEO_PARAMETERS");
		if (adInterstitialData != null) {
			interstitialController.createInterstitial("adVideo_" + getMyName(), this,
					MirabexAppUtils.createMapFromAdParameters(adInterstitialData.getParameters()), adInterstitialData.getPartnerId(), adInterstitialData.getSiteId(),
					adVideoRequestComplete, adVideoOnClosed);
		} else {
			LogFactory.get().e(InterstitialController.class, "Fail to get ad video data for : " + getMyName());
			adVideoRequestComplete.onComplete(false);
		}

	}

	private Runnable adVideoOnClosed = new Runnable() {

		@Override
		public void run() {
			// Read before posting: resume() clears the key right after this callback runs.
			final int resumePlayState = preferences.getInt("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName(), IS_STOPPED_PLAY);
			// With no saved key, the default IS_STOPPED_PLAY means no playback is restarted.
			handlerWrapper.post(new Runnable() {
				@Override
				public void run() {
					interstitialController.showAdVideo().set();

					LogFactory.get().i(InterstitialController.class, "Video Interstitial closed (" + getMyName() + ")");

					// Playback is restored only when both radio and episode are stopped, so audio
					// the user started during the ad is not overridden.
					if (audioUiController != null && audioUiController.isRadioStopped() && audioUiController.isEpisodeStoppedy()) {
						preferences.edit().remove("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName()).commit();

						if (resumePlayState == IS_RADIO_PLAY) {
							audioUiController.onPlayRadio();

						} else if (resumePlayState == IS_EPISODE_PLAY) {
							audioUiController.onPlayEpisode();
						}
					}
				}
			});
		}
	};

	/**
	 * Resumes the interstitial controller without touching the saved play state; resumeSound
	 * separately discards that state.
	 */
	protected void resumeNotSound() {
		interstitialController.resume(this);
	}

	protected void resumeSound() {
		preferences.edit().remove("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName()).commit();
	}

	protected void resume() {
		resumeNotSound();
		resumeSound();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The controller learns the current activity before resume() and before the metadata
		// receiver starts.
		interstitialController.setCurrentActivity(this);

		resume();

		interstitialController.startMetadataReceiver(this, getAdMetadataReceiver());

		if (getAdMarvelView() != null) {
			getAdMarvelView().resume(this);
		}

		startAdBannerTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Mirrors onResume: the receiver and banner polling stop while the activity is paused.
		interstitialController.stopMetadataReceier(this, getAdMetadataReceiver());

		stopAdBannerTimer();

		if (getAdMarvelView() != null) {
			getAdMarvelView().pause(this);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Each lifecycle call is forwarded to the ad view only when a subclass provides one.
		if (getAdMarvelView() != null) {
			getAdMarvelView().start(this);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();

		if (getAdMarvelView() != null) {
			getAdMarvelView().stop(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (getAdMarvelView() != null) {
			getAdMarvelView().destroy();

		}
	}

	private void cancelSessionTimer() {
		if (sessionTimer != null) {
			sessionTimer.cancel();
			sessionTimer = null;
		}
	}

	/**
	 * Rescheduling cancels any earlier timer, so only the last background event counts; going to
	 * the foreground cancels it.
	 */
	private void createStopSessionTimer() {
		cancelSessionTimer();
		sessionTimer = new Timer("Stop session Timer");
		// When the delay expires, the check is posted to the handler, and the session ends only if
		// the player is stopped at that moment.
		sessionTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						if (!isPlayerStopped()) {
						} else {
							stopSession();
						}
					}
				});

			}
		}, DELEAY_BEFORE_STOP_SESSION);
	}

	private void startSession() {
		// The pending stop timer is cancelled even when the session is already active, so
		// returning quickly keeps the session running.
		cancelSessionTimer();
		if (sessionActive) {
			return;
		}
		sessionActive = true;
		// The analytics event and the active call fire only on the inactive-to-active transition.
		GoogleAnalytics.sendEvent(this, "appStartFg2");
		comScoreHelper.onUxActive();
	}

	private void stopSession() {
		// A second stop, or a stop without a start, does nothing.
		if (!sessionActive) {
			return;
		}
		sessionActive = false;
		comScoreHelper.onUxInactive();
	}
}
