package com.cyretra.essenzaapp.data.manager;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.cyretra.essenzaapp.data.models.core.Device;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.cyretra.essenzaapp.events.data.DataChangedEvent;
import com.cyretra.essenzaapp.events.device.DeviceRefreshedEvent;
import com.cyretra.essenzaapp.events.payload.PayloadUpdatedEvent;
import com.cyretra.essenzaapp.requests.DeviceRolesRequest;
import com.cyretra.essenzaapp.requests.LogoutRequest;
import com.cyretra.essenzaapp.requests.PayloadRequest;
import com.cyretra.essenzaapp.util.JsonSerializer;
import com.cyretra.essenzaapp.util.Logger;
import com.cyretra.essenzaapp.util.PreferenceStore;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Holds the payload of the API and this device's unique id (euid), both kept in PreferenceStore so
 * that the last payload is usable when the API cannot be reached. Answers arrive on the main thread.
 */
public final class DataManager {

    private static final String TAG = "DataManager";
    private static final String PAYLOAD_KEY = "Payload_Key";
    private static final String EUID_KEY = "Euid_Key";

    private static RequestQueue requestQueue;
    private static volatile MobileAppPayload payload;
    private static volatile String euid;
    private static volatile boolean loadFailed;
    private static volatile boolean refreshing;

    private DataManager() {
    }

    /** Makes the stored payload and euid current, then refreshes the payload from the API. */
    public static void init(Context context) {
        shutdown();
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        payload = getStoredPayload();
        euid = PreferenceStore.getString(EUID_KEY);
        loadFailed = false;
        refresh();
    }

    /** Asks the API for the payload, unless a refresh is already running. */
    public static void refresh() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        requestQueue.add(new PayloadRequest(euid, new Response.Listener<MobileAppPayload>() {
            @Override
            public void onResponse(MobileAppPayload response) {
                euid = response.getDevice().getEssenzaUniqueId();
                PreferenceStore.putString(PAYLOAD_KEY, JsonSerializer.toJson(response));
                PreferenceStore.putString(EUID_KEY, euid);
                payload = response;
                loadFailed = false;
                refreshing = false;
                EventBus.getDefault().post(new PayloadUpdatedEvent());
                EventBus.getDefault().post(new DeviceRefreshedEvent());
                EventBus.getDefault().post(new DataChangedEvent());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadFailed = true;
                refreshing = false;
                Logger.error(TAG, "Error refreshing the payload. Message: " + error.getMessage(), error);
            }
        }));
    }

    public static boolean isPayloadReady() {
        return payload != null;
    }

    public static MobileAppPayload getPayload() {
        return payload;
    }

    /** The persisted payload, read on each call, for services that run without the app loaded. */
    public static MobileAppPayload getStoredPayload() {
        return PreferenceStore.read(PAYLOAD_KEY, new TypeToken<MobileAppPayload>() {});
    }

    public static String getEuid() {
        return euid != null ? euid : PreferenceStore.getString(EUID_KEY);
    }

    public static boolean hasLoadFailed() {
        return loadFailed;
    }

    public static boolean isLoggedIn() {
        return payload != null && payload.getPartnerClient() != null;
    }

    public static boolean isRefreshingDevice() {
        return refreshing;
    }

    public static boolean isSandboxMode() {
        return payload != null && payload.isSandbox();
    }

    /** Changes the device's roles through the API; onSuccess (may be null) runs once the device is stored. */
    public static void updateUserRoles(List<String> rolesToAdd, List<String> rolesToRemove, Runnable onSuccess) {
        requestQueue.add(new DeviceRolesRequest(euid, rolesToAdd, rolesToRemove, new DeviceListener(onSuccess), new DeviceErrorListener()));
    }

    /** Sets the device back to its defaults through the API; onSuccess (may be null) runs once it is stored. */
    public static void logout(Runnable onSuccess) {
        requestQueue.add(new LogoutRequest(euid, new DeviceListener(onSuccess), new DeviceErrorListener()));
    }

    public static void shutdown() {
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        refreshing = false;
    }

    private static class DeviceListener implements Response.Listener<Device> {

        private final Runnable onSuccess;

        DeviceListener(Runnable onSuccess) {
            this.onSuccess = onSuccess;
        }

        @Override
        public void onResponse(Device device) {
            payload.setDevice(device);
            PreferenceStore.putString(PAYLOAD_KEY, JsonSerializer.toJson(payload));
            EventBus.getDefault().post(new DeviceRefreshedEvent());
            EventBus.getDefault().post(new DataChangedEvent());
            if (onSuccess != null) {
                onSuccess.run();
            }
        }
    }

    private static class DeviceErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.error(TAG, "Error updating the device. Message: " + error.getMessage(), error);
        }
    }
}
