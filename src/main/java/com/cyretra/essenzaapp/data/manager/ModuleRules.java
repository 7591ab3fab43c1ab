package com.cyretra.essenzaapp.data.manager;

import android.content.Context;

import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.cyretra.essenzaapp.util.AppStorage;
import com.cyretra.essenzaapp.util.JsonSerializer;
import com.cyretra.essenzaapp.util.PreferenceStore;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Installed module versions by module id, persisted in the PreferenceStore.
 */
public class ModuleRules {

    private static final String MODULE_VERSIONS_KEY = "module_versions";

    private static final Map<Integer, Integer> moduleVersions = new ConcurrentHashMap<Integer, Integer>();
    private static Context context;

    public static void init(Context ctx) {
        context = ctx;
        moduleVersions.clear();
        Map<Integer, Integer> stored = PreferenceStore.read(MODULE_VERSIONS_KEY, new TypeToken<Map<Integer, Integer>>() {});
        if (stored != null) {
            moduleVersions.putAll(stored);
        }
    }

    public static void save() {
        PreferenceStore.putString(MODULE_VERSIONS_KEY, JsonSerializer.toJson(moduleVersions));
    }

    public static void setModuleVersion(int moduleID, int version) {
        moduleVersions.put(moduleID, version);
    }

    public static boolean isModuleLoaded(int moduleID) {
        return moduleVersions.containsKey(moduleID);
    }

    public static boolean isModuleUpToDate(PartnerClientModule module) {
        Integer version = moduleVersions.get(module.getModuleID());
        return version != null && version == module.getVersion();
    }

    public static boolean areModulesUpToDate() {
        for (PartnerClientModule module : DataManager.getPayload().getPartnerClient().getModules()) {
            if (!isModuleUpToDate(module)) {
                return false;
            }
        }
        return true;
    }

    public static File getModuleDirectory(int moduleID) {
        return new File(AppStorage.getStorageDirectory(context), "modules/" + moduleID);
    }
}
