package com.cyretra.essenzaapp.callbacks;

import com.cyretra.essenzaapp.data.models.core.CommerceTransactionResult;

/**
 * Reports the steps of a card payment started by CommerceTransactionFragment.
 */
public interface CommerceCallback {
    void onTransactionStarted();

    void onTransactionCancelled();

    void onTransactionFailed(CommerceTransactionResult result);

    void onTransactionSuccess(CommerceTransactionResult result);
}
