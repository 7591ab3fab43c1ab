package com.cyretra.essenzaapp.data.models.core;

import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The partner client whose modules, assets and settings the app shows. */
public class PartnerClient {

    private int id;
    private ArrayList<PartnerClientModule> modules = new ArrayList<>();
    private List<Asset> assets = new ArrayList<>();
    private Map<String, String> settings;

    public int getId() {
        return id;
    }

    public ArrayList<PartnerClientModule> getModules() {
        return modules;
    }

    public List<Asset> getAssets() {
        return assets;
    }

    /** The module whose ID (pcmid) is the given one, or null. */
    public PartnerClientModule getPartnerClientModuleById(int id) {
        // Matches ID (pcmid), not moduleID. If IDs repeat, the first module in list order wins.
        for (PartnerClientModule module : modules) {
            if (module.getID() == id) {
                return module;
            }
        }
        return null;
    }

    /**
     * Null when the payload has no settings map or the key has no entry.
     */
    public String getSettingValue(String key) {
        return settings == null ? null : settings.get(key);
    }

    /** True when every asset is recorded in versions (asset ID to version) at its current version. */
    public boolean areAllAssetsDownloaded(Map<Integer, Integer> versions) {
        // Without a version record nothing counts as downloaded, not even an empty asset list.
        if (versions == null) {
            return false;
        }
        // With a non-null map, an empty asset list yields true.
        for (Asset asset : assets) {
            if (!asset.isDownloaded(versions)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null user skips the role check, so any login module counts.
     */
    public boolean hasLoginPartnerClientModule() {
        return getModuleOfSystemType(PartnerClientModule.SYSTEM_TYPE_LOGIN, null) != null;
    }

    public boolean hasHomePagePartnerClientModule(User user) {
        return getHomePagePartnerClientModule(user) != null;
    }

    /** The home page module that the user's roles may see, or null. */
    public PartnerClientModule getHomePagePartnerClientModule(User user) {
        return getModuleOfSystemType(PartnerClientModule.SYSTEM_TYPE_HOME_PAGE, user);
    }

    public PartnerClientModule getNotificationHistoryPartnerClientModule() {
        return getModuleOfSystemType(PartnerClientModule.SYSTEM_TYPE_NOTIFICATION_HISTORY, null);
    }

    /**
     * A null user skips the role check. With a user, each module of the type has its role object
     * read, so it must be present. The first match in list order is returned.
     */
    private PartnerClientModule getModuleOfSystemType(String systemType, User user) {
        for (PartnerClientModule module : modules) {
            if (systemType.equals(module.getSystemType()) && (user == null
                    || user.isInRoles(module.getRoleObject().getGrant(), module.getRoleObject().getDeny(), module.getRoleObject().getView()))) {
                return module;
            }
        }
        return null;
    }
}
