/*
 * Describes one partner client module: identity, package and version, icon, navigation visibility,
 * home tile colours, pinch zoom, start page and role rules. PartnerClient matches its system type
 * against the constants here to find the login, home page and notification history modules, and
 * passes its role lists to User.isInRoles to decide who sees it.
 */
package com.cyretra.essenzaapp.data.models.modules;

/**
 * One module of the partner client. ID is this partner client's module id (pcmid), moduleID the
 * id of the module package that is downloaded.
 */
public class PartnerClientModule {

    /**
     * Matched with equals, so case matters: a system type of "homepage" does not match this
     * constant.
     */
    public static final String SYSTEM_TYPE_HOME_PAGE = "HomePage";
    public static final String SYSTEM_TYPE_LOGIN = "Login";
    public static final String SYSTEM_TYPE_NOTIFICATION_HISTORY = "NotificationHistory";

    private int ID;
    private int moduleID;
    private String name;
    private String packageName;
    private int version;
    private String icon;
    private String systemType;
    /**
     * Its grant, deny and view lists are handed to User.isInRoles when PartnerClient looks up a
     * module for a given user.
     */
    private RoleObject roleObject;
    private boolean hideFromHomeNav;
    private boolean hideFromLeftNav;
    private String homeTileBackgroundColor;
    private String homeTileReverseBackgroundColor;
    private String homeTileForegroundColor;
    private String homeTileReverseForegroundColor;
    private boolean allowPinchZoom;
    private ManifestObject manifestObject;

    public int getID() {
        return ID;
    }

    public int getModuleID() {
        return moduleID;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getVersion() {
        return version;
    }

    public String getIcon() {
        return icon;
    }

    public String getSystemType() {
        return systemType;
    }

    public RoleObject getRoleObject() {
        return roleObject;
    }

    public boolean isHideFromHomeNav() {
        return hideFromHomeNav;
    }

    public boolean isHideFromLeftNav() {
        return hideFromLeftNav;
    }

    public String getHomeTileBackgroundColor() {
        return homeTileBackgroundColor;
    }

    public String getHomeTileReverseBackgroundColor() {
        return homeTileReverseBackgroundColor;
    }

    public String getHomeTileForegroundColor() {
        return homeTileForegroundColor;
    }

    public String getHomeTileReverseForegroundColor() {
        return homeTileReverseForegroundColor;
    }

    public boolean isAllowPinchZoom() {
        return allowPinchZoom;
    }

    public ManifestObject getManifestObject() {
        return manifestObject;
    }

    /**
     * Calling equals on the constant keeps a null system type from throwing; null gives false.
     */
    public boolean isHomePageSystemType() {
        return SYSTEM_TYPE_HOME_PAGE.equals(systemType);
    }

    /** Modules with a system type (home page, login, notification history) are not listed in the navigation. */
    public boolean isIgnoredSystemType() {
        // Any non-empty system type counts, not just the three constants: "Login" or any other
        // text gives true, while null or "" gives false.
        return systemType != null && !systemType.isEmpty();
    }
}
