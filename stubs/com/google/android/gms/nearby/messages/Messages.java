package com.google.android.gms.nearby.messages;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HexFormat;

/**
 * Stand-in for Google Play services' Nearby Messages: keeps the current background subscription. handleIntent reads
 * the extras "nearby.found" / "nearby.lost": an Eddystone UID as 32 hex characters (namespace 20 + instance 12).
 */
public class Messages {
    private SubscribeOptions subscribeOptions;
    private PendingIntent pendingIntent;

    public PendingResult<Status> subscribe(GoogleApiClient client, PendingIntent intent, SubscribeOptions options) {
        pendingIntent = intent;
        subscribeOptions = options;
        return PendingResult.success();
    }

    public PendingResult<Status> unsubscribe(GoogleApiClient client, PendingIntent intent) {
        if (intent.equals(pendingIntent)) {
            pendingIntent = null;
            subscribeOptions = null;
        }
        return PendingResult.success();
    }

    /**
     * Reads only the test extras named above, giving at most one found then one lost message; a
     * non-hex or odd-length string makes parseHex throw IllegalArgumentException.
     */
    public void handleIntent(Intent intent, MessageListener listener) {
        String found = intent.getStringExtra("nearby.found");
        String lost = intent.getStringExtra("nearby.lost");
        if (found != null) {
            listener.onFound(eddystoneMessage(found));
        }
        if (lost != null) {
            listener.onLost(eddystoneMessage(lost));
        }
    }

    private static Message eddystoneMessage(String hex) {
        return new Message(HexFormat.of().parseHex(hex), Message.MESSAGE_TYPE_EDDYSTONE_UID);
    }

    public SubscribeOptions getSubscribeOptions() {
        return subscribeOptions;
    }
}
