package com.google.android.gms.nearby.messages;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Play services' Nearby MessageFilter: keeps the Eddystone namespaces asked for. */
public final class MessageFilter {
    private final List<String> eddystoneNamespaces = new ArrayList<String>();

    public List<String> getEddystoneNamespaces() {
        return eddystoneNamespaces;
    }

    public static final class Builder {
        private final MessageFilter filter = new MessageFilter();

        public Builder includeAllMyTypes() {
            return this;
        }

        /** hexNamespace: 20 hex characters; hexInstance (12 hex characters, or null for any) is not kept. */
        public Builder includeEddystoneUids(String hexNamespace, String hexInstance) {
            // No length or hex check, unlike Play services.
            filter.eddystoneNamespaces.add(hexNamespace.toLowerCase());
            return this;
        }

        public MessageFilter build() {
            return filter;
        }
    }
}
