/*
 * Base for filters that route player events, in a "Clib" family and a "Native" family, to the
 * shared AudioServiceController. Every default handler returns false, so a subclass overrides only
 * the events it handles and returns true for those.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;

public abstract class MediaServiceFilter {
    /**
     * Set once by the constructor and used by subclasses for UI updates, logging and state.
     */
    protected AudioServiceController audioServiceController;

    /**
     * Subclasses return their own number here: 0 radio, 1 episode, 2 ad before stream, 4 breaking
     * news.
     */
    public abstract int getFilterContext();

    public abstract String getName();

    public MediaServiceFilter(AudioServiceController audioServiceController) {
        this.audioServiceController = audioServiceController;
    }

    public boolean onBufferingClib() {
        return false;
    }

    public boolean onStartClib() {
        return false;
    }

    public boolean onStopClib(int stopContext) {
        return false;
    }

    public boolean onBufferingNative() {
        return false;
    }

    public boolean onBufferingPercentNative(int percentage) {
        return false;
    }

    public boolean onStartNative() {
        return false;
    }

    public boolean onStopNative(int stopContext) {
        return false;
    }

    public boolean onPauseNative() {
        return false;
    }

    public boolean onResumeNative() {
        return false;
    }

}
