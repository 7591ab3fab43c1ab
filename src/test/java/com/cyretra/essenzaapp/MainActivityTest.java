/*
 * Launches MainActivity on the stub data and checks the home grid and navigation drawer, then that
 * leaving with Back and starting a new activity in the same application builds the same drawer
 * with Home checked. A stub server is started before and stopped after each test.
 */
package com.cyretra.essenzaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.ListView;

import com.cyretra.apistub.ApiServer;
import com.cyretra.essenzaapp.data.manager.ModuleRules;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;
import com.cyretra.essenzaapp.util.FragmentUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.sofe.mobileup.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ApiServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launchShowsHomeGridAndDrawer() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        EssenzaApplication app = TestSupport.app();
        // The grid and drawer are read only once the app and its modules are ready, since their
        // contents depend on the payload.
        TestSupport.waitFor(() -> app.isReady() && ModuleRules.areModulesUpToDate());

        GridView grid = activity.findViewById(R.id.home_module_grid);
        // The grid adapter can still be missing after setup, so it is awaited on its own.
        TestSupport.waitFor(() -> grid.getAdapter() != null);
        assertTrue(FragmentUtility.isHomeFragment());
        // The stub data gives two home modules, the first named News.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("News", ((NavigationItem) grid.getAdapter().getItem(0)).getName());

        ListView drawer = activity.findViewById(R.id.navigation_drawer);
        // A count above 1 waits past a drawer holding only its first entry; the full list counts
        // 10.
        TestSupport.waitFor(() -> drawer.getAdapter() != null && drawer.getAdapter().getCount() > 1);
        // header, Home, News, divider, Refresh, Settings, Help, About, Debug, padding
        assertEquals(10, drawer.getAdapter().getCount());
        assertEquals("News", ((NavigationItem) drawer.getAdapter().getItem(2)).getName());

        // Back on the home screen leaves; a new start in the running app shows the same drawer.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The first activity is taken through its lifecycle to the end before the second one is
        // built.
        controller.pause().stop().destroy();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawerAgain = again.findViewById(R.id.navigation_drawer);
        TestSupport.waitFor(() -> drawerAgain.getAdapter() != null && drawerAgain.getAdapter().getCount() > 1);
        assertEquals(10, drawerAgain.getAdapter().getCount());
        assertEquals("News", ((NavigationItem) drawerAgain.getAdapter().getItem(2)).getName());
        // Position 1 is Home in the list above, so a fresh start is expected to mark Home as
        // selected.
        assertEquals(1, drawerAgain.getCheckedItemPosition());
    }
}
