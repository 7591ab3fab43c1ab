/*
 * Shows system notifications for the device's unread notifications, each at most once across runs.
 * init registers a single instance on the EventBus, and each DeviceRefreshedEvent walks the
 * payload's device notifications. Already shown ids are kept as a JSON set in PreferenceStore,
 * read at the start and written back at the end, so an id is never shown twice even after a
 * restart.
 */
package com.cyretra.essenzaapp.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.cyretra.essenzaapp.data.manager.DataManager;
import com.cyretra.essenzaapp.data.models.core.DeviceNotification;
import com.cyretra.essenzaapp.events.device.DeviceRefreshedEvent;
import com.cyretra.essenzaapp.util.JsonSerializer;
import com.cyretra.essenzaapp.util.PreferenceStore;
import com.google.gson.reflect.TypeToken;

import java.util.HashSet;

import de.greenrobot.event.EventBus;

/**
 * Shows each unread notification of the device once, after the device is refreshed.
 */
public class NotificationsController {

    /**
     * Preference key under which the set of shown notification ids is stored as JSON.
     */
    private static final String SHOWN_IDS_KEY = "Shown_Notification_Ids_Key";

    private static NotificationsController instance;

    private final Context context;

    private NotificationsController(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        // Shutting down first keeps a second init from leaving two instances registered and
        // showing each notification twice.
        shutdown();
        instance = new NotificationsController(context);
        EventBus.getDefault().register(instance);
    }

    public static void shutdown() {
        if (instance != null) {
            EventBus.getDefault().unregister(instance);
            instance = null;
        }
    }

    /**
     * EventBus calls this on the main thread because of the onEventMainThread name.
     */
    public void onEventMainThread(DeviceRefreshedEvent event) {
        // Nothing is shown or recorded until a payload exists whose device has a notification
        // list.
        if (!DataManager.isPayloadReady() || DataManager.getPayload().getDevice().getNotifications() == null) {
            return;
        }

        // Returns null when nothing is stored yet, and an empty set is used instead.
        HashSet<Integer> shownIds = PreferenceStore.read(SHOWN_IDS_KEY, new TypeToken<HashSet<Integer>>() {});
        if (shownIds == null) {
            shownIds = new HashSet<>();
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (DeviceNotification deviceNotification : DataManager.getPayload().getDevice().getNotifications()) {
            // add returns false for an id already in the set, which skips it. Read items are
            // skipped before add, so they are not recorded. Example: stored {3}, with 3 and 5
            // unread and 7 read, shows only 5 and stores {3, 5}.
            if (deviceNotification.isRead() || !shownIds.add(deviceNotification.getId())) {
                continue;
            }

            // The id is already recorded at this point, so a notification the builder returns as
            // null is not tried again.
            Notification notification = NotificationBuilder.buildNotification(deviceNotification.getMessage(),
                    deviceNotification.getModuleId(), deviceNotification.getId(), context, false);
            if (notification != null) {
                // The notification id is used as the system id, so a later notify with the same id
                // replaces the earlier one.
                manager.notify(deviceNotification.getId(), notification);
            }
        }

        // The whole set is written back after every pass, including ids added in this pass.
        PreferenceStore.putString(SHOWN_IDS_KEY, JsonSerializer.toJson(shownIds));
    }
}
