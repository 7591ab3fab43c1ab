package com.cyretra.essenzaapp.util;

import android.content.Context;

import java.io.File;

public final class AppStorage {

    private AppStorage() {
    }

    /** The folder that holds the downloaded modules and assets. */
    public static File getStorageDirectory(Context context) {
        // The module zips are downloaded to modules/ inside this folder.
        return context.getFilesDir();
    }
}
