package com.google.android.gms.location;

/** Stand-in for Google Play services' LocationRequest: holds the intervals and displacement set. */
public final class LocationRequest {
    private long interval;
    private long fastestInterval;
    private float smallestDisplacement;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Priority is dropped and no value is checked; Play services rejects unknown priorities and
     * negative intervals.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }
}
