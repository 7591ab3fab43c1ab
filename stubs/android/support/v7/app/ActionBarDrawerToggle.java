// Stand-in for android.support.v7.app.ActionBarDrawerToggle: the toolbar's navigation button toggles the start drawer.
package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final Toolbar toolbar;
    private final Drawable drawerIndicator;
    private Drawable homeAsUpIndicator;
    private View.OnClickListener toolbarNavigationClickListener;
    private boolean drawerIndicatorEnabled = true;

    /**
     * Ignores both content description resources, unlike the support toggle, which puts them on
     * the navigation button.
     */
    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                                 int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.toolbar = toolbar;
        drawerIndicator = createDrawerIndicator();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerIndicatorEnabled) {
                    toggle();
                } else if (toolbarNavigationClickListener != null) {
                    toolbarNavigationClickListener.onClick(v);
                }
            }
        });
    }

    /** Shows the drawer indicator, or the home-as-up indicator while the drawer indicator is off. */
    public void syncState() {
        toolbar.setNavigationIcon(drawerIndicatorEnabled ? drawerIndicator : homeAsUpIndicator);
    }

    public void setDrawerIndicatorEnabled(boolean enable) {
        drawerIndicatorEnabled = enable;
        syncState();
    }

    /**
     * A resId of 0 fails to load here, while the support toggle takes 0 to mean the theme's
     * default indicator.
     */
    public void setHomeAsUpIndicator(int resId) {
        homeAsUpIndicator = activity.getDrawable(resId);
        syncState();
    }

    public void setToolbarNavigationClickListener(View.OnClickListener listener) {
        toolbarNavigationClickListener = listener;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        syncState();
    }

    /**
     * Empty, so the bars never turn into an arrow while the drawer slides, unlike the support
     * toggle.
     */
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    private void toggle() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (drawerLayout.getDrawerLockMode(Gravity.START) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    /** Three bars in the theme's control colour. */
    private Drawable createDrawerIndicator() {
        Path path = new Path();
        for (int i = 0; i < 3; i++) {
            path.addRect(3, 6 + 5 * i, 21, 8 + 5 * i, Path.Direction.CW);
        }
        float density = activity.getResources().getDisplayMetrics().density;
        ShapeDrawable indicator = new ShapeDrawable(new PathShape(path, 24, 24));
        indicator.setIntrinsicWidth(Math.round(24 * density));
        indicator.setIntrinsicHeight(Math.round(24 * density));
        TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.colorControlNormal});
        indicator.getPaint().setColor(a.getColor(0, 0xffffffff));
        a.recycle();
        return indicator;
    }
}
