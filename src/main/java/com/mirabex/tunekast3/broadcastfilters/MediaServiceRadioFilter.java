/*
 * Handles the "Clib" events for radio streaming, filter context 0, and leaves every native event
 * to the base defaults. Start and stop each send an analytics event, update the radio UI and start
 * or stop Nielsen tracking.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.axhive.logging.LogFactory;

public class MediaServiceRadioFilter extends MediaServiceFilter {


    /**
     * Not set by the constructor, so setNielsenHelper must be called before any Clib start or stop
     * event, because both handlers call it directly.
     */
    private NielsenHelper nielsenHelper;

    public MediaServiceRadioFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    public void setNielsenHelper(NielsenHelper nielsenHelper) {
        this.nielsenHelper = nielsenHelper;
    }

    @Override
    public int getFilterContext() {
        return 0;
    }

    @Override
    public String getName() {
        return "RadioFilter";
    }



    @Override
    public boolean onBufferingClib() {
        audioServiceController.updateUi("com.mirabex.WLSSAMAudioUiController.BufferingRadio", null);
        return true;
    }


    @Override
    public boolean onStartClib() {

        // Clearing the flag here means only a later context-2 stop marks the stream as
        // interrupted.
        audioServiceController.setStreamInterrupt(false);
        GoogleAnalytics.sendEvent(audioServiceController.getAppContext(), "radioOn_android");
        audioServiceController.updateUi("com.mirabex.WLSSAMAudioUiController.PlayRadio", null);
        // track stream playing
        nielsenHelper.play();
        return true;
    }


    @Override
    public boolean onStopClib(int stopContext) {

        LogFactory.get().i(AudioServiceController.class, "Stop c_lib");

        // 2 - stopped by interrupt
        if (stopContext == 2) {
            audioServiceController.log("stop c_lib, by interupt.");
            audioServiceController.setStreamInterrupt(true);
        }

        audioServiceController.resetStartSequence();
        GoogleAnalytics.sendEvent(audioServiceController.getAppContext(), "radioOff_android");
        audioServiceController.updateUi("com.mirabex.WLSSAMAudioUiController.PauseRadio", null);

        nielsenHelper.stop();
        return true;
    }

}
