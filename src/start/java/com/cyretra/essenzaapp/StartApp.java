/*
 * Runs as a Robolectric test: it starts the stub API server, builds MainActivity through its full
 * setup, waits until the application is ready and all modules are current, then until the home
 * grid and the navigation drawer have adapters, and prints every entry of both. The server is
 * stopped in finally, so it shuts down even when setup or waiting fails.
 */
package com.cyretra.essenzaapp;

import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyretra.apistub.ApiServer;
import com.cyretra.essenzaapp.data.manager.ModuleRules;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.sofe.mobileup.R;

/**
 * The start of the program (./build start): the API replacement of stubs/ and the app under
 * Robolectric against it; prints what the home screen and the drawer show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        ApiServer server = TestSupport.startServer();
        System.out.println("API replacement at " + server.getBaseUrl());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            EssenzaApplication app = TestSupport.app();
            TestSupport.waitFor(() -> app.isReady() && ModuleRules.areModulesUpToDate());
            GridView grid = activity.findViewById(R.id.home_module_grid);
            ListView drawer = activity.findViewById(R.id.navigation_drawer);
            TestSupport.waitFor(() -> grid.getAdapter() != null && drawer.getAdapter() != null);

            System.out.println("Home screen tiles:");
            print(grid.getAdapter());
            System.out.println("Drawer items:");
            print(drawer.getAdapter());
        } finally {
            server.stop();
        }
    }

    private static void print(ListAdapter adapter) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every adapter item is cast to NavigationItem; null items and items without a name
            // are skipped.
            NavigationItem item = (NavigationItem) adapter.getItem(i);
            if (item != null && item.getName() != null) {
                System.out.println("  " + item.getName() + " (" + item.getItemType() + ")");
            }
        }
    }
}
