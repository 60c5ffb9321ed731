/*
 * Plays one YouTube video by id in the YouTube player view, optionally after a pre-roll
 * interstitial ad. onCreate reads the video id, developer key and ad flag, broadcasts a start
 * action, and then either starts playback directly or asks the injected InterstitialController to
 * build the ad. When an ad is requested, playback begins when loading fails or when the ad's close
 * runnable fires, and both paths post through HandlerWrapper onto the main looper. onPause tears
 * down the player and web view and broadcasts a stop action only when the activity is finishing,
 * and it sets the closed flag exposed through ClosableEntity.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.InterstitialController;
import com.axhive.logging.LogFactory;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.inject.Inject;

import java.util.HashMap;

import roboguice.RoboGuice;

public class YoutubeEpisodeActivity extends YouTubeBaseActivity implements ClosableEntity {

    private static final int RECOVERY_DIALOG_REQUEST = 1;
    /**
     * The same tag is passed to createInterstitial and tryDisplayInterstitial, so the two calls
     * refer to one ad entry.
     */
    public static final String YOUTUBE_PRE_ROLL_VIDEO_TAG = "YoutubePreRollVideo";

    /**
     * Boolean intent extra that defaults to false, so callers that omit it get the video with no
     * ad.
     */
    public static final String EXTRA_NEED_TO_SHOW_AD_VIDEO = "EXTRA_NEED_TO_SHOW_AD_VIDEO";

    private YouTubePlayerView playerView;
    private WebView webView;
    /**
     * Null until player initialization succeeds, and set back to null after release in onPause.
     */
    private YouTubePlayer youtubePlayer;
    private HandlerWrapper handlerWrapper;

    /**
     * Filled by RoboGuice.injectMembers in onCreate, so it is null before that call and must not
     * be used earlier.
     */
    @Inject
    private InterstitialController interstitialController;

    private String developerKey = null;
    private String videoId = null;
    private boolean showAdBeforeVideo = false;

    /**
     * False while the activity is live. It turns true in onPause once the activity is finishing,
     * and isClosed reports it.
     */
    private boolean isClosed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isClosed = false;

        // The handler is bound to the main looper, so the fallback and ad-close runnables below
        // run startYoutubeVideo on the UI thread whichever thread invokes the callbacks. The
        // activity is also handed over as the ClosableEntity.
        handlerWrapper = new HandlerWrapper(this, new Handler(Looper.getMainLooper()), this);

        // Must run before any use of interstitialController, both below and in onResume.
        RoboGuice.injectMembers(getApplicationContext(), this);
        
        setContentView(R.layout.youtube_episode_activity);

        videoId = getIntent().getStringExtra("EXTRA_VIDEO_ID");
        developerKey = YoutubeChannelActivity.loadYoutubeDeveloperKey(this);

        showAdBeforeVideo = getIntent().getBooleanExtra(EXTRA_NEED_TO_SHOW_AD_VIDEO, false);

        playerView = (YouTubePlayerView) findViewById(R.id.youtube_player);
        webView = (WebView) findViewById(R.id.youtube_web_view);
        
        sendBroadcast(new Intent("com.mirabex.WLSSAM.VideoActivity.StartAction"));
        
        // Playback needs both values. If either is null, the else branch shows a toast and
        // finishes the activity.
        if (videoId != null && developerKey != null) {

            if (showAdBeforeVideo) {

                LogFactory.get().i(YoutubeEpisodeActivity.class, "need to show ad video");
                // A null result means there are no ad properties, so the else branch warns and
                // plays the video directly.
                final AdInterstitialData data = interstitialController.loadPageMasterAdVideoData();
                if (data != null) {
                    final HashMap<String, Object> targeting = data.mapParameters();
                    String siteId = data.getSiteId();
                    String partnerId = data.getPartnerId();

                    // Three outcomes lead to the video. A failed load starts it at once. A
                    // successful load only displays the ad, and the video then waits for the close
                    // runnable passed last.
                    interstitialController.createInterstitial(YOUTUBE_PRE_ROLL_VIDEO_TAG,
                                                              this,
                                                              targeting,
                                                              partnerId,
                                                              siteId,
                                                              new InterstitialController.OperationComplete() {

                                                                  @Override
                                                                  public void onComplete(boolean isComplete) {
                                                                      // True means the ad is ready and is shown now, while
                                                                      // playback is deferred to the close runnable. False
                                                                      // means no ad, so playback is posted right away.
                                                                      if (isComplete) {

                                                                          LogFactory
                                                                                  .get()
                                                                                  .i(YoutubeEpisodeActivity.class,
                                                                                     "Received ad video - display.");
                                                                          interstitialController.tryDisplayInterstitial(
                                                                                  YOUTUBE_PRE_ROLL_VIDEO_TAG,
                                                                                  YoutubeEpisodeActivity.this);

                                                                      } else {

                                                                          handlerWrapper.post(new Runnable() {

                                                                              @Override
                                                                              public void run() {
                                                                                  LogFactory
                                                                                          .get()
                                                                                          .i(YoutubeEpisodeActivity.class,
                                                                                             "Fail to receive ad video - show youtube video.");
                                                                                  startYoutubeVideo();
                                                                              }
                                                                          });

                                                                      }
                                                                  }

                                                              }, new Runnable() {

                                                                  // Invoked by the controller when the ad is
                                                                  // dismissed. This is the only route to playback
                                                                  // after a successful ad load.
                                                                  @Override
                                                                  public void run() {
                                                                      handlerWrapper.post(new Runnable() {

                                                                          @Override
                                                                          public void run() {
                                                                              LogFactory
                                                                                      .get()
                                                                                      .i(YoutubeEpisodeActivity.class,
                                                                                         "Ad was closed - show youtube video.");
                                                                              startYoutubeVideo();
                                                                          }
                                                                      });
                                                                  }
                                                              });

                } else {
                    LogFactory.get().w(YoutubeEpisodeActivity.class, "There is no page master ad properties.");
                    startYoutubeVideo();
                }

            } else {

                LogFactory.get().i(YoutubeEpisodeActivity.class, "No need to show ad video - show youtube video.");
                startYoutubeVideo();

            }

        } else {
            // Reached when the intent lacked EXTRA_VIDEO_ID or the developer key could not be
            // loaded. No ad or player work is started.
            Toast.makeText(this, "Fail to get video id or developer key id", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    /**
     * Initialization reports back through the listener, so the video loads only after the success
     * callback and not when this method returns.
     */
    private void startYoutubeVideo() {
        LogFactory.get().i(YoutubeEpisodeActivity.class, "Show youtube video.");
        
        playerView.initialize(developerKey, new YouTubePlayer.OnInitializedListener() {

            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                // Stored even for a restored player, so onPause can release it in every successful
                // case.
                YoutubeEpisodeActivity.this.youtubePlayer = player;
                
                // A restored player resumes its previous state. Only a fresh initialization calls
                // loadVideo, which avoids restarting playback from the beginning.
                if (!wasRestored) {
                    YoutubeEpisodeActivity.this.youtubePlayer = player;
                    YoutubeEpisodeActivity.this.youtubePlayer.loadVideo(videoId);
                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
                // On failure a message box is shown, but the activity stays open and no retry is
                // made.
                DialogUtils.showMessageBox(YoutubeEpisodeActivity.this,
                                           getString(R.string.youtube_common_error_message));
            }
        });
    }

    /**
     * Alternative playback path: it hides the native player and loads the video id appended to a
     * YouTube URL inside the web view, with JavaScript and plugins enabled.
     */
    @SuppressWarnings("unused")
    private void playVideoInWebView(String videoId) {
        playerView.setVisibility(View.GONE);

        // 0 is the fully transparent ARGB color, so the layout behind the web view shows through.
        webView.setBackgroundColor(0);
        webView.setVisibility(View.VISIBLE);
        webView.setWebChromeClient(new WebChromeClient());

        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setPluginState(WebSettings.PluginState.ON);

        String baseUrl = "http://www.youtube.com/v/";
        String url = baseUrl + videoId;
        webView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The controller is resumed on every resume, including the first one right after onCreate.
        interstitialController.resume(getApplicationContext());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause caused by another activity or the screen turning off keeps the player. Teardown
        // happens only when the activity is actually going away.
        if (isFinishing()) {
            // Set before teardown so isClosed reports true from this point on.
            isClosed = true;
            if (youtubePlayer != null) {
                youtubePlayer.release();
                // Cleared after release so the stale player reference is not kept.
                youtubePlayer = null;
            }
            webView.stopLoading();
            webView.destroy();
            // Pairs with the start broadcast sent in onCreate, so listeners see the video session
            // end.
            sendBroadcast(new Intent("com.mirabex.WLSSAM.VideoActivity.StopAction"));
        }
    }
}
