// Stand-in for android.support.v7.app.AppCompatActivity: the toolbar becomes the platform action bar (needs a theme without a window action bar).
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        // A new wrapper on each call, while the support class returns the same ActionBar.
        return actionBar == null ? null : new ActionBar(actionBar);
    }
}
