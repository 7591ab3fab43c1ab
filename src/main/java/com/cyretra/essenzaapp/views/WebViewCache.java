package com.cyretra.essenzaapp.views;

import org.apache.cordova.CordovaWebViewImpl;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps loaded module webviews and each module's state in memory, keyed by partner client module id.
 */
public class WebViewCache {
    /**
     * Static, so entries outlive fragments and activities until remove is called.
     */
    private static final ConcurrentHashMap<Integer, CordovaWebViewImpl> webViews = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Integer, ModuleState> states = new ConcurrentHashMap<>();

    public static CordovaWebViewImpl get(int pcmid) {
        return webViews.get(pcmid);
    }

    public static void put(int pcmid, CordovaWebViewImpl webView) {
        webViews.put(pcmid, webView);
    }

    /**
     * Drops the webview and the module's state, so the module loads anew next time.
     */
    public static void remove(int pcmid) {
        // Both maps are cleared together, so a reloaded module never gets a stale state.
        webViews.remove(pcmid);
        states.remove(pcmid);
    }

    /**
     * Never returns null: an unknown id gets a new state, which is stored and returned again on
     * later calls.
     */
    public static ModuleState getState(int pcmid) {
        ModuleState state = states.get(pcmid);
        if (state == null) {
            state = new ModuleState();
            states.put(pcmid, state);
        }
        return state;
    }
}
