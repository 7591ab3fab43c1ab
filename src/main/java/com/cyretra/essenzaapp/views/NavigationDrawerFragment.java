/*
 * Shows the navigation drawer, a list of modules and special items under a header image, and
 * passes the user's selections to the host activity through NavigationCallbacks. The host must
 * implement that interface, because onAttach casts the activity to it. The host must also call
 * setUp once the view exists, because setUp creates the ActionBarDrawerToggle and the list click
 * listener that the lock, enable and configuration methods depend on. loadNavigationItems builds
 * the items on a background thread, then creates or refreshes the adapter, and syncSelection
 * checks the row for home or the current module. The header image comes from a file in app storage
 * when that file exists. It is reloaded whenever a HeaderImageChangedEvent arrives on the
 * EventBus, to which the fragment is subscribed from onCreateView until onDestroyView.
 */
package com.cyretra.essenzaapp.views;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyretra.essenzaapp.BaseActivity;
import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.data.manager.DataManager;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.cyretra.essenzaapp.data.models.viewmodels.DrawerNavigationAdapter;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItemType;
import com.cyretra.essenzaapp.events.ui.HeaderImageChangedEvent;
import com.cyretra.essenzaapp.util.AppStorage;
import com.cyretra.essenzaapp.util.FragmentUtility;

import org.sofe.mobileup.R;

import java.io.File;
import java.util.ArrayList;

