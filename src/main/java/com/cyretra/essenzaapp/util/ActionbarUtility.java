/*
 * Static helpers that apply the payload's theme color to the screen of the last activity passed to
 * `setActivity`. They color the action bar, the drawer's status bar and, on Lollipop and later,
 * the recents-screen task description. They also tint the share and notification-history menu
 * icons. Each public entry point logs and returns without changes when its required inputs are
 * missing or the payload is not ready.
 */
package com.cyretra.essenzaapp.util;

import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.cyretra.essenzaapp.BaseActivity;
import com.cyretra.essenzaapp.data.manager.DataManager;

import org.sofe.mobileup.R;

public class ActionbarUtility {
    /**
     * Shared by every method and by the icon click listeners, so it must be set before use. It
     * holds whichever activity was set last.
     */
    private static BaseActivity activity;

    public static void setActivity(BaseActivity activity) {
        ActionbarUtility.activity = activity;
    }

    public static void setActionbarColors(Menu mainMenu, DrawerLayout drawerLayout) {

        if (activity == null) {
            Logger.error("ActionbarUtility", "setActionbarColors called with activity null! Call init first!");
            return;
        } else if (mainMenu == null) {
            Logger.warn("ActionbarUtility", "setActionbarColors called with mainMenu null! Must pass this in!");
            return;
        } else if (drawerLayout == null) {
            Logger.warn("ActionbarUtility", "setActionbarColors called with drawerLayout null! Must pass this in!");
            return;
        }

        if (!DataManager.isPayloadReady()) {
            Logger.error("ActionbarUtility", "setActionbarColors called with payload not ready!");
            return;
        }

        // The primary color is resolved once and reused for the action bar, the task description,
        // and the status bar after scaling by 0.8.
        int primaryColor = ThemeColors.resolveColor(ThemeColors.getPrimaryColor());

        ColorDrawable colorDrawable = new ColorDrawable(primaryColor);
        activity.getSupportActionBar().setBackgroundDrawable(colorDrawable);
        drawerLayout.setStatusBarBackgroundColor(ThemeColors.scaleColor(primaryColor, 0.8f));

        // `setTaskDescription` and `TaskDescription` exist only from Lollipop on, so older devices
        // skip the recents color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String title = activity.getResources().getString(R.string.app_name);
            Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_launcher);
            activity.setTaskDescription(new ActivityManager.TaskDescription(title, icon, primaryColor));
        }

        // Called last so the icons are tinted after the bar colors are set. Its own checks repeat
        // the ones above.
        initCustomMenuItems(mainMenu);
    }

    /**
     * Uses the theme's default color instead of the payload's primary color, and does not check
     * the payload.
     */
    public static void setStatusBarColor(DrawerLayout drawerLayout) {
        drawerLayout.setStatusBarBackgroundColor(ThemeColors.scaleColor(ThemeColors.getDefaultColor(), 0.8f));
    }

    public static void initCustomMenuItems(Menu mainMenu) {
        if (activity == null) {
            Logger.error("ActionbarUtility", "initCustomMenuItems called with activity null! Call init first!");
            return;
        } else if (mainMenu == null) {
            Logger.warn("ActionbarUtility", "initCustomMenuItems called with mainMenu null! Must pass this in!");
            return;
        }

        if (!DataManager.isPayloadReady()) {
            Logger.error("ActionbarUtility", "initCustomMenuItems called with payload not ready!");
            return;
        }

        // Wrapping before `setTint` lets the support library apply the tint on all API levels.
        Drawable shareIcon = android.support.v4.graphics.drawable.DrawableCompat.wrap(
                android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.abc_ic_menu_share_mtrl_alpha));
        android.support.v4.graphics.drawable.DrawableCompat.setTint(shareIcon, ThemeColors.getActionbarIconColor());
        mainMenu.findItem(R.id.action_share).setIcon(shareIcon);
        setMenuItemIcon(mainMenu.findItem(R.id.action_notification_history), com.joanzapata.android.iconify.Iconify.IconValue.fa_bell_o, R.id.actionbar_notification_history_icon);
    }

    /**
     * The item's custom action view is given an Iconify drawable and the action bar icon color.
     * Clicks on that view are forwarded to `onOptionsItemSelected`, so the activity's normal item
     * handling still runs.
     */
    private static void setMenuItemIcon(final MenuItem menuItem, com.joanzapata.android.iconify.Iconify.IconValue iconType, int imageViewId) {
        View notificationIconView = android.support.v4.view.MenuItemCompat.getActionView(menuItem);
        ImageView notificationIcon = (ImageView)notificationIconView.findViewById(imageViewId);
        notificationIcon.setImageDrawable(createIconDrawable(iconType));
        notificationIcon.setColorFilter(ThemeColors.getActionbarIconColor());
        notificationIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the static activity as it is at click time, not the one current when the
                // listener was attached.
                activity.onOptionsItemSelected(menuItem);
            }
        });
    }

    private static Drawable createIconDrawable(com.joanzapata.android.iconify.Iconify.IconValue iconType) {
        return new com.joanzapata.android.iconify.IconDrawable(activity, iconType).color(ThemeColors.getActionbarIconColor()).actionBarSize();
    }
}
