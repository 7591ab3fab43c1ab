/*
 * Feeds the navigation drawer's list: each NavigationItem becomes a freshly inflated row, which is
 * a divider, a padding spacer, or a normal row with a name, an icon and a new-content badge. The
 * list it shows is normally the one built by NavigationItem.getDrawerNavigationFromModuleList, so
 * Home sits at index 0 and module rows follow it. The adapter registers itself on the default
 * EventBus when it is constructed. It redraws every row whenever a DataChangedEvent is posted,
 * which lets loading labels and badges update once module data arrives.
 */
package com.cyretra.essenzaapp.data.models.viewmodels;

import de.greenrobot.event.EventBus;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.events.data.DataChangedEvent;
import com.cyretra.essenzaapp.data.manager.ModuleRules;
import com.cyretra.essenzaapp.util.IconLoader;

import java.util.ArrayList;

import org.sofe.mobileup.R;

public class DrawerNavigationAdapter extends ArrayAdapter<NavigationItem> {

    /**
     * getPositionOfModuleInList searches this reference, and updateList points it at each new
     * list.
     */
    ArrayList<NavigationItem> items;

    public DrawerNavigationAdapter(Context context, int resource, ArrayList<NavigationItem> items) {
        super(context, resource, items);
        this.items = items;
        EventBus.getDefault().register(this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NavigationItem item = getItem(position);

        if (item == null) {
            return convertView;
        }

        // Dividers and padding get their own layouts and no data binding; convertView is not
        // reused here, so every call inflates a new view.
        if (item.getItemType() == NavigationItemType.DIVIDER) {
            return getViewForNavigationDivider();
        }
        if (item.getItemType() == NavigationItemType.PADDING) {
            return getViewForNavigationPadding();
        }

        return getViewForNavigationItem(item);
    }

    @Override
    public boolean isEnabled(int position)
    {
        NavigationItem item = getItem(position);

        // Only real entries are clickable: a null item, a DIVIDER or a PADDING yields false.
        return (item != null && item.getItemType() != NavigationItemType.DIVIDER && item.getItemType() != NavigationItemType.PADDING);
    }

    /**
     * Returning false makes ListView ask isEnabled for each position, which is what keeps the
     * spacer rows unclickable.
     */
    @Override
    public boolean areAllItemsEnabled() { return false; }

    private View getViewForNavigationItem(NavigationItem item)
    {
        View v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.drawer_list_item, null);

        TextView nameText = (TextView) v.findViewById(R.id.drawer_list_item_text);
        TextView iconText = (TextView) v.findViewById(R.id.drawer_list_item_icon);
        TextView newNotificationIndicator = (TextView) v.findViewById(R.id.drawer_list_item_new_badge);

        if (nameText == null || iconText == null) {
            return v;
        }

        // A module row counts as loading until ModuleRules reports its module ID as loaded; rows
        // without a module, such as Home or Settings, are neither loading nor loaded.
        boolean moduleIsLoading = (item.getPartnerClientModule() != null && !ModuleRules.isModuleLoaded(item.getPartnerClientModule().getModuleID()));
        boolean moduleIsLoaded = (item.getPartnerClientModule() != null && ModuleRules.isModuleLoaded(item.getPartnerClientModule().getModuleID()));

        // While the module is loading, the localized loading text replaces the name.
        nameText.setText(moduleIsLoading ? getContext().getString(R.string.drawer_item_loading_text) : String.format("%s", item.getName()));

        // Set icons
        IconLoader.setIcon(getContext(), iconText, item.getIcon());


        // Set New Notification Indicator Visibility
        if (!moduleIsLoaded || getApp().getVisitedPcmIds().contains(item.getPartnerClientModule().getID()))
        {
            // Rows without a loaded module get no badge. Because moduleIsLoaded implies a non-null
            // module, the short-circuit above never reaches the visited-ID lookup with a null
            // module. Otherwise the badge shows until the module's ID is in the app's visited set.
            newNotificationIndicator.setVisibility(View.GONE);
        }
        else
        {
            newNotificationIndicator.setVisibility(View.VISIBLE);
        }

        // marquee
        nameText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        nameText.setSingleLine(true);
        nameText.setMarqueeRepeatLimit(5);
        // A marquee only scrolls on a selected or focused TextView; selecting the name starts the
        // scroll for long names, repeated five times.
        nameText.setSelected(true);

        return v;
    }

    private View getViewForNavigationDivider()
    {
        return ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.drawer_list_item_divider, null);
    }

    private View getViewForNavigationPadding()
    {
        return ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.drawer_list_item_padding, null);
    }

    // Event method
    public void onEventMainThread(DataChangedEvent event)
    {
        // EventBus calls this on the main thread, so redrawing the ListView here is allowed
        // whichever thread posted the event.
        this.notifyDataSetChanged();
    }

    public void updateList(ArrayList<NavigationItem> newItems)
    {
        this.clear();
        this.addAll(newItems);
        this.notifyDataSetChanged();

        // Repointed after the refresh so later position lookups search the new list.
        this.items = newItems;
    }

    public int getPositionOfHomeInList()
    {
        // Fixed at 1 because Home is inserted at index 0, and the same plus-one offset that
        // getPositionOfModuleInList applies turns index 0 into 1.
        return 1;
    }

    public int getPositionOfModuleInList(int moduleID) {
        for (NavigationItem item : items) {
            if (item.getItemType() == NavigationItemType.NORMAL)
            {
                if (item.getPartnerClientModule().getID() == moduleID) {
                    // Offset by one, like the Home position; for example, a module at index 2
                    // reports position 3. Only NORMAL items are compared, since other types carry
                    // no module.
                    return items.indexOf(item) + 1;
                }
            }
        }
        // Returned when no NORMAL item has this module ID, and also for an empty list.
        return -1;
    }

    private EssenzaApplication getApp() {
        return (EssenzaApplication) getContext().getApplicationContext();
    }
}
