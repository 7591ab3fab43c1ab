/*
 * Runs a full MainActivity under Robolectric against a local API server and checks the home grid,
 * the navigation drawer and the toolbar. setUp starts the server, builds the activity and waits
 * until the app is ready, modules are current and the drawer has more than one row. tearDown stops
 * the server. Tests click grid tiles, drawer rows or menu items and then idle the main looper so
 * queued fragment changes run. They then assert on the current fragment name, the drawer's checked
 * row and view visibility.
 */
package com.cyretra.essenzaapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.cyretra.apistub.ApiServer;
import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.TestSupport;
import com.cyretra.essenzaapp.data.manager.DataManager;
import com.cyretra.essenzaapp.data.manager.ModuleRules;
import com.cyretra.essenzaapp.events.payload.PayloadUpdatedEvent;
import com.cyretra.essenzaapp.util.AppInfo;
import com.cyretra.essenzaapp.util.FragmentUtility;
import com.cyretra.essenzaapp.util.ThemeColors;
import com.cyretra.essenzaapp.views.NotificationHistoryMenuHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.sofe.mobileup.R;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

/** Home grid, drawer and action bar of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    /**
     * Started fresh in setUp and stopped in tearDown; the action bar test also posts a
     * notification to it.
     */
    private ApiServer server;
    private MainActivity activity;
    private ListView drawer;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every test reads module-driven views, so setup waits for the module data first.
        TestSupport.waitFor(() -> TestSupport.app().isReady() && ModuleRules.areModulesUpToDate());
        drawer = activity.findViewById(R.id.navigation_drawer);
        // Drawer rows are built from the loaded payload, so a count above one is taken as the sign
        // that they are in place.
        TestSupport.waitFor(() -> drawer.getCount() > 1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private GridView grid() {
        GridView grid = activity.findViewById(R.id.home_module_grid);
        // Waiting here means callers never get a grid whose adapter is still null.
        TestSupport.waitFor(() -> grid.getAdapter() != null);
        return grid;
    }

    private int badge(GridView grid, int position) {
        // Inflates a fresh view for the position with no recycled view, so the visibility reflects
        // the adapter's current data and not a stale on-screen tile.
        return grid.getAdapter().getView(position, null, grid).findViewById(R.id.home_module_grid_item_new_badge).getVisibility();
    }

    private void clickRow(int position) {
        // Passes the position as both position and id with no view; idling the looper then runs
        // the fragment change the click queued.
        drawer.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void homeGridTileOpensModule() {
        GridView grid = grid();
        // Tile 1's background is a RippleDrawable whose first layer is a plain ColorDrawable in
        // the module's colour.
        RippleDrawable events = (RippleDrawable) grid.getAdapter().getView(1, null, grid).getBackground();
        assertEquals(Color.parseColor("#009688"), ((ColorDrawable) events.getDrawable(0)).getColor());
        // the downloaded hero (32 px wide) faded in
        TransitionDrawable hero = (TransitionDrawable) ((ImageView) activity.findViewById(R.id.home_hero_image)).getDrawable();
        assertEquals(32, ((BitmapDrawable) hero.getDrawable(1)).getBitmap().getWidth());
        assertEquals(View.VISIBLE, badge(grid, 0));

        // Tile 0 is the module with ID 11. Its drawer row is 2 because row 0 is the header and row
        // 1 is Home.
        grid.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Module_Fragment_11", FragmentUtility.getCurrentFragmentName());
        assertEquals(2, drawer.getCheckedItemPosition());

        // Going back moves the drawer check to Home (row 1). Re-reading the grid then shows tile
        // 0's new badge gone, because the module has now been opened.
        activity.onBackPressed();
        assertTrue(FragmentUtility.isHomeFragment());
        assertEquals(1, drawer.getCheckedItemPosition());
        grid = grid();
        assertEquals(View.GONE, badge(grid, 0));
    }

    @Test
    public void drawerItemsShowTheirScreens() throws InterruptedException {
        ImageView header = activity.findViewById(R.id.drawer_header_image);
        assertEquals(32, ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth());

        // the grid reloads while Settings opens; its load ends after the grid is gone
        EventBus.getDefault().post(new PayloadUpdatedEvent());
        // With debug view off the rows are header 0, Home 1, News 2, divider 3, Refresh 4,
        // Settings 5, Help 6 and About 7. With debug view on, Debug is 8.
        clickRow(5);
        CountDownLatch loaded = new CountDownLatch(1);
        // The serial executor runs tasks in order, so once this latch task runs, the reload queued
        // by the event has finished. Idling afterwards delivers its result after the grid has been
        // replaced by Settings.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        loaded.await();
        ShadowLooper.idleMainLooper();
        assertTrue(FragmentUtility.isSettingsFragment());
        clickRow(8);
        assertEquals("Debug_Fragment", FragmentUtility.getCurrentFragmentName());
        clickRow(2);
        assertTrue(FragmentUtility.isModuleFragment());
        clickRow(1);
        assertTrue(FragmentUtility.isHomeFragment());
        clickRow(7);
        // About opens an AlertDialog whose message is the version string resource formatted with
        // the current version name.
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.about_version, AppInfo.getVersionName(activity)), shadowOf(about).getMessage());
        clickRow(6);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Walkthrough_Dialog"));
        clickRow(4);
        // The Refresh row starts a device refresh, which is still running when this is read.
        assertTrue(DataManager.isRefreshingDevice());
    }

    @Test
    public void actionBarShowsUnreadCountAndOpensHistory() throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        int primary = ThemeColors.resolveColor(ThemeColors.getPrimaryColor());
        assertEquals(primary, ((ColorDrawable) toolbar.getBackground()).getColor());
        // The status bar uses the primary colour scaled by 0.8.
        assertEquals(ThemeColors.scaleColor(primary, 0.8f), activity.getWindow().getStatusBarColor());

        TestSupport.postNotification(server, "Hi", 11);
        DataManager.refresh();
        Menu menu = toolbar.getMenu();
        NotificationHistoryMenuHelper.initView(menu);
        View history = menu.findItem(R.id.action_notification_history).getActionView();
        // Right after refresh() starts, the history action view shows its loading indicator.
        assertEquals(View.VISIBLE, history.findViewById(R.id.actionbar_notification_history_loading).getVisibility());

        TestSupport.waitFor(() -> !DataManager.isRefreshingDevice());
        // Gives 100 ms of main-looper time so UI updates posted after the refresh run before the
        // badge is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        history = menu.findItem(R.id.action_notification_history).getActionView();
        assertEquals(View.VISIBLE, history.findViewById(R.id.actionbar_notification_history_badge_container).getVisibility());
        // The badge reads 1 for the single notification posted above.
        assertEquals("1", ((TextView) history.findViewById(R.id.actionbar_notification_history_badge)).getText().toString());
        history.performClick();
        assertTrue(FragmentUtility.isNotificationHistoryFragment());

        menu.performIdentifierAction(R.id.action_share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share starts a chooser; the intent it wraps is an ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }
}
