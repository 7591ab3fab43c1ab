/*
 * An `IntentService` that receives the fused location updates requested by `GeofenceManager` and
 * posts each one to the server. Each intent is handled on the service's worker thread. The handler
 * reads the delivered `Location`, rechecks the payload, euid, offline-GPS and preference gates,
 * then sends the update through Volley. It blocks up to ten seconds for the result before stopping
 * its queue.
 */
package com.cyretra.essenzaapp.location;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.cyretra.essenzaapp.data.manager.DataManager;
import com.cyretra.essenzaapp.data.models.core.LocationUpdate;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.cyretra.essenzaapp.requests.LocationUpdateRequest;
import com.cyretra.essenzaapp.util.Logger;
import com.cyretra.essenzaapp.util.PreferenceStore;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.sofe.mobileup.R;

public class LocationUpdateHandler extends IntentService {
    public LocationUpdateHandler() {
        super("com.cyretra.essenzaapp.location.LocationUpdateHandler");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // Both utilities are initialized with this service as their context before anything below
        // logs or reads preferences.
        Logger.init(this);
        PreferenceStore.init(this);

        // The fused location API puts the delivered location under this extra key. Intents without
        // it are ignored.
        final Location location = intent.getParcelableExtra("com.google.android.location.LOCATION");
        if (location == null) {
            return;
        }

        Logger.info("EssenzaLocationProvider:LocationUpdateHandler", "got new location. Lat/Long: " +
                String.format("%s,%s", location.getLatitude(), location.getLongitude()));

        sendLocationToApi(location);
    }

    /**
     * Repeats the gates from `GeofenceManager`, so updates already queued after sharing is
     * switched off are dropped instead of sent.
     */
    private void sendLocationToApi(Location location) {
        MobileAppPayload payload = DataManager.getStoredPayload();
        String euid = DataManager.getEuid();

        if (payload == null || payload.getPartnerClient() == null || euid == null || euid.isEmpty()) {
            Logger.warn("EssenzaLocationProvider:LocationUpdateHandler", "Payload or euid is null, can't send location to api");
            return;
        }

        if (!payload.getAppSettings().isAllowOfflineGPS()) {
            Logger.warn("EssenzaLocationProvider:LocationUpdateHandler", "Payload allowOfflineGPS is false, skipping sending location to api");
            return;
        }

        if (!PreferenceStore.getBoolean(getString(R.string.pref_sendLocationToApi), false)) {
            Logger.info("EssenzaLocationProvider:LocationUpdateHandler", "pref_sendLocationToApi is false or not set - skipping sending location to api.");
            return;
        }

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // The future acts as the success listener, which lets this worker thread wait for the
        // request synchronously instead of returning before it completes.
        RequestFuture<Void> requestCompleteFuture = RequestFuture.newFuture();
        LocationUpdateRequest request = new LocationUpdateRequest(LocationUpdate.get(euid, location), payload, requestCompleteFuture, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Logger.error("EssenzaLocationProvider:LocationUpdateHandler", "Error posting location update. Message: " + volleyError.getMessage(), volleyError.getCause());
            }
        });

        // Queue the request and then wait for the result from the future.
        requestQueue.add(request);
        try {
            // A timeout, interruption or request failure is only logged. The update is not
            // retried.
            requestCompleteFuture.get(10, TimeUnit.SECONDS);
            Logger.info("EssenzaLocationProvider:LocationUpdateHandler", "Successfully finished sending location update to api");
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            Logger.error("EssenzaLocationProvider:LocationUpdateHandler", "Exception thrown while waiting for location update request. " +
                    "Message: " + e.getMessage(), e);
        } finally {
            // Runs on every path, so the per-call queue's threads are stopped even when waiting
            // fails.
            requestQueue.stop();
        }
    }
}
