/*
 * Reads the app's own version name from the package manager, returning "" instead of null when it
 * is unset or the package is not found.
 */
package com.cyretra.essenzaapp.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfo {

    public static String getVersionName(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
