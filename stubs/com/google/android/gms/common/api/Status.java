package com.google.android.gms.common.api;

/** Stand-in for Google Play services' Status. */
public final class Status {
    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Play services counts negative codes as success too.
     */
    public boolean isSuccess() {
        return statusCode == 0;
    }
}
