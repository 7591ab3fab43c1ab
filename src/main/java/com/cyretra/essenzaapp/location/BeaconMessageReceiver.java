/*
 * Turns Nearby beacon broadcasts into geofence region events. Each broadcast intent is unpacked by
 * Nearby, and every found or lost message becomes ENTERED or EXITED. Only Eddystone UID messages
 * are matched, by namespace, against the beacon geofence models held by GeofenceManager, and each
 * matching model is reported by its id.
 */
package com.cyretra.essenzaapp.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyretra.essenzaapp.data.models.core.GeofenceModel;
import com.cyretra.essenzaapp.util.Logger;
import com.cyretra.essenzaapp.util.PreferenceStore;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.EddystoneUid;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;

import java.util.List;

/**
 * Receives the beacon sightings subscribed by GeofenceManager and reports them as region events of the
 * beacon's geofence model.
 */
public class BeaconMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Initialised here because a broadcast can arrive before any other app code has set these
        // up.
        Logger.init(context);
        PreferenceStore.init(context);

        // handleIntent reads the messages carried by the intent and calls onFound or onLost for
        // each one.
        Nearby.Messages.handleIntent(intent, new MessageListener() {
            @Override
            public void onFound(Message message) {
                informRegionEvent(context, message, GeofenceManager.GeofenceTransition.ENTERED);
            }

            @Override
            public void onLost(Message message) {
                informRegionEvent(context, message, GeofenceManager.GeofenceTransition.EXITED);
            }
        });
    }

    private static void informRegionEvent(Context context, Message message, GeofenceManager.GeofenceTransition transition) {
        List<GeofenceModel> models = GeofenceManager.getGeofences();
        // Returns with nothing reported when no geofence list is loaded yet or the message is not
        // an Eddystone UID.
        if (models == null || !Message.MESSAGE_TYPE_EDDYSTONE_UID.equals(message.getType())) {
            return;
        }
        // Only the namespace is compared and the instance part is ignored, so every beacon sharing
        // a namespace counts as the same model.
        String namespace = EddystoneUid.from(message).getNamespace();
        for (GeofenceModel model : models) {
            // The case-insensitive match lets "ABCD" match a stored "abcd". The loop goes on after
            // a match, so every model with that beacon ID gets its own event.
            if (model.isBeacon() && namespace.equalsIgnoreCase(model.getEddystoneBeaconID())) {
                // The model id is passed as a string, the same parameter that geofence transitions
                // fill with their request id.
                GeofenceManager.informRegionEvent(context, String.valueOf(model.getiD()), transition);
            }
        }
    }
}
