package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GeofencingEvent. Test intents carry extras: "gms.error_code" (int, absent = no
 * error), "gms.transition" (int, Geofence.GEOFENCE_TRANSITION_*), "gms.request_ids" (String[] of triggering fences).
 */
public final class GeofencingEvent {
    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return intent.hasExtra("gms.error_code");
    }

    public int getErrorCode() {
        return intent.getIntExtra("gms.error_code", -1);
    }

    public int getGeofenceTransition() {
        return intent.getIntExtra("gms.transition", -1);
    }

    /**
     * Empty list when no ids extra; Play services returns null when the intent is no transition
     * alert.
     */
    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> fences = new ArrayList<Geofence>();
        String[] ids = intent.getStringArrayExtra("gms.request_ids");
        if (ids != null) {
            for (String id : ids) {
                fences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
        return fences;
    }
}
