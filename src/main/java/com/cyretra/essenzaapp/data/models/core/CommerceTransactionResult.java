package com.cyretra.essenzaapp.data.models.core;

import com.cyretra.essenzaapp.util.JsonSerializer;

/** The API's answer to a card payment; it is handed back to the module that asked for it. */
public class CommerceTransactionResult {

    private boolean success;
    private String message;
    private String transactionId;

    /** A failed result for errors that come with no answer of the API. */
    public static CommerceTransactionResult getGenericErrorResult() {
        CommerceTransactionResult result = new CommerceTransactionResult();
        result.message = "The transaction could not be completed. Please try again.";
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String toJsonString() {
        return JsonSerializer.toJson(this);
    }
}
