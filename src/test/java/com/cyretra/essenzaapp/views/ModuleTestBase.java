/*
 * Each test starts a local API server and a Robolectric MainActivity, then waits until the app is
 * ready and its modules are current. Tests then click a home grid tile, reach the module's Cordova
 * web view by reflection and call the Essenza plugin, whose replies collect in results. tearDown
 * stops the server that setUp started.
 */
package com.cyretra.essenzaapp.views;

import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import com.cyretra.apistub.ApiServer;
import com.cyretra.essenzaapp.AppContext;
import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.TestSupport;
import com.cyretra.essenzaapp.data.manager.ModuleRules;
import com.cyretra.essenzaapp.util.FragmentUtility;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.sofe.mobileup.R;

import java.util.ArrayList;
import java.util.List;

/** Launches the app against the API replacement; calls a module's plugin as its script would. */
abstract class ModuleTestBase {
    ApiServer server;
    MainActivity activity;
    final List<PluginResult> results = new ArrayList<>();

    @Before
    public void setUp() {
        WebViewCache.remove(11);
        WebViewCache.remove(12);
        server = TestSupport.startServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for both conditions together, so no test step runs while the app is still
        // starting.
        TestSupport.waitFor(() -> TestSupport.app().isReady() && ModuleRules.areModulesUpToDate());
        AppContext.getInstance().getPreferences().set("LoadUrlTimeoutValue", 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps the home grid tile at position; answers the module screen. */
    CordovaModuleFragment open(int position) {
        GridView grid = activity.findViewById(R.id.home_module_grid);
        TestSupport.waitFor(() -> grid.getAdapter() != null);
        // Passes a null view and id 0, so only the position tells the listener which tile was
        // clicked.
        grid.performItemClick(null, position, 0);
        return FragmentUtility.getHomePageView();
    }

    static CordovaWebViewImpl webView(CordovaModuleFragment f) {
        // Reads the field by name through reflection, so renaming it in the fragment breaks tests
        // only at run time.
        return ReflectionHelpers.getField(f, "cordovaWebView");
    }

    static SystemWebView view(CordovaModuleFragment f) {
        return (SystemWebView) webView(f).getView();
    }

    static boolean spinnerShown(CordovaModuleFragment f) {
        return f.getView().findViewById(R.id.module_loading).getVisibility() == View.VISIBLE;
    }

    void call(CordovaModuleFragment f, String action, String args) throws Exception {
        // args must be JSON array text, or the JSONArray constructor throws before the plugin
        // runs.
        webView(f).getPluginManager().getPlugin("Essenza").execute(action, new JSONArray(args),
                new CallbackContext("1", webView(f)) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                        // Collects each result in arrival order instead of passing it on to the
                        // web view.
                        results.add(result);
                    }
                });
    }

    void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Runs the main looper's pending tasks, so the back press has taken effect when this
        // returns.
        ShadowLooper.idleMainLooper();
    }
}
