/*
 * POSTs the roles to add and remove for one device, identified by euid, and reads the answer as
 * the updated Device.
 */
package com.cyretra.essenzaapp.requests;

import com.android.volley.Response;
import com.cyretra.essenzaapp.data.models.core.Device;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** POST devices/<euid>/roles: adds and removes roles of the device; the answer is the device. */
public class DeviceRolesRequest extends GsonRequest<Device> {

    public DeviceRolesRequest(String euid, List<String> rolesToAdd, List<String> rolesToRemove,
                              Response.Listener<Device> listener, Response.ErrorListener errorListener) {
        // Uri.encode escapes the euid, so characters such as "/" or spaces cannot change the path.
        super(Method.POST, "devices/" + Uri.encode(euid) + "/roles", new Body(rolesToAdd, rolesToRemove), Device.class,
                listener, errorListener);
    }

    /**
     * Body object that GsonRequest serializes to JSON through JsonSerializer.
     */
    private static class Body {
        private final List<String> rolesToAdd;
        private final List<String> rolesToRemove;

        Body(List<String> rolesToAdd, List<String> rolesToRemove) {
            // Null lists are replaced with empty ones, so the body never carries a null list.
            this.rolesToAdd = rolesToAdd == null ? new ArrayList<String>() : rolesToAdd;
            this.rolesToRemove = rolesToRemove == null ? new ArrayList<String>() : rolesToRemove;
        }
    }
}
