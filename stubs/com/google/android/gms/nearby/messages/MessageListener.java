package com.google.android.gms.nearby.messages;

/** Stand-in for Google Play services' Nearby MessageListener. */
public abstract class MessageListener {
    public void onFound(Message message) {
    }

    public void onLost(Message message) {
    }
}
