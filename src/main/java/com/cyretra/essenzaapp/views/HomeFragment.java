/*
 * Shows the home screen: a hero image above a grid of module navigation items, with a progress bar
 * while the grid is not ready. onCreateView finds the views and sets the hero image without
 * animation; when logged in it starts refreshModules and applies theme colours, otherwise it shows
 * only the loading bar. refreshModules builds the items on an AsyncTask background thread, then on
 * the main thread creates the grid adapter on the first load or updates it afterwards, and hides
 * the loading bar. The fragment is registered with EventBus from onCreateView until onDestroyView:
 * data changes re-apply the theme, and hero image changes cross-fade the new picture in. Grid taps
 * go to the listener given to newInstance.
 */
package com.cyretra.essenzaapp.views;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.data.manager.DataManager;
import com.cyretra.essenzaapp.data.models.core.User;
import com.cyretra.essenzaapp.data.models.viewmodels.HomeModuleGridAdapter;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;
import com.cyretra.essenzaapp.events.data.DataChangedEvent;
import com.cyretra.essenzaapp.events.images.HeroImageChangedEvent;
import com.cyretra.essenzaapp.util.AppStorage;
import com.cyretra.essenzaapp.util.ThemeColors;

import org.sofe.mobileup.R;

import java.io.File;
import java.util.ArrayList;

import de.greenrobot.event.EventBus;

public class HomeFragment extends Fragment {

    private View rootView;

    /**
     * Stays null until the first module load calls createAdapter; the grid click handler reads
     * items from it.
     */
    HomeModuleGridAdapter adapter;
    private GridView moduleGrid;
    private ImageView heroImage;

    private ProgressBar loadingBar;

    /**
     * Assigned only through newInstance or setListener; the grid click handler calls it once per
     * tap.
     */
    private com.cyretra.essenzaapp.listeners.ModuleClickListener listener;

    /**
     * Needs the fragment to be attached, because getActivity() is dereferenced here.
     */
    private EssenzaApplication getApp() {

        return (EssenzaApplication)getActivity().getApplication();
    }

    /**
     * Runs on the AsyncTask's background thread. It builds the grid items from the partner
     * client's modules for the current user, always leaving out modules hidden from the home nav.
     */
    private ArrayList<NavigationItem> loadModuleNavigation() {

        // Passed as the third argument so that modules hidden from the home navigation are
        // filtered out; the last argument stays false.
        boolean filterModulesForHomeNav = true;

        return NavigationItem.getModuleNavigationFromModuleList(
                DataManager.getPayload().getPartnerClient().getModules(),
                this.getApp().getUser(),
                filterModulesForHomeNav, false);
    }

    public static HomeFragment newInstance(com.cyretra.essenzaapp.listeners.ModuleClickListener listener) {
        HomeFragment fragment = new HomeFragment();
        fragment.setListener(listener);

        return fragment;
    }

    public HomeFragment() {
    }

    public void setListener(com.cyretra.essenzaapp.listeners.ModuleClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        moduleGrid = (GridView)rootView.findViewById(R.id.home_module_grid);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.home_loading);
        heroImage = (ImageView)rootView.findViewById(R.id.home_hero_image);

        // Uses the default loading colour at first; applyTheme later replaces it with the themed
        // loading colour.
        loadingBar.getIndeterminateDrawable().setColorFilter(ThemeColors.getDefaultLoadingColor(), PorterDuff.Mode.SRC_IN);

        moduleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes the adapter, which holds items only after createAdapter has
                // run on the first load.
                listener.onModuleClick(adapter.getItem(position), position);
            }

        });

        // No animation here, because a transition needs the drawable the view already shows, and
        // none is set yet.
        updateHeroImage(false);

        if (DataManager.isLoggedIn()) {
            refreshModules();
            applyTheme();
        }
        else {
            // When logged out, this shows the bar and hides the grid; the modules are loaded only
            // by a later call to the public refreshModules.
            updateLoadingState(true, this.getApp().getUser());
        }

        // greenrobot EventBus throws if an object registers twice, so the check guards a view that
        // is created again before the fragment is destroyed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Matches the registration in onCreateView, so that events stop reaching this fragment
        // once its views are gone.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * EventBus delivers onEventMainThread handlers on the UI thread, which lets them change views
     * directly.
     */
    public void onEventMainThread(DataChangedEvent ev) {

        applyTheme();
    }

    public void onEventMainThread(HeroImageChangedEvent ev) {

        updateHeroImage(true);
    }

    /**
     * Uses the bundled hero drawable when no downloaded file exists; otherwise it decodes the
     * file. With animate set, it cross-fades from the current drawable to the new one over 1500
     * ms.
     */
    private void updateHeroImage(boolean animate) {

        Drawable drawable = null;

        if (!hasHeroImage()) {
            drawable = getResources().getDrawable(R.drawable.hero);
        }
        else {
            // Use the downloaded hero image
            drawable = Drawable.createFromPath(getHeroImagePath());
        }

        if (animate) {
            // Setup transition drawable between the previous and new hero image
            TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {
                    heroImage.getDrawable(),
                    drawable
            });

            transitionDrawable.setCrossFadeEnabled(true);
            heroImage.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(1500);
        }
        else {
            heroImage.setImageDrawable(drawable);
        }
    }

    private String getHeroImagePath() {

        // Gives "<storage dir>/images/hero.png"; hasHeroImage checks this same path, so the two
        // must stay in step.
        return AppStorage.getStorageDirectory(getActivity()).getPath() + "/images/hero.png";
    }

    private boolean hasHeroImage() {

        File file = new File(getHeroImagePath());

        return file.exists();
    }

    private void applyTheme() {
        // The root view is null before onCreateView has run; in that case the theme is left to be
        // applied when the view is created.
        if (this.rootView == null) {
            return;
        }

        this.rootView.setBackgroundColor(ThemeColors.getHomeBackgroundColor());
        loadingBar.getIndeterminateDrawable().setColorFilter(ThemeColors.getLoadingColor(), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Called only for the first result, when the grid has no adapter; it also hides the loading
     * bar and shows the grid.
     */
    private void createAdapter(ArrayList<NavigationItem> navigationItems) {
        this.adapter = new HomeModuleGridAdapter(getActivity(), R.layout.home_module_grid_item, navigationItems);
        this.moduleGrid.setAdapter(adapter);

        updateLoadingState(false, this.getApp().getUser());
    }

    /**
     * Later results reuse the existing adapter rather than setting a new one on the grid.
     */
    private void updateAdapter(ArrayList<NavigationItem> navigationItems) {
        this.adapter.updateList(navigationItems);

        updateLoadingState(false, this.getApp().getUser());
    }

    /**
     * Returns without starting a task when detached, logged out, or when the application is not
     * ready, and in those cases the loading state is left as it was.
     */
    public void refreshModules() {
        if (this.getActivity() == null) {
            return;
        }

        // Load the list of modules asynchronously
        if (!DataManager.isLoggedIn() || !this.getApp().isReady()) {
            return;
        }

        // See if the current module displays the module list (aka no content)
        if (!DataManager.getPayload().getPartnerClient().hasHomePagePartnerClientModule(this.getApp().getUser())) {

            AsyncTask<Void, Void, ArrayList<NavigationItem>> loadDataTask = new AsyncTask<Void, Void, ArrayList<NavigationItem>>() {
                @Override
                protected ArrayList<NavigationItem> doInBackground(Void... voids) {
                    return loadModuleNavigation();
                }

                @Override
                protected void onPostExecute(ArrayList<NavigationItem> result) {
                    applyNavigation(result);
                }

                protected void applyNavigation(ArrayList<NavigationItem> result) {
                    // Another screen may have replaced this fragment while the modules loaded.
                    if (getActivity() == null) {
                        return;
                    }

                    // The choice depends on the grid's own adapter, so the first result creates
                    // the adapter and any later one updates it.
                    if (moduleGrid.getAdapter() != null) {
                        updateAdapter(result);
                    } else {
                        // Create the adapter on first load
                        createAdapter(result);
                    }
                }
            };

            loadDataTask.execute();
        }
    }

    public void updateLoadingState(boolean isLoading, User user) {
        if (this.loadingBar == null || this.moduleGrid == null) {
            return;
        }

        this.loadingBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);

        // Example: logged in with no home page module gives showList true, so isLoading false
        // shows the grid and hides the bar, while isLoading true shows the bar and hides the grid.
        // When logged out, showList is also true.
        boolean showList = !(DataManager.isLoggedIn() && DataManager.getPayload().getPartnerClient().hasHomePagePartnerClientModule(user));
        this.moduleGrid.setVisibility(!isLoading && showList ? View.VISIBLE : View.GONE);
    }
}
