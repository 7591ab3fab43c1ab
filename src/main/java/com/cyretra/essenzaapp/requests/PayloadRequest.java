package com.cyretra.essenzaapp.requests;

import com.android.volley.Response;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;

import android.net.Uri;

/** GET payload?euid=: the payload for this device; an empty euid makes the API create a device. */
public class PayloadRequest extends GsonRequest<MobileAppPayload> {

    public PayloadRequest(String euid, Response.Listener<MobileAppPayload> listener, Response.ErrorListener errorListener) {
        // A null euid is sent as an empty value, which asks the API to create a device. The GET
        // has no body.
        super(Method.GET, "payload?euid=" + Uri.encode(euid == null ? "" : euid), null, MobileAppPayload.class,
                listener, errorListener);
    }
}
