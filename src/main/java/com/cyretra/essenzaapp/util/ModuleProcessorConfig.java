/*
 * Immutable bundle of what ModuleProcessor needs: the Volley queue, the context, the success and
 * error listeners for module and asset downloads, the two ready listeners and the asset version
 * map. Getters return the stored references as they are, so the caller and the processor share the
 * same objects.
 */
package com.cyretra.essenzaapp.util;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.cyretra.essenzaapp.data.models.core.Asset;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.cyretra.essenzaapp.listeners.ReadyListener;

import java.util.concurrent.ConcurrentHashMap;

public class ModuleProcessorConfig {

    /**
     * Every module and asset download request is added to this queue.
     */
    private final RequestQueue requestQueue;
    /**
     * Tags the queued requests and locates the storage directory.
     */
    private final Context context;
    private final Response.ErrorListener moduleErrorListener;
    /**
     * Given to each ModuleDownloadRequest; receives the module once its zip is written.
     */
    private final Response.Listener<PartnerClientModule> moduleListener;
    private final Response.ErrorListener assetErrorListener;
    /**
     * Given to each asset download request.
     */
    private final Response.Listener<Asset> assetListener;
    /**
     * Called by ModuleProcessor.start only when no module download was queued.
     */
    private final ReadyListener moduleReadyListener;
    /**
     * Passed to Asset.isDownloaded to decide which assets to fetch; the instance is shared, not
     * copied.
     */
    private final ConcurrentHashMap<Integer, Integer> assetVersions;
    /**
     * Called by ModuleProcessor.start only when no asset download was queued.
     */
    private final ReadyListener assetsReadyListener;

    public ModuleProcessorConfig(RequestQueue requestQueue, Context context,
                                 Response.ErrorListener moduleErrorListener,
                                 Response.Listener<PartnerClientModule> moduleListener,
                                 Response.ErrorListener assetErrorListener,
                                 Response.Listener<Asset> assetListener,
                                 ReadyListener moduleReadyListener,
                                 ConcurrentHashMap<Integer, Integer> assetVersions,
                                 ReadyListener assetsReadyListener) {
        this.requestQueue = requestQueue;
        this.context = context;
        this.moduleErrorListener = moduleErrorListener;
        this.moduleListener = moduleListener;
        this.assetErrorListener = assetErrorListener;
        this.assetListener = assetListener;
        this.moduleReadyListener = moduleReadyListener;
        this.assetVersions = assetVersions;
        this.assetsReadyListener = assetsReadyListener;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public Context getContext() {
        return context;
    }

    public Response.ErrorListener getModuleErrorListener() {
        return moduleErrorListener;
    }

    public Response.Listener<PartnerClientModule> getModuleListener() {
        return moduleListener;
    }

    public Response.ErrorListener getAssetErrorListener() {
        return assetErrorListener;
    }

    public Response.Listener<Asset> getAssetListener() {
        return assetListener;
    }

    public ReadyListener getModuleReadyListener() {
        return moduleReadyListener;
    }

    public ConcurrentHashMap<Integer, Integer> getAssetVersions() {
        return assetVersions;
    }

    public ReadyListener getAssetsReadyListener() {
        return assetsReadyListener;
    }
}
