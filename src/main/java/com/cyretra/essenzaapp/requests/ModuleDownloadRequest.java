/*
 * Downloads one module's zip archive, writes it to a given file and then hands the module object,
 * not the bytes, to the listener. The file is written while Volley parses the response, so a
 * failed write becomes an error for the error listener instead.
 */
package com.cyretra.essenzaapp.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.cyretra.essenzaapp.util.PreferenceStore;

import java.io.File;
import java.io.IOException;

/**
 * Downloads modules/<moduleID>.zip into the given file and delivers the module.
 */
public class ModuleDownloadRequest extends Request<PartnerClientModule> {

    private final PartnerClientModule module;
    private final File zipFile;
    private final Response.Listener<PartnerClientModule> listener;

    public ModuleDownloadRequest(File zipFile, PartnerClientModule module, Response.Listener<PartnerClientModule> listener, Response.ErrorListener errorListener) {
        // Extends Volley's Request directly rather than GsonRequest, so the absolute URL is built
        // here, e.g. base URL + modules/12.zip.
        super(Method.GET, PreferenceStore.getApiBaseUrl() + "modules/" + module.getModuleID() + ".zip", errorListener);
        this.module = module;
        this.zipFile = zipFile;
        this.listener = listener;
        // With caching off, each download fetches the archive anew and Volley's cache keeps no
        // copy of it.
        setShouldCache(false);
    }

    @Override
    protected Response<PartnerClientModule> parseNetworkResponse(NetworkResponse response) {
        try {
            // Runs on Volley's network thread, so the disk write stays off the main thread; the
            // null cache entry matches caching being off.
            AssetDownloadRequest.saveFile(zipFile, response.data);
            return Response.success(module, null);
        } catch (IOException e) {
            return Response.error(new VolleyError(e));
        }
    }

    @Override
    protected void deliverResponse(PartnerClientModule response) {
        // Volley's default delivery calls this on the main thread with the module passed to the
        // constructor.
        listener.onResponse(response);
    }
}
