/*
 * Serializes any object to JSON with one shared default Gson instance, which is thread-safe.
 */
package com.cyretra.essenzaapp.util;

import com.google.gson.Gson;

public final class JsonSerializer {

    private static final Gson GSON = new Gson();

    private JsonSerializer() {
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }
}
