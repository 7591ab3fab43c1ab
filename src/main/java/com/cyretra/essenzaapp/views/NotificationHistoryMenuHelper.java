/*
 * Refreshes the notification-history action view in an already inflated menu, which must contain
 * the action_notification_history item with its action view. It first applies the theme colours to
 * the badge and the spinner. Then it shows either the spinner alone, while the device is
 * refreshing, or the icon with an unread-count badge that appears only when the count is above
 * zero.
 */
package com.cyretra.essenzaapp.views;

import android.graphics.PorterDuff;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyretra.essenzaapp.data.manager.DataManager;
import com.cyretra.essenzaapp.util.Logger;
import com.cyretra.essenzaapp.util.ThemeColors;

import org.sofe.mobileup.R;

public class NotificationHistoryMenuHelper {

    public static void initView(Menu menu) {

        boolean isRefreshingDevice = DataManager.isRefreshingDevice();
        Logger.info("NotificationHistoryActionbarUtility", "In initView: isRefreshingDevice: " + isRefreshingDevice);

        View counterMenuView = menu.findItem(R.id.action_notification_history).getActionView();
        ProgressBar loadingBar = (ProgressBar)counterMenuView.findViewById(R.id.actionbar_notification_history_loading);
        View iconView = counterMenuView.findViewById(R.id.actionbar_notification_history_icon);
        TextView badgeView = (TextView)counterMenuView.findViewById(R.id.actionbar_notification_history_badge);

        // Assign themed colors
        View badgeContainer = counterMenuView.findViewById(R.id.actionbar_notification_history_badge_container);
        badgeContainer.setBackgroundColor(ThemeColors.getBadgeBackgroundColor());
        badgeView.setTextColor(ThemeColors.getBadgeTextColor());

        // Apply loading color (many times will be the same as the badge background color)
        int loadingColor =  DataManager.isLoggedIn() ? ThemeColors.getLoadingColor() : ThemeColors.getDefaultLoadingColor();
        loadingBar.getIndeterminateDrawable().setColorFilter(loadingColor, PorterDuff.Mode.SRC_IN);

        // See if we are refreshing the list
        if (isRefreshingDevice) {
            // While refreshing, the badge and icon are both hidden, so the spinner takes their
            // place.
            loadingBar.setVisibility(View.VISIBLE);
            badgeContainer.setVisibility(View.GONE);
            iconView.setVisibility(View.GONE);
        } else {
            loadingBar.setVisibility(View.GONE);
            iconView.setVisibility(View.VISIBLE);

            // When logged out the count is 0, so the badge stays hidden. For example, 3 sets the
            // text "3" and shows the badge, while 0 sets the text "0" but hides the container.
            int unreadNotifications = DataManager.isLoggedIn() ? DataManager.getPayload().getDevice().getUnreadNotificationCount() : 0;

            // Get the counter
            boolean hasUnreadNotifications = unreadNotifications > 0;
            badgeView.setText(Integer.toString(unreadNotifications));
            badgeContainer.setVisibility(hasUnreadNotifications ? View.VISIBLE : View.GONE);
        }
    }
}
