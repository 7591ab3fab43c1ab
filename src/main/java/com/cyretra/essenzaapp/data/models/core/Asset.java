package com.cyretra.essenzaapp.data.models.core;

import java.util.Map;

/** A file of the partner client, saved under the storage directory at its path. */
public class Asset {

    private int ID;
    private int version;
    private String path;

    public int getID() {
        return ID;
    }

    public int getVersion() {
        return version;
    }

    public String getPath() {
        return path;
    }

    /** True when versions (asset ID to version) records this asset at its current version. */
    public boolean isDownloaded(Map<Integer, Integer> versions) {
        Integer recorded = versions.get(ID);
        return recorded != null && recorded == version;
    }
}
