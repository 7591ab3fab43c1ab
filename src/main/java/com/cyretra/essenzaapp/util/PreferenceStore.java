package com.cyretra.essenzaapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.sofe.mobileup.R;

/**
 * The app's key-value store: the default SharedPreferences, which the settings screen also uses.
 */
public final class PreferenceStore {

    private static final String API_BASE_URL_KEY = "api_base_url";

    private static Context context;
    private static SharedPreferences preferences;

    private PreferenceStore() {
    }

    /**
     * Must run before any other method. Only the application context is kept, so no activity is
     * held.
     */
    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The stored JSON of key read as the token's type, or null when nothing is stored. */
    public static <T> T read(String key, TypeToken<T> type) {
        String json = getString(key);
        // The token keeps generic types such as List<Asset>, which a plain Class could not.
        return json == null ? null : new Gson().<T>fromJson(json, type.getType());
    }

    public static String getString(String key) {
        return preferences.getString(key, null);
    }

    public static void putString(String key, String value) {
        // commit writes synchronously, so the value is stored when this returns.
        preferences.edit().putString(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    /** The API's base URL, ending with "/": the stored override when set, else the string resource. */
    public static String getApiBaseUrl() {
        String url = getString(API_BASE_URL_KEY);
        // An empty stored value counts as unset and falls back to the resource.
        return url != null && !url.isEmpty() ? url : context.getString(R.string.api_base_url);
    }
}
