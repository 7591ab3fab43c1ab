/*
 * Builds the app's tap-to-open notifications, applying the user's "enable notifications" and
 * "vibrate" settings from the default SharedPreferences. Both public overloads end in the
 * five-argument buildNotification. It returns null early when notifications are switched off,
 * unless the caller forces them. Otherwise it sets the text, icon, lights and vibration, then
 * attaches a PendingIntent from createContentIntent that starts MainActivity. Each id is added to
 * that intent as an extra only when it is not -1, which is the "none" value the four-argument
 * overload passes for the notification id.
 */
package com.cyretra.essenzaapp.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.util.Logger;

import org.sofe.mobileup.R;

public class NotificationBuilder {
    /**
     * @param ignoreUserPreference if true, always creates the notification regardless of if the user has notifications turned off.
     * @return The Notification if created successfully, NULL if notifications are disabled.
     */
    public static Notification buildNotification(String message, int moduleId, int notificationId, Context context
            , boolean ignoreUserPreference) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (ignoreUserPreference) {
            Logger.info("Esseza.EssenzaNotificationBuilder", "ignoreUserPreferenceAndForceNotification is true, ignoring the user preference and building the notification regardless.");
        } else {
            // The preference defaults to true, so a user who has never opened the settings screen
            // still receives notifications.
            boolean enableNotifications = prefs.getBoolean(context.getString(R.string.pref_enableNotifications), true);
            if (!enableNotifications) {
                Logger.info("Esseza.EssenzaNotificationBuilder", "Notifications are disabled, exiting buildNotification method returning null.");
                return null;
            }
        }

        // The message is used three times (ticker, collapsed content text and BigTextStyle), so a
        // long message can still be read in full when the notification is expanded.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "CHANNEL_ID")
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setTicker(message)
                .setAutoCancel(true)
                .setContentText(message);

        boolean vibrate = prefs.getBoolean(context.getString(R.string.pref_notificationVibrate), true);
        if (vibrate) {
            // setDefaults replaces the earlier DEFAULT_LIGHTS value rather than adding to it, so
            // lights are OR'ed in again here to keep them alongside vibration.
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        } else {
            // This branch keeps only the DEFAULT_LIGHTS set in the builder chain and clears any
            // vibration pattern.
            notificationBuilder.setVibrate(null);
        }
        notificationBuilder.setContentIntent(createContentIntent(moduleId, notificationId, context));
        return notificationBuilder.build();
    }

    public static Notification buildNotification(String message, int moduleId, Context context,
                                          boolean ignoreUserPreferenceAndForceNotification) {
        // Passing -1 means no notification-id extra is added, and -1 also becomes the
        // PendingIntent request code.
        return buildNotification(message, moduleId, -1, context, ignoreUserPreferenceAndForceNotification);
    }

    private static PendingIntent createContentIntent(int moduleId, int notificationId, Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // -1 is the "none" value for both ids; for example, moduleId 5 with notificationId -1
        // yields an intent that carries only the open-module extra, set to 5.
        if (moduleId != -1) {
            intent.putExtra("NOTIFICATION_INTENT_ACTION_OPEN_MODULE_KEY", moduleId);
        }

        if (notificationId != -1) {
            intent.putExtra("NOTIFICATION_INTENT_NOTIFICATION_ID_KEY", notificationId);
        }

        //Mark the intent with the open-module action
        intent.setAction("NOTIFICATION_INTENT_ACTION_OPEN_MODULE_KEY");

        // The notification id is the request code, so each notification keeps its own
        // PendingIntent (extras are not part of the match). FLAG_UPDATE_CURRENT refreshes its extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getActivity(context, notificationId, intent, flags);
    }
}
