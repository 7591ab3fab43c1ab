package com.google.android.gms.nearby.messages;

/** Stand-in for Google Play services' Nearby Strategy. */
public final class Strategy {
    public static final Strategy BLE_ONLY = new Strategy();

    private Strategy() {
    }
}
