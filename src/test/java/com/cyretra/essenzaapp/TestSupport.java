/*
 * Helpers shared by the app tests: start the local API stub and wait until the app has its
 * payload, post a notification for this device to the stub, fetch the application object, and poll
 * a condition while running the main looper.
 */
package com.cyretra.essenzaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyretra.apistub.ApiServer;
import com.cyretra.essenzaapp.data.manager.DataManager;
import com.cyretra.essenzaapp.util.PreferenceStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Starts the API replacement for a test, points the app at it and loads the payload. */
public class TestSupport {

    public static ApiServer startServer() {
        return startServer(new File("stubs/api-data"));
    }

    public static ApiServer startServer(File dataDirectory) {
        ApiServer server = ApiServer.start(0, dataDirectory);
        // The base URL is stored before DataManager.init, so init already talks to this server.
        PreferenceStore.putString("api_base_url", server.getBaseUrl());
        DataManager.init(RuntimeEnvironment.getApplication());
        // Waits for the payload and for the device refresh, so a test starts with neither still
        // loading.
        waitFor(() -> DataManager.isPayloadReady() && !DataManager.isRefreshingDevice());
        return server;
    }

    /** Adds a notification to this device at the server, as the back office does. */
    public static void postNotification(ApiServer server, String message, int moduleId) throws IOException {
        HttpURLConnection post = (HttpURLConnection) new URL(server.getBaseUrl() + "devices/" + DataManager.getEuid() + "/notifications").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // The message goes into the JSON without escaping, so it must not contain quotes or
            // backslashes.
            out.write(("{\"message\":\"" + message + "\",\"moduleId\":" + moduleId + "}").getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and waits for the reply; any code but 200 fails the
        // test.
        assertEquals(200, post.getResponseCode());
    }

    public static EssenzaApplication app() {
        return (EssenzaApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // 20_000_000_000 ns is the 20 second limit; nanoTime does not jump when the wall clock is
        // changed.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            // Each round runs the main looper so work posted to it is delivered, then sleeps 10 ms
            // before checking again.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more looper run and check after the loop, so a condition met at the deadline still
        // passes and a timeout fails with the message.
        ShadowLooper.idleMainLooper();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
