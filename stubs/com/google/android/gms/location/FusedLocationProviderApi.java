package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/** Stand-in for Google Play services' FusedLocationProviderApi: remembers the last request; delivers nothing. */
public class FusedLocationProviderApi {
    private LocationRequest locationRequest;
    private PendingIntent pendingIntent;

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent intent) {
        locationRequest = request;
        pendingIntent = intent;
        return PendingResult.success();
    }

    public LocationRequest getLocationRequest() {
        return locationRequest;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }
}
