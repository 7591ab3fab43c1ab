/*
 * Callback with a single argument-free method, called when a walkthrough dialog exits.
 */
package com.cyretra.essenzaapp.data.models.viewmodels;

public interface IWalkthroughDialogExitListener {
    void onExit();
}
