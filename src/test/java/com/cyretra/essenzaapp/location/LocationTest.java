/*
 * Checks the location features against the stub API. MainActivity or LocationController.start is
 * expected to register geofences, beacon namespaces and a location request built from payload
 * numbers, and shutting down before the geofence data arrives must not throw. Beacon messages and
 * geofence transitions must post region events for this device, and location updates are posted
 * only when a payload allows it and the setting is on. Each test first resets the GeofenceManager
 * singleton, and posted reads back what the server recorded. allow grants fine location and turns
 * on the send-location setting before the location code runs.
 */
package com.cyretra.essenzaapp.location;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.cyretra.apistub.ApiServer;
import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.ModuleLoadingTest;
import com.cyretra.essenzaapp.TestSupport;
import com.cyretra.essenzaapp.data.manager.DataManager;
import com.cyretra.essenzaapp.util.PreferenceStore;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.nearby.Nearby;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.sofe.mobileup.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @Before
    public void setUp() {
        newProcess();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Drops the GeofenceManager singleton, as a new process of the app would start without it. */
    private static void newProcess() {
        // Reflection clears the static field named instance, so the next use starts without the
        // previous in-memory state.
        ReflectionHelpers.setStaticField(GeofenceManager.class, "instance", null);
    }

    private void allow() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PreferenceStore.putBoolean(app.getString(R.string.pref_sendLocationToApi), true);
    }

    /** What the server recorded under partnerclients/1/<what>. */
    private JsonArray posted(String what) {
        // The stub's reply must be a JSON array; any other top-level value makes getAsJsonArray
        // throw IllegalStateException.
        try (InputStream in = new URL(server.getBaseUrl() + "partnerclients/1/" + what).openStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, UTF_8)).getAsJsonArray();
        } catch (IOException e) {
            // Rethrown unchecked so posted can be called inside waitFor conditions.
            throw new UncheckedIOException(e);
        }
    }

    private static Intent location(double latitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        // Longitude is fixed at 8.5, so the latitude alone tells the calls apart, as
        // locationUpdateGates does with 1, 2 and 3.
        location.setLongitude(8.5);
        return new Intent().putExtra("com.google.android.location.LOCATION", location);
    }

    @Test
    public void mainActivityRegistersFencesBeaconsAndUpdates() {
        server = TestSupport.startServer();
        allow();
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor(() -> GeofenceManager.getGeofences() != null);

        List<Geofence> fences = LocationServices.GeofencingApi.getGeofences();
        // The stub data gives a single fence, request id 5 with radius 100.
        assertEquals(1, fences.size());
        assertEquals("5", fences.get(0).getRequestId());
        assertEquals(100f, fences.get(0).getRadius(), 0);
        assertEquals(Arrays.asList("0123456789abcdef0123"),
                Nearby.Messages.getSubscribeOptions().getFilter().getEddystoneNamespaces());
        LocationRequest request = LocationServices.FusedLocationApi.getLocationRequest();
        // The stub payload holds 0 for both report numbers and yields 500 and 15 minutes here;
        // registrationUsesPayloadNumbersAndValidBeaconIds edits them to 50 and 10 and gets those
        // values instead.
        assertEquals(500f, request.getSmallestDisplacement(), 0);
        assertEquals(5 * 60000, request.getFastestInterval());
        assertEquals(15 * 60000, request.getInterval());
    }

    @Test
    public void shutdownBeforeGeofenceDataArrives() {
        server = TestSupport.startServer();
        allow();
        PreferenceStore.putString("api_base_url", "http://127.0.0.1:1/"); // the geofence data never arrives
        // MainActivity starts the location setup with the broken URL already stored, so
        // onTerminate runs while the geofence request is still unanswered.
        Robolectric.buildActivity(MainActivity.class).setup();
        app.onTerminate(); // must not throw
    }

    @Test
    public void registrationUsesPayloadNumbersAndValidBeaconIds() throws IOException {
        // The edits are (file, pattern, replacement) triples; the bracket is escaped because
        // replaceFirst takes a regular expression, and replacing the first [ puts four beacon
        // entries at the head of the geofence list.
        server = ModuleLoadingTest.serve(Files.createTempDirectory("api"),
                "payload.json", "MetersToReport\": 0", "MetersToReport\": 50",
                "payload.json", "ximumDeviceLocationMinutesToReport\": 0", "ximumDeviceLocationMinutesToReport\": 10",
                "geofences.json", "\\[", "[{\"iD\":7,\"beacon\":true,\"eddystoneBeaconID\":\"ABCDEF0123456789ABCD\"},"
                        + "{\"iD\":8,\"beacon\":true,\"eddystoneBeaconID\":\"0123\"},"
                        + "{\"iD\":9,\"beacon\":true,\"eddystoneBeaconID\":\"0123456789abcdef012g\"},"
                        + "{\"iD\":10,\"beacon\":true},");
        allow();
        LocationController.start(app);
        TestSupport.waitFor(() -> GeofenceManager.getGeofences() != null);

        // Entry 7's id is expected lowercased, followed by the stock beacon's namespace; the short
        // id, the id with a non-hex character and the entry without an id are left out.
        assertEquals(Arrays.asList("abcdef0123456789abcd", "0123456789abcdef0123"),
                Nearby.Messages.getSubscribeOptions().getFilter().getEddystoneNamespaces());
        LocationRequest request = LocationServices.FusedLocationApi.getLocationRequest();
        assertEquals(50f, request.getSmallestDisplacement(), 0);
        // The fastest interval stays at 5 minutes while the interval follows the edited 10.
        assertEquals(5 * 60000, request.getFastestInterval());
        assertEquals(10 * 60000, request.getInterval());
    }

    @Test
    public void transitionsAndBeaconsPostRegionEvents() throws Exception {
        server = TestSupport.startServer();
        allow();
        LocationController.start(app);
        TestSupport.waitFor(() -> GeofenceManager.getGeofences() != null);
        newProcess(); // the receiver finds the beacon in the cached geofences

        BeaconMessageReceiver receiver = new BeaconMessageReceiver();
        // A beacon message starting with the namespace of region 6 is expected to post ENTERED
        // when found and EXITED when lost; the message starting with ffff matches no fence and
        // posts nothing.
        receiver.onReceive(app, new Intent().putExtra("nearby.found", "0123456789abcdef0123000000000001"));
        receiver.onReceive(app, new Intent().putExtra("nearby.lost", "0123456789abcdef0123000000000001"));
        receiver.onReceive(app, new Intent().putExtra("nearby.found", "ffffffffffffffffffff000000000001"));
        // An exit transition for fence 5, built with the extra keys the service reads in this
        // test.
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, new Intent()
                .putExtra("gms.transition", Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra("gms.request_ids", new String[]{"5"})).create().handleIntent();
        // An error intent is expected to post nothing and only log the message asserted below.
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, new Intent()
                .putExtra("gms.error_code", 1001)).create().handleIntent();
        // Three events: two from the region 6 beacon and one from fence 5.
        TestSupport.waitFor(() -> posted("regionevents").size() == 3);

        Set<String> events = new HashSet<>();
        for (JsonElement e : posted("regionevents")) {
            JsonObject event = e.getAsJsonObject();
            assertEquals(DataManager.getEuid(), event.get("euid").getAsString());
            // Collected in a set, as the order of the posts is not asserted.
            events.add(event.get("regionId").getAsString() + " " + event.get("transition").getAsString());
        }
        assertEquals(new HashSet<>(Arrays.asList("6 ENTERED", "6 EXITED", "5 EXITED")), events);
        assertEquals("Too many GeoFences",
                ShadowLog.getLogsForTag("EssenzaLocationProvider:GeofenceTransitionsIntentService").get(0).msg);
    }

    @Test
    public void locationUpdateIsPosted() {
        server = TestSupport.startServer();
        allow();
        LocationUpdateHandler handler = Robolectric.buildIntentService(LocationUpdateHandler.class).create().get();
        // onHandleIntent runs on its own thread so waitFor can keep the main looper going until it
        // ends.
        Thread thread = new Thread(() -> handler.onHandleIntent(location(47.5)));
        thread.start();
        TestSupport.waitFor(() -> !thread.isAlive());

        JsonObject update = posted("locations").get(0).getAsJsonObject();
        assertEquals(DataManager.getEuid(), update.get("euid").getAsString());
        assertEquals(47.5, update.get("latitude").getAsDouble(), 0);
        assertEquals(8.5, update.get("longitude").getAsDouble(), 0);
    }

    @Test
    public void locationUpdateGates() throws IOException {
        LocationUpdateHandler handler = Robolectric.buildIntentService(LocationUpdateHandler.class).create().get();
        allow();
        // With no payload stored yet, the update is expected to be dropped without throwing.
        handler.onHandleIntent(location(1)); // no payload stored yet
        server = ModuleLoadingTest.serve(Files.createTempDirectory("api"),
                "payload.json", "\"allowOfflineGPS\": true", "\"allowOfflineGPS\": false");
        handler.onHandleIntent(location(2));
        assertEquals(0, posted("locations").size());
        server.stop();
        server = TestSupport.startServer();
        // With the stock payload, turning the setting off alone must keep the update at latitude 3
        // from being posted.
        PreferenceStore.putBoolean(app.getString(R.string.pref_sendLocationToApi), false);
        handler.onHandleIntent(location(3));
        assertEquals(0, posted("locations").size());
    }
}
