package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/** Stand-in for Google Play services' FusedLocationProviderApi: remembers the last request; delivers nothing. */
public class FusedLocationProviderApi {
    private LocationRequest locationRequest;

    /**
     * Only stores the request; no location updates ever reach the intent.
     */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent intent) {
        locationRequest = request;
        return PendingResult.success();
    }

    public LocationRequest getLocationRequest() {
        return locationRequest;
    }
}
