/*
 * Static queries about which fragment the activity shows in `R.id.content_frame`. Each fragment
 * kind is identified by its tag. Most checks compare tags case-insensitively, and module screens
 * match by the prefix "Module_Fragment". `setActivity` must be called first, because every lookup
 * goes through that activity's support fragment manager.
 */
package com.cyretra.essenzaapp.util;

import android.support.v4.app.Fragment;

import com.cyretra.essenzaapp.BaseActivity;
import com.cyretra.essenzaapp.views.CommerceTransactionFragment;
import com.cyretra.essenzaapp.views.CordovaModuleFragment;
import com.cyretra.essenzaapp.views.HomeFragment;

import org.sofe.mobileup.R;

public class FragmentUtility {
    private static BaseActivity activity;

    public static void setActivity(BaseActivity activity) {
        FragmentUtility.activity = activity;
    }

    /**
     * When no fragment is in the content frame, the name is the empty string, so every named check
     * returns false.
     */
    public static boolean isCurrentFragment(String fragmentTag) {
        return getCurrentFragmentName().equalsIgnoreCase(fragmentTag);
    }

    public static boolean isHomeFragment() {
        return isCurrentFragment("Home_Fragment");
    }

    /**
     * True only when a module fragment is shown and its partner client module is the home-page
     * system type.
     */
    public static boolean isHomePage() {
        CordovaModuleFragment homePageView = getHomePageView();
        return isModuleFragment() && homePageView != null && homePageView.getPartnerClientModule() != null
                && homePageView.getPartnerClientModule().isHomePageSystemType();
    }

    public static boolean isSettingsFragment() {
        return isCurrentFragment("Settings_Fragment");
    }

    public static boolean isNotificationHistoryFragment() {
        return isCurrentFragment("Notification_History_Fragment");
    }

    public static boolean isCommerceTransactionFragment() {
        return isCurrentFragment("Commerce_Transaction_Fragment");
    }

    public static boolean isModuleOrNotificationFragment() {
        return isModuleFragment() || isNotificationFragmentShown();
    }

    public static boolean isModuleFragment() {
        // Unlike the named checks, this prefix test is case-sensitive.
        return getCurrentFragmentName().startsWith("Module_Fragment");
    }

    public static boolean isNotificationFragmentShown() { return isNotificationHistoryFragment(); }

    /**
     * Groups the settings, notification-history, commerce-transaction and debug screens.
     */
    public static boolean isSpecialFragment() {
        return isSettingsFragment() || isNotificationFragmentShown() || isCommerceTransactionFragment() ||
                isCurrentFragment("Debug_Fragment");
    }

    /**
     * Looks up the fragment by tag in the whole fragment manager, so it can return a fragment that
     * is not the one currently in the content frame.
     */
    public static HomeFragment getHomeFragment() {
        Fragment homeFragment = activity.getSupportFragmentManager().findFragmentByTag("Home_Fragment");
        if (homeFragment == null) {
            return null;
        }
        return (HomeFragment) homeFragment;
    }

    /**
     * Returns null unless a module or notification-history fragment is current. Otherwise it casts
     * the content fragment to `CordovaModuleFragment`.
     */
    public static CordovaModuleFragment getHomePageView() {
        if (!isModuleOrNotificationFragment()) {
            return null;
        }
        return (CordovaModuleFragment) getContentFragment();
    }

    public static CommerceTransactionFragment getCommerceTransactionFragment() {
        Fragment commerceFragment = activity.getSupportFragmentManager().findFragmentByTag("Commerce_Transaction_Fragment");
        if (commerceFragment == null) {
            return null;
        }
        return (CommerceTransactionFragment) commerceFragment;
    }

    public static Fragment getContentFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    public static String getCurrentFragmentName() {
        Fragment currentFragment = getContentFragment();

        if (currentFragment != null) {
            return currentFragment.getTag();
        }

        return "";
    }

    /**
     * Runs transactions that were committed but not yet executed. A failure is reported to
     * `CrashReporter` and logged instead of being thrown to the caller.
     */
    public static void executePendingTransactions() {
        try {
            activity.getSupportFragmentManager().executePendingTransactions();
        } catch (Exception e) {
            CrashReporter.logException(e);
            Logger.error("FragmentUtility", "Error calling executePendingTransactions!", e);
        }
    }
}
