/*
 * Coordinates banner ads, image and video interstitials and an analytics session around the app
 * moving between background and foreground. Banner requests come from a timer that posts
 * requestAdBanner to the handler, and each request merges in the one-shot externalAdParameters
 * filled from ad metadata. When the app returns to the foreground after a long enough stay in the
 * background with the player stopped, a resume splash is shown and a video interstitial is
 * requested. Two asynchronous events then meet under the instance lock: the video-prepared
 * callback and the delayed splash-close runnable. Whichever arrives second calls
 * onAdVideoComplete, once per resume. The play state is saved in preferences before the video is
 * shown, so the close callback can restart radio or an episode.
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

/**
 * Subclasses that keep the three banner getters returning null get no banner: initializeAdBanner,
 * requestAdBanner and startAdBannerTimer each do nothing in that case.
 */
public abstract class BaseAdActivityGroup extends BaseExtendedActivity {

    @Inject
    protected AudioUiController audioUiController;

    @Inject
    protected InterstitialController interstitialController;

    @Inject
    private SmartLog sl;

    @Inject
    protected UiCalculations uiCalculations;

    /**
     * The four flags below form the handshake between splash close and video preparation. They are
     * read and written only while holding the lock on this instance, and clearAdAudioWasPlayed
     * resets them before each new attempt.
     */
    private boolean videoAdCalled;

    private boolean videoAdPrepared;

    private boolean videoAdPrepareResult;

    private boolean resumeSplashClosed;

    private Timer sessionTimer;

    /**
     * Guards startSession and stopSession, so the start event and the comScore active/inactive
     * calls fire once per session rather than once per call.
     */
    private boolean sessionActive = false;

