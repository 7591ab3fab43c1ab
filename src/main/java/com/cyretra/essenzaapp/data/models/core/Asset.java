package com.cyretra.essenzaapp.data.models.core;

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
}
