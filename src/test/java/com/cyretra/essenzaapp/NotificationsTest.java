/*
 * Posts notifications for this device to the stub server, refreshes the device and reads back what
 * the shadow NotificationManager recorded. The tests check that a later refresh does not post the
 * same notification again, also after the user cleared it, that a tap opens the right module
 * fragment, and that the enable and vibrate settings are followed. NotificationBuilder is also
 * called directly for its disabled, forced and no-module branches. RingtoneApp and SilentApp
 * replace the application so a ringtone preference is stored before the app creates its
 * notification channel.
 */
package com.cyretra.essenzaapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.cyretra.apistub.ApiServer;
import com.cyretra.essenzaapp.data.manager.DataManager;
import com.cyretra.essenzaapp.notifications.NotificationBuilder;
import com.cyretra.essenzaapp.util.FragmentUtility;
import com.cyretra.essenzaapp.util.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

/** Device notifications are shown once, honour the settings and open their module. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private final EssenzaApplication app = TestSupport.app();
    private ApiServer server;
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    /**
     * Robolectric shadow that records each notification posted through manager.
     */
    private final ShadowNotificationManager shown = shadowOf(manager);

    @Before
    public void setUp() {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Adds a notification to this device at the server, as the back office does, then refreshes. */
    private List<Notification> notifyAndRefresh(String message, int moduleId) throws Exception {
        TestSupport.postNotification(server, message, moduleId);
        DataManager.refresh();
        TestSupport.waitFor(() -> !DataManager.isRefreshingDevice());
        return shown.getAllNotifications();
    }

    private static String text(Notification n) {
        // A notification without EXTRA_TEXT would make this throw NullPointerException.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void notificationShownOnceAndOpensItsModule() throws Exception {
        app.startRefresh();
        TestSupport.waitFor(app::isReady);
        // The second call returns everything recorded so far, so a count of two means the first
        // notification was not posted again by the later refresh.
        notifyAndRefresh("News today", 11);
        List<Notification> all = notifyAndRefresh("Event soon", 12);
        assertEquals(2, all.size());
        // Notifications are looked up by id, and the assertions expect ids 1 and 2 in the order
        // they were posted.
        Notification news = shown.getNotification(1);
        assertEquals("News today", text(news));
        assertEquals("Event soon", text(shown.getNotification(2)));

        // After clearing, another refresh must not post the same notifications again, so the count
        // stays at 0.
        manager.cancelAll();
        DataManager.refresh();
        TestSupport.waitFor(() -> !DataManager.isRefreshingDevice());
        assertEquals(0, shown.size());

        // The tap's saved intent starts a new MainActivity, which is expected to open the fragment
        // of module 11.
        Intent tap = shadowOf(news.contentIntent).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        TestSupport.waitFor(() -> "Module_Fragment_11".equals(FragmentUtility.getCurrentFragmentName()));
    }

    @Test
    public void settingsAreHonoured() throws Exception {
        PreferenceStore.putBoolean("pref_enableNotifications", false);
        assertEquals(0, notifyAndRefresh("Off", 11).size());

        PreferenceStore.putBoolean("pref_enableNotifications", true);
        PreferenceStore.putBoolean("pref_notificationVibrate", false);
        Notification quiet = notifyAndRefresh("Quiet", 11).get(0);
        assertEquals("Quiet", text(quiet));
        // With vibrate off, the defaults bitmask lacks DEFAULT_VIBRATE and no vibration pattern is
        // set.
        assertEquals(0, quiet.defaults & Notification.DEFAULT_VIBRATE);
        assertNull(quiet.vibrate);
    }

    @Test
    public void buildNotificationBranches() {
        PreferenceStore.putBoolean("pref_enableNotifications", false);
        // With notifications disabled the builder returns null unless the last argument is true;
        // the forced notification still has DEFAULT_VIBRATE set.
        assertNull(NotificationBuilder.buildNotification("m", 11, 5, app, false));
        Notification forced = NotificationBuilder.buildNotification("m", 11, 5, app, true);
        assertEquals(Notification.DEFAULT_VIBRATE, forced.defaults & Notification.DEFAULT_VIBRATE);
        Intent intent = shadowOf(forced.contentIntent).getSavedIntent();
        assertEquals(11, intent.getIntExtra("NOTIFICATION_INTENT_ACTION_OPEN_MODULE_KEY", -1));
        assertEquals(5, intent.getIntExtra("NOTIFICATION_INTENT_NOTIFICATION_ID_KEY", -1));

        // The overload without a notification id, given module -1, puts neither extra on the
        // intent.
        intent = shadowOf(NotificationBuilder.buildNotification("m", -1, app, true).contentIntent).getSavedIntent();
        assertFalse(intent.hasExtra("NOTIFICATION_INTENT_ACTION_OPEN_MODULE_KEY"));
        assertFalse(intent.hasExtra("NOTIFICATION_INTENT_NOTIFICATION_ID_KEY"));
    }

    /** The app as first started after a ringtone was chosen in the settings. */
    public static class RingtoneApp extends EssenzaApplication {
        String ringtone = "content://media/internal/audio/media/7";

        @Override
        public void onCreate() {
            // commit writes at once rather than later as apply would, so the value is in place
            // before super.onCreate runs.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("pref_notificationRingtone", ringtone).commit();
            super.onCreate();
        }
    }

    public static class SilentApp extends RingtoneApp {
        {
            // Instance initializers run after the RingtoneApp field initializer, so this value
            // replaces it before onCreate stores it.
            ringtone = "";
        }
    }

    @Test
    @Config(application = RingtoneApp.class)
    public void channelUsesRingtone() {
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), manager.getNotificationChannel("CHANNEL_ID").getSound());
    }

    @Test
    @Config(application = SilentApp.class)
    public void channelSilentRingtone() {
        assertNull(manager.getNotificationChannel("CHANNEL_ID").getSound());
    }
}
