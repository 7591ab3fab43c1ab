package com.cyretra.essenzaapp.location;

import android.content.Context;

/**
 * Starts and stops the geofence, beacon and location-update registration of GeofenceManager.
 */
public class LocationController {
    private static boolean started = false;

    public static void start(Context context) {
        // Uses the application context, so GeofenceManager holds no activity beyond that
        // activity's life.
        GeofenceManager.setContext(context.getApplicationContext());
        GeofenceManager.start();
        started = true;
    }

    public static void shutdown() {
        // Stops only after a start. Repeated calls do nothing.
        if (!started) {
            return;
        }
        started = false;
        GeofenceManager.stop();
    }
}
