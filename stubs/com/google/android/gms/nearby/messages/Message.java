package com.google.android.gms.nearby.messages;

/** Stand-in for Google Play services' Nearby Message. */
public class Message {
    public static final String MESSAGE_TYPE_EDDYSTONE_UID = "__eddystone_uid";

    private final byte[] content;
    private final String type;

    /**
     * No checks; Play services rejects null or oversized content.
     */
    public Message(byte[] content, String type) {
        this.content = content;
        this.type = type;
    }

    public byte[] getContent() {
        return content;
    }

    public String getType() {
        return type;
    }
}
