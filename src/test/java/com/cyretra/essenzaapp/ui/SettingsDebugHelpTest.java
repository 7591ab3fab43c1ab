/*
 * Opens the Settings, Debug and Help screens of MainActivity and checks what their controls store
 * and show. openFromDrawer starts the API server, builds the activity and waits for readiness and
 * a filled drawer. It then clicks one row and idles the looper, and it must run before a test
 * touches activity or server. The logged-out test builds its activity without a server, so
 * tearDown stops the server only when one exists. Checks read PreferenceStore, the Robolectric
 * shadows of started intents and dialogs, and the current content fragment's view.
 */
package com.cyretra.essenzaapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cyretra.apistub.ApiServer;
import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.TestSupport;
import com.cyretra.essenzaapp.data.manager.DataManager;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItemType;
import com.cyretra.essenzaapp.util.FragmentUtility;
import com.cyretra.essenzaapp.util.Logger;
import com.cyretra.essenzaapp.util.PreferenceStore;
import com.cyretra.essenzaapp.views.CordovaModuleFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.sofe.mobileup.R;

import java.io.File;
import java.util.Collections;

/** Settings, Debug and Help screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDebugHelpTest {

    private ApiServer server;
    private MainActivity activity;

    /**
     * Positions follow the drawer order with the header at 0: Settings 5, Help 6, Debug 8.
     */
    private void openFromDrawer(int position) {
        server = TestSupport.startServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> TestSupport.app().isReady());
        ListView drawer = activity.findViewById(R.id.navigation_drawer);
        TestSupport.waitFor(() -> drawer.getCount() > 1);
        drawer.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        // Null when the test never called openFromDrawer.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void settingsStoreChoicesAndRingtone() {
        openFromDrawer(5);
        ListView list = FragmentUtility.getContentFragment().getView().findViewById(android.R.id.list);
        // Four settings rows here; the logged-out test expects three.
        assertEquals(4, list.getCount());
        list.performItemClick(null, 0, 0);
        // The true default means an unset key would read as still enabled, so false proves the
        // click stored a value.
        assertFalse(PreferenceStore.getBoolean(activity.getString(R.string.pref_enableNotifications), true));
        // Kept so its key and summary can be read after each picker result.
        Preference ringtone = (Preference) list.getItemAtPosition(2);

        list.performItemClick(null, 2, 2);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Robolectric's MediaPlayer shadow rejects data sources it has no media info for, so the
        // chosen tone is registered first.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), PreferenceStore.getString(ringtone.getKey()));
        // The summary shows 7, the last path segment of the picked URI.
        assertEquals("7", ringtone.getSummary());

        list.performItemClick(null, 2, 2);
        // A result with no picked URI stores an empty string and shows the silent label.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertEquals("", PreferenceStore.getString(ringtone.getKey()));
        assertEquals(activity.getString(R.string.ringToneSilent), ringtone.getSummary());
    }

    @Test
    public void debugShowsLogAndToggles() {
        // These starting states make the console and webview buttons read "Disable".
        Logger.setConsoleLoggingEnabled(true);
        Logger.setSaveLogsEnabled(false);
        CordovaModuleFragment.setWebViewDebugEnabled(true);
        openFromDrawer(8);
        View root = FragmentUtility.getContentFragment().getView();
        Button console = root.findViewById(R.id.toggle_console_logs_button);
        Button webView = root.findViewById(R.id.toggle_webview_debugging_button);
        Button saveLogs = root.findViewById(R.id.toggle_save_logs_button);
        TextView output = root.findViewById(R.id.debug_output);
        assertEquals("Disable Console Logs", console.getText().toString());
        assertEquals("Disable Webview Debugging", webView.getText().toString());

        // Turns log saving on before the marker is written, so refresh can show it in the output.
        saveLogs.performClick();
        Logger.info("Test", "marker line");
        root.findViewById(R.id.refresh_debug_log_button).performClick();
        assertTrue(output.getText().toString().contains("marker line"));
        root.findViewById(R.id.clear_debug_log_button).performClick();
        assertEquals("", output.getText().toString());
        root.findViewById(R.id.share_debug_log_button).performClick();
        // Share starts a chooser; the wrapped intent streams the log file's URI.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(Logger.getLogFile()), share.getParcelableExtra(Intent.EXTRA_STREAM));

        console.performClick();
        webView.performClick();
        assertEquals("Enable Console Logs", console.getText().toString());
        assertEquals("Enable Webview Debugging", webView.getText().toString());
        // A second click on each toggle returns console, webview and save-logs to the states set
        // at the start.
        console.performClick();
        webView.performClick();
        saveLogs.performClick();
        root.findViewById(R.id.toggle_controls_button).performClick();
        assertEquals(View.GONE, root.findViewById(R.id.debug_controls_container).getVisibility());

        EssenzaApplication app = TestSupport.app();
        app.addUserRole("Member");
        // Role changes complete asynchronously, so the test waits before clearing auth.
        TestSupport.waitFor(() -> app.getUser().getRoleList().contains("Member"));
        root.findViewById(R.id.clear_user_auth_button).performClick();
        TestSupport.waitFor(() -> !DataManager.getPayload().getDevice().getRolesArray().contains("Member"));
        // Clearing auth drops Member from the device payload and leaves the user with Unknown
        // only.
        assertEquals(Collections.singletonList("Unknown"), app.getUser().getRoleList());
    }

    private static String page(Dialog dialog) {
        // Reads the last URL loaded into the walkthrough webview, requires it to be an existing
        // local file, and returns the file name.
        String url = shadowOf((WebView) dialog.findViewById(R.id.walkthrough_item_webview)).getLastLoadedUrl();
        assertTrue(new File(Uri.parse(url).getPath()).isFile());
        return new File(url).getName();
    }

    @Test
    public void helpPagesForwardAndLastPageButtons() {
        openFromDrawer(6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View next = dialog.findViewById(R.id.walkthrough_next_button);
        assertEquals("page1.html", page(dialog));
        next.performClick();
        assertEquals("page2.html", page(dialog));
        // On page 2, the last page, the next button is hidden.
        assertEquals(View.GONE, next.getVisibility());
        // performClick still runs the listener on a hidden button; from the last page it closes
        // the dialog.
        next.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());

        // Removing the second entry leaves one page, so both the page indicator and next are
        // hidden and only exit closes the dialog.
        DataManager.getPayload().getAppSettings().getHelpTutorialConfiguration().remove(1);
        activity.onNavigationItemTypeSelected(NavigationItemType.HELP);
        ShadowLooper.idleMainLooper();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.circle_page_indicator).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.walkthrough_next_button).getVisibility());
        dialog.findViewById(R.id.walkthrough_exit_button).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void loggedOutHelpClosesAndSettingsHideLocation() {
        // No server and no wait for readiness, so Help opens no walkthrough and Settings lists
        // three rows.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onNavigationItemTypeSelected(NavigationItemType.HELP);
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Walkthrough_Dialog"));
        activity.onNavigationItemTypeSelected(NavigationItemType.SETTINGS);
        assertEquals(3, ((ListView) FragmentUtility.getContentFragment().getView().findViewById(android.R.id.list)).getCount());
    }
}
