package com.cyretra.essenzaapp.views;

/**
 * Loading state of one module's webview, kept across fragment instances by WebViewCache.
 */
public class ModuleState {
    /**
     * Both flags start false, so a new state means the module has not loaded.
     */
    private boolean ready;
    private boolean hideSpinnerDelayed;

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isHideSpinnerDelayed() {
        return hideSpinnerDelayed;
    }

    public void setHideSpinnerDelayed(boolean hideSpinnerDelayed) {
        this.hideSpinnerDelayed = hideSpinnerDelayed;
    }
}
