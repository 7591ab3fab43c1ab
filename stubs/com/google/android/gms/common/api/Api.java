package com.google.android.gms.common.api;

/** Stand-in for Google Play services' Api: a token naming an API for GoogleApiClient.Builder. */
public final class Api<O extends Api.ApiOptions> {
    public interface ApiOptions {
    }
}
