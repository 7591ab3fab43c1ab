/*
 * Builds the record of one device position that the app posts, copying coordinates, accuracy and
 * fix time from an Android Location and tagging them with the given euid.
 */
package com.cyretra.essenzaapp.data.models.core;

import android.location.Location;

/**
 * One device position as posted to the API.
 */
public class LocationUpdate {
    private String euid;
    private double latitude;
    private double longitude;
    private float accuracy;
    private long time;

    public static LocationUpdate get(String euid, Location location) {
        LocationUpdate update = new LocationUpdate();
        update.euid = euid;
        update.latitude = location.getLatitude();
        update.longitude = location.getLongitude();
        update.accuracy = location.getAccuracy();
        // The fix's own time in milliseconds since the epoch, not the moment this update is built.
        update.time = location.getTime();
        return update;
    }
}
