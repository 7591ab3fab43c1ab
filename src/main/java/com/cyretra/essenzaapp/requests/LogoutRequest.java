package com.cyretra.essenzaapp.requests;

import com.android.volley.Response;
import com.cyretra.essenzaapp.data.models.core.Device;

import android.net.Uri;

import java.util.HashMap;

/** POST devices/<euid>/logout: the device goes back to its defaults; the answer is the device. */
public class LogoutRequest extends GsonRequest<Device> {

    public LogoutRequest(String euid, Response.Listener<Device> listener, Response.ErrorListener errorListener) {
        // The euid is URL-encoded so it stays one path segment. The empty map is sent as the POST
        // body.
        super(Method.POST, "devices/" + Uri.encode(euid) + "/logout", new HashMap<String, Object>(), Device.class,
                listener, errorListener);
    }
}
