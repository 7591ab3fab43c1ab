package com.google.android.gms.nearby.messages;

import java.util.HexFormat;

/** Stand-in for Google Play services' EddystoneUid: the message content as hex. */
public final class EddystoneUid {
    private final String hex;

    private EddystoneUid(String hex) {
        this.hex = hex;
    }

    public static EddystoneUid from(Message message) {
        // No type check, unlike Play services.
        return new EddystoneUid(HexFormat.of().formatHex(message.getContent()));
    }

    public String getNamespace() {
        return hex.substring(0, 20);
    }
}