public class NavigationDrawerFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach. The click handlers installed by setUp call it
     * directly.
     */
    private NavigationCallbacks navigationListener;

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private View headerView;
    private ImageView headerImage;

    /**
     * Created in setUp. lockDrawer, unlockDrawer, the two enable methods and
     * onConfigurationChanged all use it, so setUp must run before any of them.
     */
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;

    /**
     * Null until the first loadNavigationItems finishes; until then the selection methods return
     * without doing anything.
     */
    private DrawerNavigationAdapter drawerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        drawerList = (ListView) view.findViewById(R.id.navigation_drawer_list);

        // A list with a header wraps its adapter, so click positions count the header as row 0,
        // and parent.getAdapter() in the click listener resolves positions through that wrapper.
        // Passing false for isSelectable stops the header row from producing item clicks.
        headerView = inflater.inflate(R.layout.drawer_header, null);
        headerImage = (ImageView) headerView.findViewById(R.id.drawer_header_image);
        drawerList.addHeaderView(headerView, null, false);
        updateHeaderImage();

        // EventBus throws if the same subscriber registers twice, so registration is guarded in
        // case the view is created again.
        if (!de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().register(this);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregistering together with the view ensures the event handler, which updates
        // headerImage, does not run once that view is gone.
        if (de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param drawerView   The drawer view that is closed after an item is selected.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(View drawerView, DrawerLayout drawerLayout, Toolbar toolbar) {
        this.drawerLayout = drawerLayout;

        // Assumes the host is a BaseActivity with a support action bar; any other host fails the
        // cast in getSupportActionBar.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        //The callback responds to open/close events
        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can arrive after the fragment has been detached, when
                // getActivity() returns null, so they stop early in that case.
                if (!isAdded()) {
                    return;
                }
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View menuView, float slideOffset) {
                //Always pass a zero offset so the toggle icon does not follow the slide
                super.onDrawerSlide(menuView, 0f);
            }
        };

        // This back arrow appears whenever the drawer indicator is turned off, as in lockDrawer.
        // Tapping it calls onNavigationUpClicked instead of opening the drawer.
        drawerToggle.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material_new);
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigationListener.onNavigationUpClicked();
            }
        });

        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // NORMAL items carry a module and are reported as a module selection; every other
                // type is reported by its type alone.
                NavigationItem item = (NavigationItem) parent.getAdapter().getItem(position);
                NavigationItemType type = item.getItemType();
                if (type == NavigationItemType.NORMAL) {
                    navigationListener.onModuleSelected(item.getPartnerClientModule());
                } else {
                    navigationListener.onNavigationItemTypeSelected(type);
                }

                // This is the DrawerLayout passed to setUp. drawerView is the drawer view that
                // closes after any selection.
                if (drawerLayout != null) {
                    drawerLayout.closeDrawer(drawerView);
                }
            }
        });

        //Sync the toggle state once the layout has been posted
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Running this after the layout has finished means the hamburger or arrow matches
                // the drawer's restored open or closed state.
                drawerToggle.syncState();
            }
        });

        //Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);
    }


    public void selectHomeItem() {
        if (drawerAdapter == null) {
            return;
        }

        // The position comes from the adapter and is checked without a range test, unlike the
        // module case in syncSelection.
        int position = drawerAdapter.getPositionOfHomeInList();
        setCheckedPosition(position);
    }

    public void selectModuleItem(int moduleId) {
        if (drawerAdapter == null) {
            return;
        }
        int position = drawerAdapter.getPositionOfModuleInList(moduleId);
        setCheckedPosition(position);
    }

    public void lockDrawer() {
        // Turning the indicator off shows the back arrow, and LOCKED_CLOSED also stops the drawer
        // from being swiped open.
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unlockDrawer() {
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Combines the indicator, the up button and the lock mode in one call; lockDrawer and
     * unlockDrawer leave the up button alone.
     */
    public void setDrawerEnabled(boolean enabled) {
        if (enabled) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            drawerToggle.setDrawerIndicatorEnabled(true);
        } else {
            drawerToggle.setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void setDrawerIndicatorEnabled(boolean enabled) {
        // Changes only the up button's visibility; the drawer lock mode and toggle indicator stay
        // as they are.
        getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
    }

    public void loadNavigationItems() {
        // doInBackground runs buildItems off the main thread, reading the DataManager payload and
        // the current user; onPostExecute then applies the items on the main thread.
        new AsyncTask<Void, Void, ArrayList<NavigationItem>>() {
            @Override
            protected ArrayList<NavigationItem> doInBackground(Void... voids) {
                return buildItems(voids);
            }

            @Override
            protected void onPostExecute(ArrayList<NavigationItem> navigationItems) {
                onItemsLoaded(navigationItems);
            }

            protected ArrayList<NavigationItem> buildItems(Void... voids) {
                return NavigationItem.getDrawerNavigationFromModuleList(DataManager.getPayload().getPartnerClient().getModules(),
                        getEssenzaApplication().getUser(), getActivity());
            }

            protected void onItemsLoaded(ArrayList<NavigationItem> navigationItems) {
                updateAdapter(navigationItems);
            }

        }.execute();
    }

    //Updates the checkItem as the user navigates module to module. Helps keep the drawer list current.
    public void syncSelection() {

        if (drawerList == null || drawerAdapter == null) {
            return;
        }

        // Home is checked first; only when neither home test matches is the shown fragment treated
        // as a module.
        if (FragmentUtility.isHomeFragment() || FragmentUtility.isHomePage()) {
            selectHomeItem();
        } else if (FragmentUtility.isModuleFragment()) {
            // If the current fragment is null, or the module it shows is null, the checked row
            // stays as it was.
            CordovaModuleFragment currentModuleFragment = FragmentUtility.getHomePageView();
            if (currentModuleFragment == null) {
                return;
            }

            PartnerClientModule module = currentModuleFragment.getPartnerClientModule();
            if (module == null)
                return;
            int position = drawerAdapter.getPositionOfModuleInList(module.getID());
            // getCount includes the header row, so with 3 items the count is 4 and positions 0 to
            // 3 pass; a lookup that returns -1 for "not found" is skipped.
            if (position > -1 && position < drawerList.getCount()) {
                setCheckedPosition(position);
            }
        }
    }

    private void updateAdapter(ArrayList<NavigationItem> navigationItems) {
        if (drawerAdapter == null) {
            // The first load creates the adapter and attaches it to the list; later loads reuse it
            // through updateList rather than replacing it.
            drawerAdapter = new DrawerNavigationAdapter(getActivity(), R.layout.drawer_list_item, navigationItems);
            drawerList.setAdapter(drawerAdapter);
        } else {
            drawerAdapter.updateList(navigationItems);
        }

        // Runs after every load, so the checked row follows the current screen even when the item
        // list has changed.
        syncSelection();
    }

    private void setCheckedPosition(int position) {
        if (drawerList != null) {
            drawerList.setItemChecked(position, true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement NavigationCallbacks.
        navigationListener = (NavigationCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigationListener = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The MainThread suffix makes EventBus deliver this event on the UI thread, which is required
     * because the handler updates the ImageView.
     */
    public void onEventMainThread(HeaderImageChangedEvent event) {
        updateHeaderImage();
    }

    private void updateHeaderImage() {
        Drawable image;
        if (!hasHeaderImage()) {
            image = getResources().getDrawable(R.drawable.drawer_header);
        } else {
            String filePath = getHeaderImagePath();
            // createFromPath returns null if the file cannot be decoded, which leaves the header
            // image view empty.
            image = Drawable.createFromPath(filePath);
        }
        headerImage.setImageDrawable(image);
    }

    private String getHeaderImagePath() {
        // hasHeaderImage and updateHeaderImage both use this same path, so whether the file exists
        // decides between the stored image and the bundled default.
        return AppStorage.getStorageDirectory(getActivity()).getPath() + "/images/drawer_header.png";
    }

    private boolean hasHeaderImage() {
        File headerImageFile = new File(getHeaderImagePath());
        return headerImageFile.exists();
    }


    private EssenzaApplication getEssenzaApplication() {
        return (EssenzaApplication) getActivity().getApplication();
    }

    private android.support.v7.app.ActionBar getSupportActionBar() {
        return ((BaseActivity) getActivity()).getSupportActionBar();
    }

    public interface NavigationCallbacks {
        void onModuleSelected(PartnerClientModule module);

        void onNavigationItemTypeSelected(NavigationItemType type);

        void onNavigationUpClicked();
    }
}
