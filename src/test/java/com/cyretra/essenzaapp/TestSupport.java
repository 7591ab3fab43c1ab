package com.cyretra.essenzaapp;

import static org.junit.Assert.assertTrue;

import com.cyretra.apistub.ApiServer;
import com.cyretra.essenzaapp.data.manager.DataManager;
import com.cyretra.essenzaapp.util.PreferenceStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Starts the API replacement for a test, points the app at it and loads the payload. */
public class TestSupport {

    public static ApiServer startServer() {
        ApiServer server = ApiServer.start(0, new File("stubs/api-data"));
        PreferenceStore.putString("api_base_url", server.getBaseUrl());
        DataManager.init(RuntimeEnvironment.getApplication());
        waitFor(() -> DataManager.isPayloadReady() && !DataManager.isRefreshingDevice());
        return server;
    }

    public static EssenzaApplication app() {
        return (EssenzaApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
