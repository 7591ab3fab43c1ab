/*
 * Reports that the device entered or left a geofence or beacon region as a POST with a small JSON
 * map of device id, region id and transition name; no response body is expected.
 */
package com.cyretra.essenzaapp.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.cyretra.essenzaapp.location.GeofenceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * POST partnerclients/{id}/regionevents : the device entered or left a geofence or beacon region.
 */
public class RegionEventRequest extends GsonRequest<Void> {
    public RegionEventRequest(GeofenceManager.GeofenceTransition transition, String regionId, String euid,
                              MobileAppPayload payload, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, "partnerclients/" + payload.getPartnerClient().getId() + "/regionevents",
                body(euid, regionId, transition), Void.class, listener, errorListener);
    }

    /**
     * The transition is sent as its enum constant name, and a null euid or regionId is still put
     * in the map.
     */
    private static Map<String, String> body(String euid, String regionId, GeofenceManager.GeofenceTransition transition) {
        Map<String, String> body = new HashMap<String, String>();
        body.put("euid", euid);
        body.put("regionId", regionId);
        body.put("transition", transition.name());
        return body;
    }
}
