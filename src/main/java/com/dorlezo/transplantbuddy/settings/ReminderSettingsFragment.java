/*
 * Shows the reminder settings screen from its XML resource and opens the sound preference's
 * selection dialog when that preference is tapped.
 */
package com.dorlezo.transplantbuddy.settings;

import android.os.Bundle;

import androidx.preference.Preference;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TrackablePreferenceFragment;

public class ReminderSettingsFragment extends TrackablePreferenceFragment implements Preference.OnPreferenceClickListener {

    private ExtraRingtonePreference preferenceReminderSound;

    @Override
    public String toString() {
        return "ReminderSettings";
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings_reminder);
        // The preference keyed "reminder-sound" must be an ExtraRingtonePreference, or this cast
        // fails.
        preferenceReminderSound = (ExtraRingtonePreference) findPreference("reminder-sound");
        preferenceReminderSound.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning true marks the tap as handled; taps on other preferences return false.
        if (preference.equals(preferenceReminderSound)) {
            preferenceReminderSound.show();
            return true;
        }
        return false;
    }
}
