/*
 * Volley request that fetches one asset from the API, writes the body to a file under the storage
 * directory at the asset's path, and delivers the asset itself. Writing happens during parsing,
 * and delivery posts an image-changed event for the hero or drawer header image before calling the
 * listener.
 */
package com.cyretra.essenzaapp.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyretra.essenzaapp.data.models.core.Asset;
import com.cyretra.essenzaapp.events.images.HeroImageChangedEvent;
import com.cyretra.essenzaapp.events.ui.HeaderImageChangedEvent;
import com.cyretra.essenzaapp.util.PreferenceStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import de.greenrobot.event.EventBus;

/**
 * Downloads assets/<path> into <storage>/<path> and delivers the asset.
 */
public class AssetDownloadRequest extends Request<Asset> {

    private final Asset asset;
    private final File file;
    private final Response.Listener<Asset> listener;

    public AssetDownloadRequest(File storageDirectory, Asset asset, Response.Listener<Asset> listener, Response.ErrorListener errorListener) {
        // Example: path "images/hero.png" requests the base URL plus "assets/images/hero.png" and
        // saves to <storage>/images/hero.png.
        super(Method.GET, PreferenceStore.getApiBaseUrl() + "assets/" + asset.getPath(), errorListener);
        this.asset = asset;
        this.file = new File(storageDirectory, asset.getPath());
        this.listener = listener;
        // Caching is off, so each request fetches the file from the network.
        setShouldCache(false);
    }

    static void saveFile(File file, byte[] data) throws IOException {
        // Creates any folders the path needs; if that fails, opening the stream throws
        // IOException.
        file.getParentFile().mkdirs();
        // try-with-resources closes the stream even when write throws; any existing file is
        // overwritten.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    @Override
    protected Response<Asset> parseNetworkResponse(NetworkResponse response) {
        try {
            // Volley parses on its network thread, so the disk write stays off the main thread.
            saveFile(file, response.data);
            // The null cache entry means nothing is cached.
            return Response.success(asset, null);
        } catch (IOException e) {
            // A write failure becomes a VolleyError and goes to the error listener, and the asset
            // is not delivered.
            return Response.error(new VolleyError(e));
        }
    }

    @Override
    protected void deliverResponse(Asset response) {
        // Runs on the main thread. Only these two exact paths post an event, and it is posted
        // before the listener is called.
        if ("images/hero.png".equals(asset.getPath())) {
            EventBus.getDefault().post(new HeroImageChangedEvent());
        } else if ("images/drawer_header.png".equals(asset.getPath())) {
            EventBus.getDefault().post(new HeaderImageChangedEvent());
        }
        listener.onResponse(response);
    }
}