    @Override
    protected void onLoad() {

        stateController.load();

        // The returned time is discarded; the call is made only for its side effect on the stored
        // background time.
        interstitialController.getGoBackgroundTimeAndRemove();

        // Posted so the session starts on the handler's thread after onLoad returns.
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

    /**
     * One-shot extras that are merged into the next banner or image interstitial request and then
     * cleared. The only key written in this class is "ak", from ad metadata.
     */
    protected Map<String, Object> externalAdParameters = new HashMap<>();

    protected InterstitialController.AdMetadataReceiver getAdMetadataReceiver() {

        return adMetadataReceiver;
    }

    protected Timer adBannerTimer = null;

    protected InterstitialController.AdMetadataReceiver adMetadataReceiver = new InterstitialController.AdMetadataReceiver() {
        @Override
        public void onAdMetadata (String adString) {

            LogFactory.get().e(BaseAdActivity.class, getMyName() + ", AdSync: for metadata = " + adString);
            // Restarting the timer triggers a banner request at once, because startAdBannerTimer
            // schedules with zero delay, so the new "ak" value is used straight away instead of at
            // the next poll.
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
                if(interstitialData != null) {
                    LogFactory.get().i(BaseAdActivityGroup.class, "Request Image Interstitial at " + getMyName());
                    HashMap<String, Object> adParameters = interstitialData.mapParameters();
                    // Merged after mapParameters, so external values override interstitial
                    // parameters that have the same key.
                    adParameters.putAll(externalAdParameters);
                    externalAdParameters.clear();
                    interstitialController.createInterstitial("MainImage", BaseAdActivityGroup.this, adParameters, interstitialData.getPartnerId(), interstitialData.getSiteId(),
                            new InterstitialController.OperationComplete() {
                                @Override
                                public void onComplete(boolean isComplete) {
                                    sl.i("isComlete = " + isComplete);
                                    if (isComplete) {
                                        LogFactory.get().i(InterstitialController.class, "Image Interstitial (" + "MainImage" + ")" + getMyName() + " getted, display");
                                        // Displays by the same "MainImage" tag passed to
                                        // createInterstitial, which is what links the loaded ad to
                                        // this display call.
                                        interstitialController.tryDisplayInterstitial("MainImage", BaseAdActivityGroup.this);
                                    } else {
                                        LogFactory.get().i(InterstitialController.class, "Fail to get Image Interstitial (MainActivity) at " + getMyName());
                                    }
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    LogFactory.get().i(InterstitialController.class, "Image Interstitial closed at " + getMyName());
                                }
                            });
                }else {
                    LogFactory.get().i(InterstitialController.class, "Fail to get Image Interstitial (MainActivity) at " + getMyName() + ", interstitial data is null");
                }
            }
        });
    }

    protected void initializeAdBanner() {

        final AdRequestProperties requestProperties = getAdBannerProperties();
        if(requestProperties != null && getAdBannerContainer() != null && getAdMarvelView() != null) {
            // Both are kept when the properties give no usable size.
            int resultAdWidth = ViewGroup.LayoutParams.FILL_PARENT, resultAdHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
            if(requestProperties.getWidth() > 0 && requestProperties.getHeight() > 0) {
                // Height over width, applied to the full screen width. Example: properties 320x50
                // give a ratio of 0.15625, and a 1080-pixel screen then gets a height of
                // (int)(1080*0.15625) = 168.
                final float adAspectRaito = (float)requestProperties.getHeight() / (float)requestProperties.getWidth();
                resultAdWidth = uiCalculations.getScreenWidth();
                resultAdHeight = (int)(uiCalculations.getScreenWidth() * adAspectRaito);
            }
            final ViewGroup.LayoutParams params = getAdBannerContainer().getLayoutParams();
            params.width = resultAdWidth;
            params.height = resultAdHeight;
            getAdBannerContainer().setLayoutParams(params);
            // The ad listener may call back from any thread, so the visibility changes are pushed
            // onto the UI thread.
            final Runnable onReceiveAd = new Runnable() {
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
            final Runnable onFaledReceiveAd = new Runnable() {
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
            // The container is shown only after an ad arrives and hidden on failure. The view then
            // fills the container sized above.
            getAdMarvelView().setListener(adMarvelFactory.createAdViewListener(onReceiveAd, onFaledReceiveAd, getClass().getSimpleName()));
            getAdMarvelView().getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
            getAdMarvelView().getLayoutParams().height = ViewGroup.LayoutParams.FILL_PARENT;
        }
    }

    /**
     * Default of null disables every banner path. Subclasses that want a banner override this
     * getter together with the two below.
     */
    protected AdRequestProperties getAdBannerProperties() {

        return null;
    }

    protected ViewGroup getAdBannerContainer() {

        return null;
    }

    protected AdMarvelView getAdMarvelView() {

        return null;
    }

    protected void requestAdBanner() {

        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                final AdRequestProperties requestProperties = getAdBannerProperties();
                final AdMarvelView adMarvelView = getAdMarvelView();
                if(requestProperties != null && adMarvelView != null) {
                    // The same merged map goes to both the factory and requestNewAd. The external
                    // extras are cleared here, so each metadata value travels with a single
                    // request.
                    Map<String, Object> adParameters = requestProperties.getParsedAdParameters();
                    adParameters.putAll(externalAdParameters);
                    externalAdParameters.clear();
                    adMarvelFactory.setAdditionalParams(adParameters);
                    adMarvelView.setEnableAutoScaling(true);
                    adMarvelView.setEnableFitToScreenForTablets(true);
                    adMarvelView.requestNewAd(adParameters, requestProperties.getPartnerId(), requestProperties.getSiteId(), BaseAdActivityGroup.this);
                }
            }
        });
    }

    protected void startAdBannerTimer() {

        // Cancelling first keeps at most one banner timer alive when start is called repeatedly,
        // for example from onResume and from the metadata receiver.
        stopAdBannerTimer();
        final AdRequestProperties adRequestProperties = getAdBannerProperties();
        if(adRequestProperties != null && adRequestProperties.getPollTime() > 0) {
            // Poll time is in seconds. Example: 30 gives a first request at once and then one
            // every 30000 ms. Each tick only posts requestAdBanner, so the ad work runs on the
            // handler's thread, not the timer thread.
            adBannerTimer = new Timer(getClass().getSimpleName() + "_AdBannerTimer");
            adBannerTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    requestAdBanner();
                }
            }, 0, adRequestProperties.getPollTime() * 1000L);
        }
    }

    protected void stopAdBannerTimer() {

        if(adBannerTimer != null) {
            // A cancelled java.util.Timer cannot schedule again, so the field is nulled and the
            // next start creates a new one.
            adBannerTimer.cancel();
            adBannerTimer = null;
        }
    }

    @Override
    public void onGoBackground() {

        // Schedules a delayed session stop and records when the app left the foreground, for the
        // elapsed-time check in onGoForaground.
        super.onGoBackground();
        createStopSessionTimer();
        interstitialController.saveGoBackgroundTime();
    }

    /**
     * Synchronized because the splash-close runnable and adVideoRequestComplete read these flags
     * under the same lock.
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
        // Cancelled so a pending stop cannot end the session that is being resumed.
        cancelSessionTimer();

        final long now = Calendar.getInstance().getTimeInMillis();
        final long goBackgroundTime = interstitialController.getGoBackgroundTimeAndRemove();
        // Whole seconds, truncated. Example: background at 1,000,000 ms and now at 1,125,500 ms
        // gives 125 seconds.
        final long timeInBackground = (now - goBackgroundTime) / 1000;
        LogFactory.get().i(MainActivity.class, "resume after: " + timeInBackground + " seconds");

        audioUiController.isReadyAsync(new Runnable() {
            @Override
            public void run() {

                // Threshold in seconds, compared with timeInBackground. A value of zero or less
                // turns off the splash and video on resume.
                long restartVideoTimeout = interstitialController.adVideoRestartDelay().get();

                if(isPlayerStopped()) {
                    startSession();

                    stateController.clearOnResume();

                    // Example: with a threshold of 120, a 125-second absence shows the splash and
                    // requests a video; a 119-second absence does neither.
                    if(restartVideoTimeout > 0 && timeInBackground >= restartVideoTimeout) {
                        //clear once flag
                        interstitialController.adInterstitialOnceDisplayed().set(false);

                        // Resets the handshake, so flags left from an earlier resume cannot
                        // trigger or block this attempt.
                        clearAdAudioWasPlayed();
                        showResumeSplash();

                        // The splash is still shown, but no video is requested when the activity
                        // was started for an alarm or on first start.
                        if(!stateController.isStartedForAlarm() && !StationLoaderHelper.isFirstStart(BaseAdActivityGroup.this)) {
                            createAdVideoRequest();

                            // Marks the splash as closed after the delay. If the video is already
                            // prepared, this side makes the call; if not, adVideoRequestComplete
                            // makes it when preparation finishes.
                            handlerWrapper.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    boolean needCallVideo = false;
                                    boolean localvideoAdPrepareResult = false;
                                    synchronized (BaseAdActivityGroup.this) {
                                        resumeSplashClosed = true;
                                        if(!videoAdCalled && videoAdPrepared) {
                                            videoAdCalled = true;
                                            localvideoAdPrepareResult = videoAdPrepareResult;
                                            needCallVideo = true;
                                        }
                                    }
                                    if(needCallVideo) {
                                        // Called outside the lock, with the result copied while
                                        // the lock was held.
                                        onAdVideoComplete(localvideoAdPrepareResult);
                                    }
                                }
                            }, BaseAdActivity.START_VIDEO_AD_DELAY);
                        }
                    }
                }
            }
        }, handlerWrapper.getHandler());
    }

    private void showResumeSplash() {

        final Intent intent = new Intent();
        intent.setClass(this, ResumeSplashActivity.class);
        intent.setPackage(getPackageName());
        startActivityForResult(intent, 111);
    }

    /**
     * Callback for video preparation. It records the ad result in stateController and resets the
     * pre-roll and breaking-news states to 0 before joining the handshake.
     */
    private InterstitialController.OperationComplete adVideoRequestComplete = new InterstitialController.OperationComplete() {
        @Override
        public void onComplete(boolean isComplete) {
            boolean needCallVideo = false;
            stateController.setAudioAdPlayed(isComplete);
            stateController.setPreRollAudioState(0);
            stateController.setBreakingNewsState(0);
            synchronized (BaseAdActivityGroup.this) {
                videoAdPrepared = true;
                videoAdPrepareResult = isComplete;
                if(!videoAdCalled && resumeSplashClosed) {
                    videoAdCalled = true;
                    //call video only after splash is closed
                    needCallVideo = true;
                }
            }
            // Only the side that arrives second reaches here, and videoAdCalled keeps it to one
            // call per attempt.
            if(needCallVideo) {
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

    protected String getMyName() {

        return getClass().getSimpleName();
    }

    /**
     * Returns true when the audio service is stopped or has completed playback.
     */
    protected boolean isPlayerStopped() {

        final int state = audioUiController.getRawAudioServiceState();
        return state == 0 || state == 3;
    }

    /**
     * Works out which playback to restore after the video. A stopped service state comes first,
     * then running radio, then a running episode; anything else counts as stopped.
     */
    private void onAdVideoComplete(boolean received) {

        // Play state saved for adVideoOnClosed; IS_STOPPED_PLAY means nothing should resume.
        int playState = BaseAdActivity.IS_RADIO_PLAY;
        if(audioUiController.getRawAudioServiceState() == 3 || audioUiController.getRawAudioServiceState() == 0) {
            playState = BaseAdActivity.IS_STOPPED_PLAY;
        }
        else if(!audioUiController.isRadioStopped()) {
            playState = BaseAdActivity.IS_RADIO_PLAY;
        }
        else if(!audioUiController.isEpisodeStoppedy()) {
            playState = BaseAdActivity.IS_EPISODE_PLAY;
        }
        else {
            playState = BaseAdActivity.IS_STOPPED_PLAY;
        }

        if(received) {
            final int finalPlayState = playState;
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    // The key is suffixed with getMyName, so each subclass keeps its own saved
                    // state. It is committed before playback is paused, so the close callback can
                    // read it.
                    preferences.edit().putInt("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName(), finalPlayState).commit();
                    if(!audioUiController.isRadioStopped()) {
                        audioUiController.onPauseRadio();
                    }
                    if(!audioUiController.isEpisodeStoppedy()) {
                        audioUiController.onPauseEpisode();
                    }

                    LogFactory.get().i(InterstitialController.class, "Video Interstitial getted, display (" + getMyName() + ")");
                    // Uses the same "adVideo_" plus class name tag that createAdVideoRequest
                    // passes to createInterstitial.
                    interstitialController.tryDisplayInterstitial("adVideo_" + getMyName(), BaseAdActivityGroup.this);
                }
            });
        }else {

            // On failure the saved state is removed, so a later close callback cannot restart
            // playback from an old value.
            preferences.edit().remove("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName()).commit();

            LogFactory.get().i(InterstitialController.class, "Fail to get Video Interstitial (" + getMyName() + ")");
        }
    }

    private void createAdVideoRequest() {

        final AdInterstitialData videoInterstitial = interstitialController.loadAdVideoData();
        LogFactory.get().i(InterstitialController.class, "Request Video Interstitial (" + getMyName() + ")");
        if(videoInterstitial != null) {
            interstitialController.createInterstitial("adVideo_" + getMyName(), this,
                    MirabexAppUtils.createMapFromAdParameters(videoInterstitial.getParameters()), videoInterstitial.getPartnerId(), videoInterstitial.getSiteId(), adVideoRequestComplete, adVideoOnClosed);
        }else {

            LogFactory.get().e(InterstitialController.class, "fail to get ad video data for :" + getMyName());
            // Reports failure through the same callback, so the handshake still finishes. If the
            // splash has already closed, onAdVideoComplete(false) runs and clears the saved state.
            adVideoRequestComplete.onComplete(false);
        }
    }

    private Runnable adVideoOnClosed = new Runnable() {
        @Override
        public void run() {
            // Read before posting: resume() clears the key right after this callback runs. A
            // missing key defaults to IS_STOPPED_PLAY, so nothing is resumed.
            final int resumePlayState = preferences.getInt("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName(), BaseAdActivity.IS_STOPPED_PLAY);
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    interstitialController.showAdVideo().set();
                    LogFactory.get().i(InterstitialController.class, "Video Interstitial closed (" + getMyName() + ")");
                    if(audioUiController != null) {
                        // Playback is restarted only if both players are still stopped, so audio
                        // the user started while the video ran is left alone. The key is removed
                        // so the restore happens once.
                        if(audioUiController.isRadioStopped() && audioUiController.isEpisodeStoppedy()) {
                            preferences.edit().remove("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName()).commit();
                            if(resumePlayState == BaseAdActivity.IS_RADIO_PLAY) {
                                audioUiController.onPlayRadio();
                            }else if (resumePlayState == BaseAdActivity.IS_EPISODE_PLAY) {
                                audioUiController.onPlayEpisode();
                            }
                        }
                    }
                }
            });
        }
    };

    protected void resumeNotSound() {

        // Only hands this activity to the interstitial controller; resumeSound handles the saved
        // play state.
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

        // The controller gets the current activity before resume and the metadata receiver start
        // use it.
        interstitialController.setCurrentActivity(this);

        resume();

        // Paired with stopMetadataReceier in onPause. Together with the banner timer, this means
        // no metadata updates or banner polling happen while the activity is paused.
        interstitialController.startMetadataReceiver(this, getAdMetadataReceiver());

        if(getAdMarvelView() != null) {
            // Each lifecycle override forwards to the ad view when a subclass supplies one.
            getAdMarvelView().resume(this);
        }

        startAdBannerTimer();
    }

    @Override
    protected void onPause() {

        super.onPause();

        interstitialController.stopMetadataReceier(this, getAdMetadataReceiver());

        stopAdBannerTimer();

        if(getAdMarvelView() != null) {
            getAdMarvelView().pause(this);
        }
    }

    @Override
    protected void onStart() {

        super.onStart();

        if(getAdMarvelView() != null) {
            getAdMarvelView().start(this);
        }
    }

    @Override
    protected void onStop() {

        super.onStop();

        if(getAdMarvelView() != null) {
            getAdMarvelView().stop(this);
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        if(getAdMarvelView() != null) {
            getAdMarvelView().destroy();
        }
    }

    private void cancelSessionTimer() {

        if(sessionTimer != null) {
            sessionTimer.cancel();
            sessionTimer = null;
        }
    }

    private void createStopSessionTimer() {

        cancelSessionTimer();
        // A new named timer for each trip to the background; any previous one was cancelled just
        // above.
        sessionTimer = new Timer("Stop session Timer");
        // Ten seconds after going to the background, the session is stopped if no audio is
        // playing. Going to the foreground and startSession cancel this timer.
        sessionTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                // The timer thread only posts, so the player check and stopSession run on the
                // handler's thread.
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {

                        // The session stays active in the background while audio is playing.
                        if(isPlayerStopped()) {

                            stopSession();
                        }
                    }
                });
            }
        }, BaseAdActivity.DELEAY_BEFORE_STOP_SESSION);
    }

    private void startSession() {

        // Cancels any pending background stop, so a session started here is not ended by an older
        // timer.
        cancelSessionTimer();
        if(!sessionActive) {
            sessionActive = true;
            GoogleAnalytics.sendEvent(BaseAdActivityGroup.this, "appStartFg2");
            comScoreHelper.onUxActive();
        }
    }

    private void stopSession() {

        if(sessionActive) {
            sessionActive = false;
            // Only sends onUxInactive after a matching onUxActive, because of the sessionActive
            // guard.
            comScoreHelper.onUxInactive();
        }
    }
}
