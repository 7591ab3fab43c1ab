/*
 * Kinds of navigation list entries: module items, layout spacers and fixed app actions.
 */
package com.cyretra.essenzaapp.data.models.viewmodels;

public enum NavigationItemType {
    NORMAL,
    DIVIDER,
    PADDING,
    HOME,
    REFRESH,
    SETTINGS,
    HELP,
    ABOUT,
    DEBUG,
    LOGOUT,
    SANDBOX_LOGOUT
}
