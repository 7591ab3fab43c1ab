// Stand-in for android.support.v4.app.FragmentManager: wraps the platform FragmentManager.
package android.support.v4.app;

import android.app.FragmentTransaction;

@SuppressWarnings("deprecation")
public class FragmentManager {
    final android.app.FragmentManager platform;

    public FragmentManager(android.app.FragmentManager platform) {
        this.platform = platform;
    }

    public FragmentTransaction beginTransaction() {
        return platform.beginTransaction();
    }

    /** Typed by the caller: a support Fragment, a DialogFragment or a platform Fragment. */
    @SuppressWarnings("unchecked")
    public <T extends android.app.Fragment> T findFragmentByTag(String tag) {
        return (T) platform.findFragmentByTag(tag);
    }

    @SuppressWarnings("unchecked")
    public <T extends android.app.Fragment> T findFragmentById(int id) {
        return (T) platform.findFragmentById(id);
    }

    public boolean executePendingTransactions() {
        return platform.executePendingTransactions();
    }

    public void popBackStack() {
        platform.popBackStack();
    }
}
