package com.google.android.gms.nearby;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.nearby.messages.Messages;
import com.google.android.gms.nearby.messages.MessagesOptions;

/** Stand-in for Google Play services' Nearby entry point (Messages only). */
public final class Nearby {
    public static final Api<MessagesOptions> MESSAGES_API = new Api<MessagesOptions>();
    public static final Messages Messages = new Messages();

    private Nearby() {
    }
}
