/*
 * Builds the settings screen from XML resources and adds the location preferences only when the
 * user is logged in and the app settings allow offline GPS. The notification ringtone preference
 * is handled by hand. A click opens the system ringtone picker with the stored URI preselected,
 * and the picker's result is saved through PreferenceStore. After saving, the summary is refreshed
 * to show either the ringtone's title or the silent label. An empty stored string stands for the
 * silent choice.
 */
package com.cyretra.essenzaapp.views;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.cyretra.essenzaapp.data.manager.DataManager;
import com.cyretra.essenzaapp.util.PreferenceStore;

import org.sofe.mobileup.R;

public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);
        addLocationPreferences();
        updateRingtoneSummary();
    }

    private void addLocationPreferences() {
        // Add additional fields if logged in and geolocation is allowed
        if (
                DataManager.isLoggedIn() &&
                DataManager.getPayload().getAppSettings().isAllowOfflineGPS()) {

            addPreferencesFromResource(R.xml.preferences_location);
        }
    }

    private void updateRingtoneSummary() {
        // When the loaded XML has no ringtone preference, the summary is left untouched.
        Preference ringtonePreference = findPreference(getRingtonePreferenceKey());

        if (ringtonePreference == null) {
            return;
        }

        String existingUri = getSavedRingtone();

        setRingtoneSummary(ringtonePreference, existingUri);
    }

    private String getRingtonePreferenceKey() {
        return getString(R.string.pref_notificationRingtone);
    }

    /**
     * Reads the value through the preference's own SharedPreferences, with a default of "", so an
     * unset ringtone reads the same as a silent one.
     */
    private String getSavedRingtone() {
        // Get the pref key
        Preference ringtonePreference = findPreference(getRingtonePreferenceKey());

        // Load shared preferences
        SharedPreferences preferences = ringtonePreference.getSharedPreferences();
        return preferences.getString(ringtonePreference.getKey(), "");
    }

    private void saveRingtone(String uri) {
        PreferenceStore.putString(getRingtonePreferenceKey(), uri);
        // Reads the stored value back so the summary matches what was just saved.
        updateRingtoneSummary();
    }

    private void setRingtoneSummary(Preference ringtonePreference, String existingUri) {
        // An empty URI shows the silent label; any other value is parsed and shown by the title
        // RingtoneManager gives for it.
        if (existingUri.isEmpty()) {
            ringtonePreference.setSummary(getString(R.string.ringToneSilent));
        }
        else {
            ringtonePreference.setSummary(RingtoneManager.getRingtone(this.getActivity(), Uri.parse(existingUri)).getTitle(getActivity()));
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Start the ringtone picker
        if (preference.getKey().equals(this.getRingtonePreferenceKey())) {

            Intent pickerIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);

            // The picker lists both a default entry and a silent entry, so the user can return to
            // either choice.
            pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);

            pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                    Settings.System.DEFAULT_NOTIFICATION_URI);

            String existingUri = this.getSavedRingtone();

            // Use the existing Uri (as stored in prefs)
            if (existingUri != null) {
                // A stored empty string stands for silent, so the picker gets a null existing URI
                // rather than a parsed empty one.
                if (existingUri.isEmpty()) {
                    pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri)null);
                } else {
                    pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existingUri));
                }
            } else {
                pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
            }

            // The same request code is checked in onActivityResult to recognise the picker's
            // result.
            startActivityForResult(pickerIntent, 8949); // request code of the ringtone picker
            return true;
        }

        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ringtone picker - save ringtone
        if (requestCode == 8949 && data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            if (uri != null) {
                this.saveRingtone(uri.toString());
            }
            else {
                this.saveRingtone("");
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
