/*
 * Checks the rules that turn the payload's modules into drawer and grid items, and the theme
 * colour fallbacks, without starting an activity. editStoredPayload rewrites the saved payload
 * text, points the API base URL at a loopback port 1, and reinitialises DataManager so later reads
 * use the edited copy. drawerItems builds a default user with the given roles and asks
 * NavigationItem for the drawer list. describe flattens that list into one string, so a whole
 * ordering can be compared at once.
 */
package com.cyretra.essenzaapp.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;

import com.cyretra.apistub.ApiServer;
import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.TestSupport;
import com.cyretra.essenzaapp.data.manager.DataManager;
import com.cyretra.essenzaapp.data.manager.ModuleRules;
import com.cyretra.essenzaapp.data.models.core.User;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.cyretra.essenzaapp.data.models.viewmodels.DrawerNavigationAdapter;
import com.cyretra.essenzaapp.data.models.viewmodels.HomeModuleGridAdapter;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;
import com.cyretra.essenzaapp.util.PreferenceStore;
import com.cyretra.essenzaapp.util.ThemeColors;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sofe.mobileup.R;

import java.util.ArrayList;
import java.util.Arrays;

/** Rules of the grid, drawer and theme. */
@RunWith(RobolectricTestRunner.class)
public class NavigationRulesTest {

    private ApiServer server;
    private EssenzaApplication app;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        app = TestSupport.app();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Restarts the data layer offline on the stored payload, edited as given. */
    private void editStoredPayload(String from, String to) {
        // Plain text replace: every occurrence of from is changed, and the payload is left as it
        // was if from does not occur.
        PreferenceStore.putString("Payload_Key", PreferenceStore.getString("Payload_Key").replace(from, to));
        PreferenceStore.putString("api_base_url", "http://127.0.0.1:1/");
        DataManager.init(app);
    }

    private ArrayList<NavigationItem> drawerItems(String... roles) {
        User user = User.getDefaultUser();
        user.setRoleList(Arrays.asList(roles));
        return NavigationItem.getDrawerNavigationFromModuleList(DataManager.getPayload().getPartnerClient().getModules(), user, app);
    }

    private String describe(String... roles) {
        String text = "";
        for (NavigationItem item : drawerItems(roles)) {
            // Rows with no name, such as dividers and padding, appear as their item type.
            text += (item.getName() != null ? item.getName() : item.getItemType()) + " ";
        }
        return text.trim();
    }

    @Test
    public void drawerOrderFiltersAndPositions() {
        NavigationItem.setEnableDebugView(false);
        // Events is hidden from the drawer, Members needs the role, Notifications has a system type
        assertEquals("Home News DIVIDER Refresh Settings Help About PADDING", describe("Unknown"));

        NavigationItem.setEnableDebugView(true);
        // Turning sandbox on in the payload, together with debug view, appends Debug, a divider
        // and Exit sandbox. The Member role adds Members after News.
        editStoredPayload("\"sandbox\":false", "\"sandbox\":true");
        assertEquals("Home News Members DIVIDER Refresh Settings Help About Debug DIVIDER Exit sandbox PADDING",
                describe("Member"));

        // positions count the header row
        DrawerNavigationAdapter adapter = new DrawerNavigationAdapter(app, R.layout.drawer_list_item, drawerItems("Unknown"));
        // Module 11 (News) sits at 2 after the header and Home. Module 13 (Members) is missing for
        // Unknown, giving -1. After updateList with the Member role it sits at 3.
        assertEquals(2, adapter.getPositionOfModuleInList(11));
        assertEquals(-1, adapter.getPositionOfModuleInList(13));
        adapter.updateList(drawerItems("Member"));
        assertEquals(3, adapter.getPositionOfModuleInList(13));
    }

    @Test
    public void newBadgeOnlyForLoadedModulesNotYetOpened() {
        app.startRefresh();
        TestSupport.waitFor(() -> app.isReady() && ModuleRules.areModulesUpToDate());
        // Marks News as opened, so it should show no new badge.
        app.addVisitedPcmId(11);
        ArrayList<PartnerClientModule> modules = new ArrayList<>(DataManager.getPayload().getPartnerClient().getModules());
        // "Soon" uses IDs that are not in the payload, so it has nothing loaded.
        modules.add(new Gson().fromJson("{\"ID\":99,\"moduleID\":999,\"name\":\"Soon\",\"roleObject\":{}}", PartnerClientModule.class));
        // News (opened), Events, Soon (not downloaded)
        ArrayList<NavigationItem> items = NavigationItem.getModuleNavigationFromModuleList(modules, app.getUser(), true, false);
        HomeModuleGridAdapter grid = new HomeModuleGridAdapter(app, R.layout.home_module_grid_item, items);
        DrawerNavigationAdapter drawer = new DrawerNavigationAdapter(app, R.layout.drawer_list_item, items);
        String seen = "";
        for (int i = 0; i < 3; i++) {
            // A null parent is enough for getView here.
            View tile = grid.getView(i, null, null);
            seen += shown(tile, R.id.home_module_grid_item_new_badge) + shown(tile, R.id.home_module_grid_item_loading)
                    + shown(drawer.getView(i, null, null), R.id.drawer_list_item_new_badge) + " ";
        }
        // per item: tile badge, tile spinner, drawer row badge
        assertEquals("--- +-+ -+- ", seen);
    }

    private static String shown(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE ? "+" : "-";
    }

    @Test
    public void themeColorsFallBackToBuiltInDefaults() {
        // Rewrites the accentColor key into two colour entries followed by a key "x", so the old
        // accent value now belongs to "x" and accentColor is gone.
        editStoredPayload("\"theme.accentColor\"", "\"theme.loadingColor\":\"#00FF00\",\"theme.defaultLoadingColor\":\"#00FF00\",\"x\"");
        assertEquals(Color.GREEN, ThemeColors.getLoadingColor());
        // With no accent in the payload, the badge background falls back to the app's colour
        // resource.
        assertEquals(app.getColor(R.color.badge_background), ThemeColors.getBadgeBackgroundColor());
        // The default loading colour comes from the resource even though the payload now sets it.
        assertEquals(app.getColor(R.color.default_loading), ThemeColors.getDefaultLoadingColor());
    }
}
