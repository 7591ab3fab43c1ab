/*
 * Callback pair: onReady on success, or onError with a message and its cause.
 */
package com.cyretra.essenzaapp.listeners;

public interface ReadyListener {

    void onReady();

    void onError(String message, Throwable throwable);
}
