package com.google.android.gms.nearby.messages;

/** Stand-in for Google Play services' Nearby SubscribeOptions. */
public final class SubscribeOptions {
    /**
     * Null unless set, where Play services defaults to INCLUDE_ALL_MY_TYPES.
     */
    private MessageFilter filter;

    public MessageFilter getFilter() {
        return filter;
    }

    public static final class Builder {
        private final SubscribeOptions options = new SubscribeOptions();

        public Builder setStrategy(Strategy strategy) {
            return this;
        }

        public Builder setFilter(MessageFilter filter) {
            options.filter = filter;
            return this;
        }

        public SubscribeOptions build() {
            return options;
        }
    }
}
