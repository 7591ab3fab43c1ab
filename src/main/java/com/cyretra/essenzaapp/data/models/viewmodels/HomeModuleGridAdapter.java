/*
 * Backs the home screen grid of module tiles, one NavigationItem per tile. getView reuses recycled
 * tiles and shows only a spinner while a module is still loading. Once the module is loaded, the
 * tile shows its icon, its marquee name, and a new-content badge for modules not yet in the app's
 * visited set. When a user is logged in, setColorsFromPayload colours each tile from the module's
 * own hex colours, falling back to the theme's. The adapter registers on the default EventBus at
 * construction and redraws on every DataChangedEvent, which turns loading tiles into ready ones.
 */
package com.cyretra.essenzaapp.data.models.viewmodels;

import de.greenrobot.event.EventBus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.events.data.DataChangedEvent;
import com.cyretra.essenzaapp.data.manager.DataManager;
import com.cyretra.essenzaapp.data.manager.ModuleRules;
import com.cyretra.essenzaapp.util.IconLoader;
import com.cyretra.essenzaapp.util.ThemeColors;

import java.util.List;

import org.sofe.mobileup.R;

public class HomeModuleGridAdapter extends ArrayAdapter<NavigationItem> {

    public HomeModuleGridAdapter(Context context, int resource, List<NavigationItem> items) {
        super(context, resource, items);
        EventBus.getDefault().register(this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // First check if the view is being reused. If not, inflate it.
        View v;
        // Recycled tiles are rebound below, since a reused view keeps the visibility and colours
        // its previous item set.
        if (convertView == null) {
            v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.home_module_grid_item, null);
        } else {
            v = convertView;
        }

        // Let's get the PartnerClientModule
        NavigationItem navItem = getItem(position);

        if (navItem == null) {
            return v;
        }

        // General vars
        ProgressBar loadingBar = (ProgressBar) v.findViewById(R.id.home_module_grid_item_loading);
        TextView icon = (TextView) v.findViewById(R.id.home_module_grid_item_icon);
        TextView moduleName = (TextView) v.findViewById(R.id.home_module_grid_item_name);
        TextView newNotificationIndicatorText = (TextView) v.findViewById(R.id.home_module_grid_item_new_badge);
        RelativeLayout tileLayout = (RelativeLayout) v;

        // Color the progressbar
        loadingBar.getIndeterminateDrawable().setColorFilter(ThemeColors.getLoadingIndicatorColor(), PorterDuff.Mode.SRC_IN);

        // Set theme colors
        if (DataManager.isLoggedIn()) {
            // Skipped when logged out, so the tile then keeps the colours from its layout or from
            // its previous bind.
            setColorsFromPayload(navItem, moduleName, icon, newNotificationIndicatorText, tileLayout);
        }

        // The item's module is dereferenced directly, so every item in this grid must carry a
        // PartnerClientModule.
        if (!ModuleRules.isModuleLoaded(navItem.getPartnerClientModule().getModuleID())) {
            loadingBar.setVisibility(View.VISIBLE);
            icon.setVisibility(View.GONE);
            moduleName.setVisibility(View.GONE);
            newNotificationIndicatorText.setVisibility(View.GONE);
            // Returning early leaves the icon, name and badge unbound; they stay hidden until a
            // DataChangedEvent redraws the tile as loaded.
            return v;
        } else {
            loadingBar.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);
            moduleName.setVisibility(View.VISIBLE);
        }

        IconLoader.setIcon(getContext(), icon, navItem.getIcon());

        // New Notification Indicator Visibility
        if (!getApp().getVisitedPcmIds().contains(navItem.getPartnerClientModule().getID())) {
            // The badge marks a module whose ID the application has not recorded as visited.
            newNotificationIndicatorText.setVisibility(View.VISIBLE);

        } else {
            newNotificationIndicatorText.setVisibility(View.GONE);
        }

        // Name
        moduleName.setText(String.format("%s", navItem.getName()));

