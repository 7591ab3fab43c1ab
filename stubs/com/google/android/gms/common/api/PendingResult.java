package com.google.android.gms.common.api;

/** Stand-in for Google Play services' PendingResult: the result is ready at once. */
public class PendingResult<R> {
    private final R result;

    private PendingResult(R result) {
        this.result = result;
    }

    /** Success answer of every stand-in call. */
    public static PendingResult<Status> success() {
        return new PendingResult<Status>(new Status(0, "SUCCESS"));
    }

    /**
     * Calls back at once, where Play services posts the result later.
     */
    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
