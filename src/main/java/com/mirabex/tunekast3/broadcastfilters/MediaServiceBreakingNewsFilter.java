/*
 * Handles native player events for the filter context 4, used for breaking-news audio. It keeps
 * the radio UI and the controller's breaking-news state in step. On stop, which runs only while
 * the state controller reports breaking news in progress, it first halts the periodic UI-update
 * timer. It then either finishes the news (interrupt or user) or calls playBreakingNews again (end
 * or error). Buffering is handled only while non-radio audio plays, and every other handler
 * returns true.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.tunekast3.controllers.AudioServiceController;

public class MediaServiceBreakingNewsFilter extends MediaServiceFilter {
    public MediaServiceBreakingNewsFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public int getFilterContext() {
        return 4;
    }

    @Override
    public String getName() {
        return "BreakingNewsFilter";
    }

    @Override
    public boolean onBufferingNative() {

        boolean result = false;
        // Same rule as the ad filter: handled only while non-radio audio is playing, otherwise
        // false is returned.
        if (audioServiceController.isPlayingNotRadio()) {
            audioServiceController.updateUi("com.mirabex.WLSSAMAudioUiController.BufferingRadio", null);
            result = true;
        }
        return result;
    }

    @Override
    public boolean onStartNative() {
        // Start clears the interrupt flag so that only a later context-2 stop marks the stream as
        // interrupted.
        audioServiceController.setStreamInterrupt(false);
        audioServiceController.log("Start native: breaking news");

        audioServiceController.updateUi("com.mirabex.WLSSAMAudioUiController.PlayRadio", null);
        // Update state - play Breaking News
        audioServiceController.setBreakingNewsPlaying(true);
        return true;
    }

    @Override
    public boolean onStopNative(int stopContext) {
        audioServiceController.log("Stop breaking news");
        // When no breaking news is being processed, the stop is only logged, and the timer and UI
        // are left alone.
        if (audioServiceController.getStateController().isProcessingBreakingNews()) {
            audioServiceController.log("Stopping news....");
            // 2 - interrupt, 0 - user, 1 - end, 3 - error
            if (stopContext == 2) {
                // Interrupt and user stops both stop the timer, show the paused UI and report the
                // news finished with both flags false. Only the interrupt path also sets the
                // stream-interrupt flag.
                audioServiceController.log("Stop news by interupt");
                audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();

                audioServiceController.setStreamInterrupt(true);
                audioServiceController.updateUi("com.mirabex.WLSSAMAudioUiController.PauseRadio", null);

                audioServiceController.setBreakingNewsPlaying(true);
                audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);

            } else if (stopContext == 0) {
                audioServiceController.log("Stop news by User");

                audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
                audioServiceController.updateUi("com.mirabex.WLSSAMAudioUiController.PauseRadio", null);

                audioServiceController.setBreakingNewsPlaying(true);
                audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);

            } else if (stopContext == 1) {
                // On end (1) and error (3) the timer is stopped and playBreakingNews is called
                // again instead of reporting the news finished. Only the end path sets the playing
                // flag first.
                audioServiceController.log("Stop news by end");
                audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
                audioServiceController.setBreakingNewsPlaying(true);
                audioServiceController.playBreakingNews();
            } else if (stopContext == 3) {
                audioServiceController.log("Stop news by error - play");
                audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
                audioServiceController.playBreakingNews();
            } else {
                // Unknown contexts are only logged, so the periodic UI timer keeps running.
                audioServiceController.log("Stop news, stop context - unknown");
            }
        } else {
            audioServiceController.log("Stop breaking news, beacuse finished");
        }
        return true;
    }

    @Override
    public boolean onPauseNative() {
        audioServiceController.log("Paused breaking news - call finished");
        audioServiceController.updateUi("com.mirabex.WLSSAMAudioUiController.PauseRadio", null);
        // A pause is handled like a user stop: paused UI, then the news is reported finished with
        // both flags false.
        audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
        return true;
    }

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: breaking news - call next");
        // Resume does not restart the news; it defers to the controller's next play step.
        audioServiceController.runNextPlay();
        return true;
    }

}