        // marquee
        moduleName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        moduleName.setSingleLine(true);
        moduleName.setMarqueeRepeatLimit(5);
        // A marquee only scrolls on a selected TextView; selecting the name starts the scroll,
        // repeated up to five times.
        moduleName.setSelected(true);

        return v;
    }

    // Event method
    public void onEventMainThread(DataChangedEvent event) {
        // EventBus calls this on the main thread after a DataChangedEvent, and
        // notifyDataSetChanged makes the grid call getView again for the visible tiles.
        this.notifyDataSetChanged();
    }

    // Set Colors from Payload
    private void setColorsFromPayload(NavigationItem module, TextView name, TextView icon, TextView newBadge, RelativeLayout parent) {
        // If the item or any of the views is null, every colour is left untouched.
        if (module == null || name == null || icon == null || newBadge == null || parent == null) {
            return;
        }

        // Each of the four tile colours starts from the theme value and is replaced only by a
        // non-null, non-empty module string. Color.parseColor accepts forms such as "#RRGGBB" or
        // "#AARRGGBB", so "#FF0000" becomes an opaque red int. Any other text makes it throw
        // IllegalArgumentException, which propagates out of getView.
        int backgroundColor = ThemeColors.getBackgroundColor();
        if (module.getPartnerClientModule().getHomeTileBackgroundColor() != null && !module.getPartnerClientModule().getHomeTileBackgroundColor().isEmpty()) {
            backgroundColor = Color.parseColor(module.getPartnerClientModule().getHomeTileBackgroundColor());
        }

        int reverseBackgroundColor = ThemeColors.getReverseBackgroundColor();
        if (module.getPartnerClientModule().getHomeTileReverseBackgroundColor() != null && !module.getPartnerClientModule().getHomeTileReverseBackgroundColor().isEmpty()) {
            reverseBackgroundColor = Color.parseColor(module.getPartnerClientModule().getHomeTileReverseBackgroundColor());
        }

        int foregroundColor = ThemeColors.getForegroundColor();
        if (module.getPartnerClientModule().getHomeTileForegroundColor() != null && !module.getPartnerClientModule().getHomeTileForegroundColor().isEmpty()) {
            foregroundColor = Color.parseColor(module.getPartnerClientModule().getHomeTileForegroundColor());
        }

        int reverseForegroundColor = ThemeColors.getReverseForegroundColor();
        if (module.getPartnerClientModule().getHomeTileReverseForegroundColor() != null && !module.getPartnerClientModule().getHomeTileReverseForegroundColor().isEmpty()) {
            reverseForegroundColor = Color.parseColor(module.getPartnerClientModule().getHomeTileReverseForegroundColor());
        }

        name.setTextColor(ThemeColors.createTextColorSelector(foregroundColor, reverseForegroundColor));
        icon.setTextColor(ThemeColors.createTextColorSelector(foregroundColor, reverseForegroundColor));
        // The badge does not use module colours; it always takes the theme's badge colour pairs.
        newBadge.setBackgroundDrawable(ThemeColors.createBackgroundSelector(ThemeColors.getBadgeBackgroundColor(), ThemeColors.getBadgeReverseBackgroundColor()));
        newBadge.setTextColor(ThemeColors.createTextColorSelector(ThemeColors.getBadgeForegroundColor(), ThemeColors.getBadgeReverseForegroundColor()));

        // From Lollipop onward the tile gets a ripple built from the two background colours; older
        // versions get a plain selector through the deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            parent.setBackground(ThemeColors.createRippleBackground(backgroundColor, reverseBackgroundColor));
        } else {
            parent.setBackgroundDrawable(ThemeColors.createBackgroundSelector(backgroundColor, reverseBackgroundColor));
        }
    }

    public void updateList(List<NavigationItem> newItems) {
        this.clear();
        this.addAll(newItems);
        // clear and addAll change the adapter's contents in place, and the grid is then redrawn
        // from the new items.
        this.notifyDataSetChanged();
    }

    private EssenzaApplication getApp() {
        return (EssenzaApplication) getContext().getApplicationContext();
    }
}
