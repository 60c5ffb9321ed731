/*
 * Handles native player events for the filter context 1, used for episode files. It maps each
 * event to an episode UI update. On stop it uses the episode info's preroll request value to
 * decide whether to start the episode itself or to hand over to the next play step. Buffering is
 * claimed only when the controller is not playing non-radio audio, the opposite test to the ad and
 * breaking-news filters.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;

public class MediaServiceEpisodeFilter extends MediaServiceFilter {
    public MediaServiceEpisodeFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public int getFilterContext() {
        return 1;
    }

    @Override
    public String getName() {
        return "EpisodeFilter";
    }

    @Override
    public boolean onBufferingNative() {
        boolean result = false;
        if (!audioServiceController.isPlayingNotRadio()) {
            audioServiceController.updateUi("com.mirabex.WLSSAMAudioUiController.BufferingEpisode", null);
            result = true;
        }
        return result;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.log("Start native: play file");
        audioServiceController.updateUi("com.mirabex.WLSSAMAudioUiController.PlayEpisode", null);
        return true;
    }

    @Override
    public boolean onStopNative(int stopContext) {
        // StoppedEpisode is posted with no data on every stop, before the context is checked.
        audioServiceController.updateUi("com.mirabex.WLSSAMAudioUiController.StoppedEpisode", null);
        audioServiceController.log("Stop episode");
        // Only user (0), end (1) and error (3) stops go on. Interrupt (2) and any other value are
        // just logged.
        if (stopContext == 1 || stopContext == 0 || stopContext == 3) {
            audioServiceController.log("Stop episode: no interupt, mabe preroll finished?");
            // When the preroll request is 4, it is set to 5 before playEpisode is called. A later
            // stop then sees 5 and does not start the episode a second time.
            if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 4) {
                audioServiceController.getEpisodeInfo().setPrerollRequest(5);
                audioServiceController.log("Stop episode: yes, preroll stopped - call playEpisode");
                // Make UI to show track info
                Bundle data = new Bundle();
                data.putBoolean("EPISODE_HIDE_TRACK", false);
                // A second StoppedEpisode is sent, this time with EPISODE_HIDE_TRACK false, before
                // the episode starts.
                audioServiceController.updateUi("com.mirabex.WLSSAMAudioUiController.StoppedEpisode", data);
                // Play episode
                audioServiceController.playEpisode();
            } else {
                if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5) {
                    // With the value 5, the next play runs only if the stream was marked
                    // interrupted; otherwise only a log line is written. Any other value falls
                    // through to the final log.
                    if (audioServiceController.isStreamInterrupt()) {
                        audioServiceController.log("Stop episode: and call next play");
                        audioServiceController.runNextPlay();
                    } else {
                        audioServiceController.log("Stop episode: and call next play");
                    }
                }
                audioServiceController.log("Stop episode: no, wait user action.");
            }
        } else {
            audioServiceController.log("Stop episode: unknown stop context = " + stopContext);
        }
        return true;
    }

    @Override
    public boolean onPauseNative() {
        audioServiceController.log("Paused episode");
        audioServiceController.updateUi("com.mirabex.WLSSAMAudioUiController.PauseEpisode", null);
        return true;
    }

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: episode");
        audioServiceController.updateUi("com.mirabex.WLSSAMAudioUiController.ResumeEpisode", null);
        return true;
    }

    @Override
    public boolean onBufferingPercentNative(int percentage) {
        boolean result = false;
        // The percentage goes to the UI under MediaPlayerService.BUFFER_PERCENT only while an
        // episode is playing. Otherwise false is returned.
        if (audioServiceController.isEpisodePlaying()) {
            Bundle data = new Bundle();
            data.putInt(MediaPlayerService.BUFFER_PERCENT, percentage);
            audioServiceController.updateUi("com.mirabex.WLSSAMAudioUiController.BufferingEpisodePercent", data);
            result = true;
        }
        return result;
    }

}
