package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Play services' GeofencingApi: keeps the registered geofences and their PendingIntent. */
public class GeofencingApi {
    private final List<Geofence> geofences = new ArrayList<Geofence>();
    private PendingIntent pendingIntent;

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
        // Appends even duplicate request ids; Play services replaces an existing geofence with the
        // same id.
        geofences.addAll(request.getGeofences());
        pendingIntent = intent;
        return PendingResult.success();
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent intent) {
        if (intent.equals(pendingIntent)) {
            geofences.clear();
            pendingIntent = null;
        }
        return PendingResult.success();
    }

    public List<Geofence> getGeofences() {
        return new ArrayList<Geofence>(geofences);
    }
}
