/*
 * Describes one navigation entry: either a module entry wrapping a PartnerClientModule, or a fixed
 * entry such as Home, Settings, a divider or padding, told apart by its NavigationItemType. The
 * static builders turn a module list into entries. getModuleNavigationFromModuleList filters
 * modules by the user's roles, by ignored system types and by the hide flags.
 * getDrawerNavigationFromModuleList wraps the left-nav result with Home in front and the fixed
 * actions after it. Whether a Debug entry appears depends on a boolean kept in PreferenceStore
 * under ENABLE_DEBUG_VIEW_KEY, read and written through the two static methods at the end.
 */
package com.cyretra.essenzaapp.data.models.viewmodels;

import android.content.Context;

import com.cyretra.essenzaapp.config.AppConstants;
import com.cyretra.essenzaapp.data.manager.DataManager;
import com.cyretra.essenzaapp.data.models.core.User;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.cyretra.essenzaapp.util.PreferenceStore;

import java.util.ArrayList;

import org.sofe.mobileup.R;

public class NavigationItem
{
    /**
     * This is the preference key for the switch that adds the Debug entry to the drawer.
     */
    public static final String ENABLE_DEBUG_VIEW_KEY = "enableDebugView";

    private String name;
    private String icon;
    /**
     * Set only by getModuleNavigationFromModuleList for NORMAL items; the fixed entries built in
     * this class leave it null.
     */
    private PartnerClientModule partnerClientModule;
    private NavigationItemType itemType;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        if(icon != null)
        {
            // Every occurrence of "fa-users" is rewritten to "fa-group" on read, so "fa-users"
            // comes back as "fa-group" while the stored value stays as it was. A null icon, as on
            // dividers and padding, is returned unchanged.
            return icon.replace("fa-users", "fa-group");
        }
        return icon;
    }
    public void setIcon(String icon) {
        this.icon = icon;
    }

    public PartnerClientModule getPartnerClientModule() {
        return partnerClientModule;
    }
    public void setPartnerClientModule(PartnerClientModule partnerClientModule) {
        this.partnerClientModule = partnerClientModule;
    }

    public NavigationItemType getItemType() { return itemType; }
    public void setItemType(NavigationItemType type) { this.itemType = type; }


    /**
     * Modules are filtered for the left navigation only, so hide-from-home flags do not apply. The
     * order is Home, the visible modules, a divider, Refresh, Settings, Help and About. Debug
     * follows when enabled, then a divider plus Sandbox Logout in sandbox mode, and padding comes
     * last. For example, three visible modules with debug off outside sandbox give ten items: Home
     * at index 0 and the modules at indexes 1 to 3.
     */
    public static ArrayList<NavigationItem> getDrawerNavigationFromModuleList(ArrayList<PartnerClientModule> modules, User user, Context context)
    {
        // Construct the modules
        ArrayList<NavigationItem> items = getModuleNavigationFromModuleList(modules, user, false, true);

        // Insert them in their correct positions
        items.add(0, getHomeNavigationItem(context));
        items.add(getDividerNavigationItem());
        items.add(getRefreshNavigationItem(context));
        items.add(getSettingsNavigationItem(context));
        items.add(getHelpNavigationItem(context));
        items.add(getAboutNavigationItem(context));
        // The preference is read on each build, so setEnableDebugView changes the drawer only when
        // the list is rebuilt.
        if (isEnableDebugView())
        {
            items.add(getDebugNavigationItem(context));
        }
        if (DataManager.isSandboxMode()) {
            items.add(getDividerNavigationItem());
            items.add(getSandboxLogoutNavigationItem(context));
        }
        // Padding always ends the list; the drawer adapter renders it as an unclickable spacer.
        items.add(getPaddingNavigationItem());

        return items;
    }

    private static boolean shouldShowLogout(User user) {
        if(user == null) return false;

        if(!DataManager.isLoggedIn()) {
            return false;
        }

        boolean hasRole = !user.getRoleList().contains("Unknown");
        boolean hasModule = DataManager.getPayload().getPartnerClient().hasLoginPartnerClientModule();

        return hasRole && hasModule;
    }


    private static NavigationItem getHelpNavigationItem(Context context)
    {
        NavigationItem helpItem = new NavigationItem();
        helpItem.setIcon("fa-question-circle");
        helpItem.setName(context.getResources().getString(R.string.action_help));
        helpItem.setItemType(NavigationItemType.HELP);
        return helpItem;
    }

    private static NavigationItem getSettingsNavigationItem(Context context)
    {
        NavigationItem settingsItem = new NavigationItem();
        settingsItem.setIcon("fa-cog");
        settingsItem.setName(context.getResources().getString(R.string.action_settings));
        settingsItem.setItemType(NavigationItemType.SETTINGS);
        return settingsItem;
    }

    /**
     * Dividers and padding carry no name or icon; the drawer adapter gives them their own layouts
     * and disables them.
     */
    private static NavigationItem getDividerNavigationItem()
    {
        NavigationItem dividerNavigationItem = new NavigationItem();
        dividerNavigationItem.setItemType(NavigationItemType.DIVIDER);
        return dividerNavigationItem;
    }

    private static NavigationItem getHomeNavigationItem(Context context)
    {
        NavigationItem homeNavigationItem = new NavigationItem();
        homeNavigationItem.setIcon("fa-home");
        homeNavigationItem.setName(context.getResources().getString(R.string.title_home));
        homeNavigationItem.setItemType(NavigationItemType.HOME);
        return homeNavigationItem;
    }

    private static NavigationItem getRefreshNavigationItem(Context context)
    {
        NavigationItem refreshNavigationItem = new NavigationItem();
        refreshNavigationItem.setIcon("fa-refresh");
        refreshNavigationItem.setName(context.getResources().getString(R.string.action_refresh));
        refreshNavigationItem.setItemType(NavigationItemType.REFRESH);
        return refreshNavigationItem;
    }

    private static NavigationItem getLogoutNavigationItem(Context context)
    {
        NavigationItem logoutNavigationItem = new NavigationItem();
        logoutNavigationItem.setIcon("fa-lock");
        logoutNavigationItem.setName(context.getResources().getString(R.string.action_logout));
        logoutNavigationItem.setItemType(NavigationItemType.LOGOUT);
        return logoutNavigationItem;
    }

    private static NavigationItem getAboutNavigationItem(Context context)
    {
        NavigationItem aboutNavigationItem = new NavigationItem();
        aboutNavigationItem.setIcon("fa-info-circle");
        aboutNavigationItem.setName(context.getResources().getString(R.string.action_about));
        aboutNavigationItem.setItemType(NavigationItemType.ABOUT);
        return aboutNavigationItem;
    }

    private static NavigationItem getDebugNavigationItem(Context context)
    {
        NavigationItem debugNavigationItem = new NavigationItem();
        debugNavigationItem.setIcon("fa-bug");
        // Unlike the other entries, this label is a fixed string rather than a localized resource.
        debugNavigationItem.setName("Debug");
        debugNavigationItem.setItemType(NavigationItemType.DEBUG);
        return debugNavigationItem;
    }

    private static NavigationItem getSandboxLogoutNavigationItem(Context context)
    {
        NavigationItem sandboxLogoutNavigationItem = new NavigationItem();
        sandboxLogoutNavigationItem.setIcon("fa-eject");
        sandboxLogoutNavigationItem.setName(context.getResources().getString(R.string.action_sandbox_logout));
        sandboxLogoutNavigationItem.setItemType(NavigationItemType.SANDBOX_LOGOUT);
        return sandboxLogoutNavigationItem;
    }

    private static NavigationItem getPaddingNavigationItem()
    {
        NavigationItem paddingNavigationItem = new NavigationItem();
        paddingNavigationItem.setItemType(NavigationItemType.PADDING);
        return paddingNavigationItem;
    }

    /**
     * Returns a new list in the order of incomingModules, or an empty list when that list is null.
     * Once modules are present, user must not be null, because each module's role object is
     * checked against it.
     */
    public static ArrayList<NavigationItem> getModuleNavigationFromModuleList(ArrayList<PartnerClientModule> incomingModules, User user, boolean filterModulesForHomeNav, boolean filterModulesForLeftNav)
    {
        ArrayList<NavigationItem> navigationItems = new ArrayList<>();

        if (incomingModules == null) {
            return navigationItems;
        }

        // Else just loop through the modules
        for (PartnerClientModule module : incomingModules) {
            // A module is skipped if the user fails its grant, deny and view role check, or if it
            // is an ignored system type. It is also skipped if a requested filter's hide flag is
            // set; passing both flags as true applies both filters.
            if(!user.isInRoles(module.getRoleObject().getGrant(), module.getRoleObject().getDeny(), module.getRoleObject().getView())
                    || module.isIgnoredSystemType()
                    || (filterModulesForHomeNav && module.isHideFromHomeNav())
                    || (filterModulesForLeftNav && module.isHideFromLeftNav())) {
                continue;
            }

            NavigationItem navigationItem = new NavigationItem();
            navigationItem.setIcon(module.getIcon());
            navigationItem.setName(module.getName());
            navigationItem.setPartnerClientModule(module);
            // Each kept module becomes a NORMAL item with the module's own name and icon.
            navigationItem.setItemType(NavigationItemType.NORMAL);
            navigationItems.add(navigationItem);
        }
        return navigationItems;
    }

    public static boolean isEnableDebugView()
    {
        // When no value has been stored, the default is AppConstants.DEBUG.
        return PreferenceStore.getBoolean(ENABLE_DEBUG_VIEW_KEY, AppConstants.DEBUG);
    }

    public static void setEnableDebugView(boolean isDebugMode)
    {
        // The choice is persisted, so it outlasts the process and overrides the AppConstants.DEBUG
        // default.
        PreferenceStore.putBoolean(ENABLE_DEBUG_VIEW_KEY, isDebugMode);
    }
}
