/*
 * Handles native player events for the filter context 2, used for audio played as an ad before the
 * stream. It updates the radio UI and reports the end of the pre-roll to the shared
 * AudioServiceController. onStopNative acts only while the state controller reports pre-roll
 * processing, and every handler except buffering returns true.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.tunekast3.controllers.AudioServiceController;

public class MediaServiceAdBeforeStreamFilter extends MediaServiceFilter {
    public MediaServiceAdBeforeStreamFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public int getFilterContext() {
        return 2;
    }

    @Override
    public String getName() {
        return "AdBeforeStreamFilter";
    }

    @Override
    public boolean onBufferingNative() {

        if (audioServiceController.isPlayingNotRadio()) {
            audioServiceController.updateUi("com.mirabex.WLSSAMAudioUiController.BufferingRadio", null);
            return true;
        }

        return false;
    }

    @Override
    public boolean onStartNative() {
        // Clearing the interrupt flag at start means only a stop with context 2 during this ad
        // sets it again.
        audioServiceController.setStreamInterrupt(false);
        audioServiceController.log("Start native: ad before stream");
        audioServiceController.updateUi("com.mirabex.WLSSAMAudioUiController.PlayRadio", null);
        return true;
    }

    @Override
    public boolean onStopNative(int stopContext) {
        audioServiceController.log("Stop ad before stream");
        if (audioServiceController.getStateController().isProcessingPreRollAudio()) {
            // update date state
            audioServiceController.getStateController().setAudioAdPlayed(false);

            audioServiceController.log("Stopping Ad Audio....");
            // 2 - interrupt, 0 - user, 1 - end, 3 - error
            if (stopContext == 2) {
                audioServiceController.log("Ad Audio Stop by interupt");
                audioServiceController.setStreamInterrupt(true);

                audioServiceController.updateUi("com.mirabex.WLSSAMAudioUiController.PauseRadio", null);
                audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);

            } else if (stopContext == 0) {
                audioServiceController.log("Ad Audio Stop by user");
                audioServiceController.updateUi("com.mirabex.WLSSAMAudioUiController.PauseRadio", null);
                audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);

            } else if (stopContext == 1) {
                audioServiceController.log("Ad Audio Stop by end");
                audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, true);
            } else if (stopContext == 3) {
                audioServiceController.log("Ad Audio Stop by error");
                audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, true);
            } else {
                // Any other context is only logged, so the pre-roll is not reported finished here.
                audioServiceController.log("Stop preRoll, stop context - unknown");
            }

        } else {
            audioServiceController.log("Stop preRoll, beacuse finished or Not started");
        }
        return true;
    }

    @Override
    public boolean onPauseNative() {
        audioServiceController.log("Paused ad before strea - call finished");
        audioServiceController.updateUi("com.mirabex.WLSSAMAudioUiController.PauseRadio", null);
        // A pause is treated like a user stop: paused UI, then pre-roll finished with both flags
        // false.
        audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);

        return true;
    }

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: ad before stream - call next");
        // Resume does not continue the ad; it asks the controller to run the next play step.
        audioServiceController.runNextPlay();
        return true;
    }

}
