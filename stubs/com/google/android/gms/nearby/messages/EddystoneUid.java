package com.google.android.gms.nearby.messages;

/** Stand-in for Google Play services' EddystoneUid: the message content as hex. */
public final class EddystoneUid {
    private final String hex;

    private EddystoneUid(String hex) {
        this.hex = hex;
    }

    public static EddystoneUid from(Message message) {
        StringBuilder hex = new StringBuilder();
        for (byte b : message.getContent()) {
            hex.append(String.format("%02x", b));
        }
        return new EddystoneUid(hex.toString());
    }

    public String getNamespace() {
        return hex.substring(0, 20);
    }
}
