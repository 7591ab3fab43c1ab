// Stand-in for android.support.v7.preference.Preference: wraps a platform android.preference.Preference.
package android.support.v7.preference;

import android.content.SharedPreferences;

@SuppressWarnings("deprecation")
public class Preference {
    private final android.preference.Preference preference;

    Preference(android.preference.Preference preference) {
        this.preference = preference;
    }

    public String getKey() {
        return preference.getKey();
    }

    public SharedPreferences getSharedPreferences() {
        return preference.getSharedPreferences();
    }

    public void setSummary(CharSequence summary) {
        preference.setSummary(summary);
    }
}
