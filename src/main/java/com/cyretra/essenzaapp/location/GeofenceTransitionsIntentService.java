/*
 * Handles Play services geofence intents on a worker thread. It decodes each GeofencingEvent, logs
 * errors, maps the transition to ENTERED or EXITED, and hands every triggering geofence's request
 * id to GeofenceManager.informRegionEvent.
 */
package com.cyretra.essenzaapp.location;

import android.app.IntentService;
import android.content.Intent;

import com.cyretra.essenzaapp.util.Logger;
import com.cyretra.essenzaapp.util.PreferenceStore;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives the geofence transitions registered by GeofenceManager and reports each to the API.
 */
public class GeofenceTransitionsIntentService extends IntentService {
    /**
     * IntentService uses this string as the name of its worker thread.
     */
    public GeofenceTransitionsIntentService() {
        super("com.cyretra.essenzaapp.location.GeofenceTransitionsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no event, so nothing is done.
        if (intent == null) {
            return;
        }
        // Started by Play services, possibly with no activity running.
        Logger.init(this);
        PreferenceStore.init(this);

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // On an error the code is logged as GeofenceManager's text, and no transition is reported.
        if (event.hasError()) {
            Logger.error("EssenzaLocationProvider:GeofenceTransitionsIntentService",
                    GeofenceManager.getErrorMessage(event.getErrorCode()));
            return;
        }

        // Only ENTER maps to ENTERED; every other transition code, dwell included, is reported as
        // EXITED.
        GeofenceManager.GeofenceTransition transition = event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER
                ? GeofenceManager.GeofenceTransition.ENTERED : GeofenceManager.GeofenceTransition.EXITED;
        // One event can trigger several fences, and each is reported separately.
        for (Geofence fence : event.getTriggeringGeofences()) {
            GeofenceManager.informRegionEvent(this, fence.getRequestId(), transition);
        }
    }
}
