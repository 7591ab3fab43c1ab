package com.google.android.gms.location;

/** Stand-in for Google Play services' Geofence: a circular region's radius with its request id. */
public final class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;

    private String requestId;
    private float radius;

    public String getRequestId() {
        return requestId;
    }

    public float getRadius() {
        return radius;
    }

    public static final class Builder {
        private final Geofence fence = new Geofence();

        public Builder setRequestId(String requestId) {
            fence.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            fence.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            return this;
        }

        /**
         * No checks here; Play services' build() throws if id, region, expiration or transition
         * types are unset.
         */
        public Geofence build() {
            return fence;
        }
    }
}
