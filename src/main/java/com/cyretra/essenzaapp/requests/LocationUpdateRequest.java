/*
 * Sends one device position to the API as a POST whose JSON body is the LocationUpdate, expecting
 * no response body.
 */
package com.cyretra.essenzaapp.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cyretra.essenzaapp.data.models.core.LocationUpdate;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;

/**
 * POST partnerclients/{id}/locations : one device position.
 */
public class LocationUpdateRequest extends GsonRequest<Void> {
    public LocationUpdateRequest(LocationUpdate update, MobileAppPayload payload,
                                 Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        // The payload must carry a partner client, whose id forms the path: id 7 gives
        // partnerclients/7/locations.
        super(Request.Method.POST, "partnerclients/" + payload.getPartnerClient().getId() + "/locations",
                update, Void.class, listener, errorListener);
    }
}
