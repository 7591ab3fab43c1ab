/*
 * Keeps one shared instance that fetches geofence definitions from the server and registers them
 * with Google Play services, then reports region events back. `start()` first checks three gates
 * (payload allows offline GPS, the send-location preference is on, a location permission is
 * granted). It then fetches the definitions with Volley and keeps them in memory and in
 * preferences. After that it connects a `GoogleApiClient`, whose `onConnected` requests fused
 * location updates for `LocationUpdateHandler`, registers circular geofences and subscribes to
 * Nearby BLE beacon messages. `setContext` must run before `start`, because the gate checks,
 * queues and PendingIntents all use that context.
 */
package com.cyretra.essenzaapp.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.cyretra.essenzaapp.data.manager.DataManager;
import com.cyretra.essenzaapp.data.models.core.GeofenceModel;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.cyretra.essenzaapp.requests.GeofencesDataRequest;
import com.cyretra.essenzaapp.requests.RegionEventRequest;
import com.cyretra.essenzaapp.util.Logger;
import com.cyretra.essenzaapp.util.PreferenceStore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.nearby.messages.MessageFilter;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.sofe.mobileup.R;

public class GeofenceManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Marked volatile so the double-checked locking in `getInstance` never hands another thread a
     * reference to a half-built instance.
     */
    private static volatile GeofenceManager instance = null;

    /**
     * Set only through `setContext`. It is dereferenced by the preference gate, the Volley queue
     * and every PendingIntent, so starting before it is set fails once the payload checks pass.
     */
    private Context context;

    /**
     * Passed unchanged to `RegionEventRequest` by `informRegionEvent`, which tells the server
     * which way the device crossed a region.
     */
    public enum GeofenceTransition {
        ENTERED,
        EXITED
    }

    /**
     * Provides the entry point to Google Play services.
     */
    private GoogleApiClient client;

    /**
     * Stores the PendingIntent used to request geofence monitoring.
     */
    private PendingIntent geofencePendingIntent;

    /**
     * Rebuilt from scratch by `registerGeofences` on each registration and read by
     * `buildGeofencingRequest`. It holds only the circular, non-beacon regions.
     */
    private List<Geofence> geofences = new ArrayList<Geofence>();

    /**
     * Null until a fetch response arrives or `getGeofences` loads the cache. It is also set to
     * null when the server response itself is null, and then `registerGeofences` does nothing.
     */
    private List<GeofenceModel> geofenceModels = null;

    /**
     * get Instance (thread safe)
     *
     * @return registered instance
     */
    private static GeofenceManager getInstance() {
        // The first check skips locking once the instance exists. The second check inside the lock
        // stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (GeofenceManager.class) {
                if (instance == null) {
                    instance = new GeofenceManager();
                }

            }
        }

        return instance;
    }

    public static void setContext(Context context) {
        getInstance().context = context;
    }

    /**
     * Only starts the asynchronous fetch. Connecting and registering happen later, from the
     * response callback, so nothing is registered when this returns.
     */
    public static void start() {
        getInstance().initialize();
    }

    /**
     * Leaves the client object in place, so a later `start` reuses and reconnects it.
     */
    public static void stop() {
        // Until connectClient has created the client there is nothing to disconnect.
        getInstance().disconnectClient();
    }

    /**
     * Requests the geofence data when the location api may be used
     */
    private void initialize() {
        if (!isLocationApiAvailable()) {
            return;
        }
        requestGeofenceData();
    }

    /**
     * Applies the three gates in order and returns false at the first that fails. It runs again in
     * `connectClient`, so a setting turned off while the fetch was in flight still stops the
     * connection.
     */
    private boolean isLocationApiAvailable() {
        if (!DataManager.isPayloadReady() || !DataManager.getPayload().getAppSettings().isAllowOfflineGPS()) {
            Logger.info("EssenzaLocationProvider", "Payload isn't ready, or GPS isn't allowed - not going to set up the location api client.");
            return false;
        }

        // A missing preference counts as false, so location sharing stays off until it is
        // explicitly enabled.
        if (!PreferenceStore.getBoolean(context.getString(R.string.pref_sendLocationToApi), false)) {
            Logger.info("EssenzaLocationProvider", "pref_sendLocationToApi is false or not set - not going to set up the location api client.");
            return false;
        }

        if (isLocationPermissionDenied(context)) {
            Logger.info("EssenzaLocationProvider", "API 23 permissions not granted for location - not going to set up the location api client.");
            return false;
        }
        return true;
    }

    /**
     * Creates a Google Play Services API client and connects to the Geofence API
     */
    private void connectClient() {
        if (!isLocationApiAvailable()) {
            return;
        }

        // When an existing client returns true from isConnected(), the connect call is skipped and geofences
        // and beacons are re-registered with the current data. Location updates are requested only
        // from the onConnected callback, not on this path.
        if (client != null && client.isConnected()) {
            registerGeofences();
            subscribeBeacons();
            return;
        }

        // The client is built once and reused. Later calls only reconnect it or, when it is
        // already connected, re-register.
        if (client == null) {
            client = new GoogleApiClient.Builder(context, this, this)
                    .addApi(LocationServices.API)
                    .addApi(com.google.android.gms.nearby.Nearby.MESSAGES_API, new com.google.android.gms.nearby.messages.MessagesOptions.Builder()
                            .setPermissions(com.google.android.gms.nearby.messages.NearbyPermissions.BLE)
                            .build())
                    .build();
        }
        // Registration continues in the onConnected callback. Connection failure or suspension is
        // only logged.
        client.connect();
    }

    /**
     * Reports denied only when both fine and coarse location are ungranted. Either permission
     * alone lets setup continue.
     */
    public static boolean isLocationPermissionDenied(Context context) {
        return (android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) &&
                (android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED);
    }

    private void disconnectClient() {
        if (client != null) {
            client.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Logger.info("EssenzaLocationProvider", "In onConnected...");
        // Runs on every successful connection, so a reconnect after `stop` renews the location
        // request and replaces both registrations with the current data.
        requestLocationUpdates();
        registerGeofences();
        subscribeBeacons();
    }

    /**
     * Builds the beacon filter from `getGeofences`, so it can fall back to cached definitions when
     * none are held in memory.
     */
    private void subscribeBeacons() {

        Logger.debug("EssenzaLocationProvider", "Beacons : Subscribing for background updates.");

        final SubscribeOptions options = new SubscribeOptions.Builder()
                .setStrategy(Strategy.BLE_ONLY)
                .setFilter(buildBeaconFilter())
                .build();
        // The existing subscription for this PendingIntent is removed first. Subscribing happens
        // only inside that callback when status.isSuccess() is true, so the two calls never overlap.
        com.google.android.gms.nearby.Nearby.Messages.unsubscribe(client, getBeaconPendingIntent())
                .setResultCallback(new ResultCallback<Status>() {

                    @Override
                    public void onResult(Status status) {
                        Logger.info("EssenzaLocationProvider", "Beacons : un-subscribe - " + status.getStatusMessage());
                        if (status.isSuccess()) {
                            // Subscribe for Nearby messages.
                            com.google.android.gms.nearby.Nearby.Messages.subscribe(client, getBeaconPendingIntent(), options)
                                    .setResultCallback(new ResultCallback<Status>() {

                                        @Override
                                        public void onResult(Status status) {
                                            Logger.info("EssenzaLocationProvider", "Beacons : subscribe - " + status.getStatusMessage());
                                        }

                                    });
                        }
                    }

                });

    }

    /**
     * Always includes this app's own message types. It then adds one Eddystone namespace for each
     * beacon model whose id passes `isValidBeaconId`. A null instance makes the filter match every
     * beacon instance in that namespace.
     */
    private MessageFilter buildBeaconFilter() {
        MessageFilter.Builder mfBuilder = new MessageFilter.Builder();
        mfBuilder.includeAllMyTypes();
        for (GeofenceModel fenceModel : getGeofences()) {
            if (fenceModel.isBeacon() && isValidBeaconId(fenceModel.getEddystoneBeaconID())) {
                try {
                    //make sure that the id is valid. if it's invalid prevent crash. ignore.
                    mfBuilder.includeEddystoneUids(fenceModel.getEddystoneBeaconID(), null);
                } catch (IllegalArgumentException iae) {
                    iae.printStackTrace();
                }
            }
        }
        return mfBuilder.build();
    }

    /**
     * Twenty hex characters is the length of a 10-byte Eddystone namespace. For example,
     * "0123456789abcdef0123" passes, while a 19-character id, null, or one containing 'g' is
     * skipped.
     */
    private boolean isValidBeaconId(String id) {
        return id != null && isHexString(id) && id.length() == 20;
    }

    private boolean isHexString(String s) {
        // `matches` tests the whole string, and `+` needs at least one character, so an empty
        // string is rejected.
        return s.matches("[0-9A-Fa-f]+");
    }

    /**
     * The same component, request code 0 and `FLAG_UPDATE_CURRENT` produce an equivalent
     * PendingIntent on every call. That lets the unsubscribe in `subscribeBeacons` remove the
     * subscription made by an earlier call.
     */
    private PendingIntent getBeaconPendingIntent() {
        Intent messageReceiver = new Intent(context, BeaconMessageReceiver.class);
        return PendingIntent.getBroadcast(context, 0, messageReceiver, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Each setting falls back to a default when the payload or its settings are missing, or when
     * the value is zero or negative: 500 m, 5 min fastest and 15 min normal. For example, settings
     * of 0 m, 10 min and 0 min give 500 m, a fastest interval of 600000 ms and an interval of
     * 900000 ms.
     */
    private void requestLocationUpdates() {
        MobileAppPayload payload = DataManager.getPayload();

        final int meters;
        final long minimumMinutes;
        final long milliseconds;
        final long maximumMinutes;

        if (payload == null || payload.getAppSettings() == null) {
            meters = 500;
            minimumMinutes = 5;
            // `minimumMinutes` is a long, so the product is computed in long arithmetic.
            milliseconds = minimumMinutes * 60 * 1000;
            maximumMinutes = 15;
        } else {
            if (payload.getAppSettings().getMinimumDeviceLocationMetersToReport() > 0) {
                meters = payload.getAppSettings().getMinimumDeviceLocationMetersToReport();
            } else {
                meters = 500;
            }
            if (payload.getAppSettings().getMinimumDeviceLocationMinutesToReport() > 0) {
                minimumMinutes = payload.getAppSettings().getMinimumDeviceLocationMinutesToReport();
            } else {
                minimumMinutes = 5;
            }
            milliseconds = minimumMinutes * 60 * 1000;
            if (payload.getAppSettings().getMaximumDeviceLocationMinutesToReport() > 0) {
                maximumMinutes = payload.getAppSettings().getMaximumDeviceLocationMinutesToReport();
            } else {
                maximumMinutes = 15;
            }
        }

        Logger.info("EssenzaLocationProvider", String.format("Connected to google play services api for location services, about to call " +
                "LocationServices.FusedLocationApi.requestLocationUpdates with meters: %d, minimumMinutes: %d, maximumMinutes: %d", meters, minimumMinutes, maximumMinutes));

        // The normal interval comes from the maximum minutes and the fastest interval from the
        // minimum minutes. With the defaults, updates are requested every 15 minutes, come no more
        // often than every 5 minutes, and need at least 500 m of movement.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(102)
                .setInterval(maximumMinutes * 60 * 1000)
                .setFastestInterval(milliseconds)
                .setSmallestDisplacement(meters);

        Intent intent = new Intent(context, LocationUpdateHandler.class);
        // Built from the same intent each time, so a repeated request on reconnect replaces the
        // earlier one instead of adding a second delivery target.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        LocationServices.FusedLocationApi.requestLocationUpdates(client, locationRequest, pendingIntent);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Logger.warn("EssenzaLocationProvider", "Connection suspended to google play services api");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Logger.warn("EssenzaLocationProvider", "Error connecting to google play services api");
    }

    /**
     * Reads the stored payload and the euid, and makes no request when either is missing. Each
     * call creates its own queue, and both callbacks stop it once the single request finishes.
     */
    private void requestGeofenceData() {
        final MobileAppPayload payload = DataManager.getStoredPayload();
        final String euid = DataManager.getEuid();

        if (payload == null || payload.getPartnerClient() == null || euid == null || euid.isEmpty()) {
            Logger.warn("EssenzaLocationProvider", "Payload or euid is null, cannot make api call - GeofencesDataRequest");
            return;
        }

        // instantiate a RequestQueue
        final RequestQueue requestQueue = Volley.newRequestQueue(context);

        GeofencesDataRequest request = new GeofencesDataRequest(true, euid, payload, new com.android.volley.Response.Listener<List<GeofenceModel>>() {
            @Override
            public void onResponse(List<GeofenceModel> response) {
                Logger.info("EssenzaLocationProvider", String.format(Locale.getDefault(), "GeofencesDataRequest onResponse, geofence count: %d", response != null ? response.size() : 0));

                geofenceModels = response;
                cacheGeofenceData(response);
                requestQueue.stop();
                // Connecting only after the response is stored makes `registerGeofences` and
                // `subscribeBeacons` use the freshly fetched list.
                connectClient();
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Logger.error("EssenzaLocationProvider", "Error GeofencesDataRequest. Message: " + volleyError.getMessage(), volleyError.getCause());
                requestQueue.stop();
            }
        });
        requestQueue.add(request);
    }

    private void cacheGeofenceData(List<GeofenceModel> geofenceData) {
        // Uses the same key that `loadCachedGeofenceData` reads, so a later process can restore
        // the definitions without a network call.
        PreferenceStore.putString("GEOFENCE_DATA_CACHE_KEY", GeofenceModel.toJsonString(geofenceData));
    }

    private static List<GeofenceModel> loadCachedGeofenceData() {
        String cachedGeofenceData = PreferenceStore.getString("GEOFENCE_DATA_CACHE_KEY");
        return GeofenceModel.getFromJsonString(cachedGeofenceData);
    }

    /**
     * Returns early when nothing has been fetched, which also leaves earlier registrations in
     * place. Each non-beacon model becomes one region whose request id is the model id as a
     * string, the value that identifies the region in triggered transition events.
     */
    private void registerGeofences() {
        if(geofenceModels == null)return;
        geofences.clear();

        for (GeofenceModel model : geofenceModels) {
            if(model.isBeacon())continue;
            geofences.add(new Geofence.Builder()
                    .setRequestId(String.valueOf(model.getiD()))
                    .setCircularRegion(model.getGeofencesShapeData().getCenter().getLat(),
                            model.getGeofencesShapeData().getCenter().getLng(),
                            model.getGeofencesShapeData().getRadius().floatValue())
                    .setExpirationDuration(-1L)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());
        }

        addGeofences();
    }

    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(1);
        builder.addGeofences(geofences);
        return builder.build();
    }

    /**
     * The cached PendingIntent is the same object for both `removeGeofences` and `addGeofences`,
     * so removal targets exactly what was added before.
     */
    private PendingIntent getGeofenceTransitionPendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
        geofencePendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return geofencePendingIntent;
    }

    /**
     * The add runs inside the removal callback whatever the removal status was. When the list is
     * empty, for example when every model is a beacon, the old regions are removed and nothing
     * replaces them.
     */
    private void addGeofences() {

        // Remove the geofences registered with this pending intent before adding the current ones.
        LocationServices.GeofencingApi.removeGeofences(
                client,
                getGeofenceTransitionPendingIntent()
        ).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status result) {
                if (!geofences.isEmpty()) {
                    try {
                        // Issue the request to add geofences.
                        LocationServices.GeofencingApi.addGeofences(
                                client,
                                // The GeofenceRequest object.
                                buildGeofencingRequest(),
                                // A pending intent that that is reused when calling removegeofences(). This
                                // pending intent is used to generate an intent when a matched geofence
                                // transition is observed.
                                getGeofenceTransitionPendingIntent()
                        ).setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                Logger.debug("EssenzaLocationProvider", "onResult: " + status);
                            }
                        });
                    } catch (SecurityException securityException) {
                        // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
                        securityException.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Static and given its own context, so it can report a transition without the singleton having
     * been started. It checks the same payload and euid gate as `requestGeofenceData`.
     */
    public static void informRegionEvent(Context context, String regionId, GeofenceTransition geofenceTransition) {
        final MobileAppPayload payload = DataManager.getStoredPayload();
        final String euid = DataManager.getEuid();

        if (payload == null || payload.getPartnerClient() == null || euid == null || euid.isEmpty()) {
            Logger.warn("EssenzaLocationProvider", "Payload or euid is null, cannot make api call - InformRegionEventRequest ");
            return;
        }

        // instantiate a RequestQueue
        final RequestQueue requestQueue = Volley.newRequestQueue(context);

        RegionEventRequest request = new RegionEventRequest(geofenceTransition, regionId, euid, payload, new com.android.volley.Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                Logger.info("EssenzaLocationProvider", "InformRegionEventRequest onResponse");
                requestQueue.stop();
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Logger.error("EssenzaLocationProvider", "Error InformRegionEventRequest. Message: " + volleyError.getMessage(), volleyError.getCause());
                requestQueue.stop();
            }
        });
        requestQueue.add(request);
    }

    /**
     * Loads from the preference cache only when nothing is held in memory. The returned list is
     * the same reference the manager keeps.
     */
    public static List<GeofenceModel> getGeofences() {
        if (getInstance().geofenceModels == null) {
            getInstance().geofenceModels = loadCachedGeofenceData();
        }
        return getInstance().geofenceModels;
    }

    /**
     * Maps the three codes in the switch to readable text. Any other code gives "Unknown error."
     */
    public static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case 1000:
                return "GeoFence not available";
            case 1001:
                return "Too many GeoFences";
            case 1002:
                return "Too many pending intents";
            default:
                return "Unknown error.";
        }
    }

}
