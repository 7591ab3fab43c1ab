package com.google.android.gms.nearby.messages;

import com.google.android.gms.common.api.Api;

/** Stand-in for Google Play services' Nearby MessagesOptions. */
public final class MessagesOptions implements Api.ApiOptions {
    private MessagesOptions() {
    }

    public static final class Builder {
        /**
         * Drops the value; Play services keeps it.
         */
        public Builder setPermissions(int permissions) {
            return this;
        }

        public MessagesOptions build() {
            return new MessagesOptions();
        }
    }
}
