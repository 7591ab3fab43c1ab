// Stand-in for android.support.v7.preference.PreferenceFragmentCompat: a support Fragment hosting a platform PreferenceFragment as its child.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

@SuppressWarnings("deprecation")
public abstract class PreferenceFragmentCompat extends Fragment {
    private final int containerId = View.generateViewId();
    private Host host;

    /** Called while the hosted platform fragment is created, so preferences can be added. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(containerId);
        host = new Host();
        getChildFragmentManager().beginTransaction().replace(containerId, host).commitNow();
        return frame;
    }

    public void addPreferencesFromResource(int preferencesResId) {
        host.addPreferencesFromResource(preferencesResId);
    }

    /**
     * Wraps the preference anew on each call, so two lookups of one key give different objects,
     * unlike the support class, which returns a single instance.
     */
    public Preference findPreference(CharSequence key) {
        android.preference.Preference preference = host.findPreference(key);
        return preference == null ? null : new Preference(preference);
    }

    public boolean onPreferenceTreeClick(Preference preference) {
        return false;
    }

    /** The hosted platform fragment; hands creation and clicks to its parent. */
    public static class Host extends android.preference.PreferenceFragment {
        /**
         * Always passes a null rootKey, while the support class takes the root key from its
         * arguments.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ((PreferenceFragmentCompat) getParentFragment()).onCreatePreferences(savedInstanceState, null);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen screen, android.preference.Preference preference) {
            return ((PreferenceFragmentCompat) getParentFragment()).onPreferenceTreeClick(new Preference(preference));
        }
    }
}
