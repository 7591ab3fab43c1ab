/*
 * GETs a partner client's geofences and beacons for one device and parses them into a list of
 * GeofenceModel, with caching set by the caller.
 */
package com.cyretra.essenzaapp.requests;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cyretra.essenzaapp.data.models.core.GeofenceModel;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * GET partnerclients/{id}/geofences?euid= : the partner client's geofences and beacons.
 */
public class GeofencesDataRequest extends GsonRequest<List<GeofenceModel>> {
    public GeofencesDataRequest(boolean shouldCache, String euid, MobileAppPayload payload,
                                Response.Listener<List<GeofenceModel>> listener, Response.ErrorListener errorListener) {
        // The payload must have a partner client. Example: id 12 and euid "a b" give
        // partnerclients/12/geofences?euid=a%20b.
        super(Request.Method.GET, "partnerclients/" + payload.getPartnerClient().getId() + "/geofences?euid=" + Uri.encode(euid),
                null, new TypeToken<List<GeofenceModel>>() {}.getType(), listener, errorListener);
        // Replaces the parent's default of no caching with the caller's choice.
        setShouldCache(shouldCache);
    }
}
