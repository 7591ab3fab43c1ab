package com.google.android.gms.nearby.messages;

/** Stand-in for Google Play services' NearbyPermissions. */
public final class NearbyPermissions {
    public static final int BLE = 2;

    private NearbyPermissions() {
    }
}
