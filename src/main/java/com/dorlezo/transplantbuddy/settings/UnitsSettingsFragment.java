/*
 * Shows and edits the user's measurement units, which are stored on a server. On creation a GET
 * fetches the current units and copies them into shared preferences. An OPTIONS request then
 * fetches the allowed choices, and loadEntries fills and reveals only the unit types named by the
 * local config, then registers the change listener. Each selection updates the in-memory
 * unitPreferences and marks the screen as unsaved. saveChanges POSTs that object, and checkChanges
 * either leaves the screen or, after confirmation, reloads server values to discard edits. All
 * three requests report failures to onErrorResponse.
 */
package com.dorlezo.transplantbuddy.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TrackablePreferenceFragment;
import com.dorlezo.transplantbuddy.api.models.UnitPreferences;
import com.dorlezo.transplantbuddy.api.models.UnitPreferencesOptions;
import com.dorlezo.transplantbuddy.api.models.UnitPreferencesTypes;
import com.dorlezo.transplantbuddy.api.models.choices.Preferences;
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest;
import com.dorlezo.transplantbuddy.tracker.UserAction;
import com.dorlezo.transplantbuddy.utils.Utils;
import com.dorlezo.transplantbuddy.utils.uri.UriTarget;
import com.dorlezo.transplantbuddy.ux_service.configuration.UnitPreferencesConfigLoader;
import com.dorlezo.transplantbuddy.volley.AuthRequest;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;
import com.dorlezo.transplantbuddy.api.ApiConstants;

public class UnitsSettingsFragment extends TrackablePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Response.ErrorListener, UriTarget {

    /**
     * Supplies the list of unit type keys, such as "unit_type_weight", that decide which list
     * preferences become visible.
     */
    private UnitPreferencesConfigLoader unitsConfigLoader = new UnitPreferencesConfigLoader();
    /**
     * Profile token read once in onCreatePreferences and attached to every request this fragment
     * sends.
     */
    private String authToken;
    /**
     * Holds the first element of the GET response; the change listener mutates it and saveChanges
     * posts it as the request body.
     */
    private UnitPreferences unitPreferences;
    /**
     * Set by any shared preference change and cleared only after a successful POST, so a failed
     * save leaves it true.
     */
    private boolean unsavedChanges = false;

    /**
     * Bound in loadLists; they stay null until then, so the change listener must not run before
     * that.
     */
    private ListPreference lpWeight, lpHeight, lpTemperature, lpBloodGlucose, lpPhosphate, lpCreatinine, lpDistance, lpFlowRate;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings_units);
        authToken = getTransplantApplication().getAccountManager().getProfileToken();
        // Passing true makes the GET response go on to fetch the choices and build the lists.
        loadPreferences(true);
    }

    /**
     * updateList is true on first load and false when checkChanges discards edits, in which case
     * the screen is left instead of rebuilt.
     */
    private void loadPreferences(final boolean updateList) {
        String url = ApiConstants.UNIT_PREFERENCES_API;
        AuthRequest<UnitPreferences[]> request = new AuthRequest<>(url, authToken, UnitPreferences[].class, new Response.Listener<UnitPreferences[]>() {
            @Override
            public void onResponse(UnitPreferences[] response) {
                // Only the first element is used; an empty array throws
                // ArrayIndexOutOfBoundsException here.
                unitPreferences = response[0];
                // Writes each server unit under the same key that loadLists uses to find the
                // matching ListPreference.
                getTransplantApplication().getSharedPreferences().edit()
                        .putString("weight", unitPreferences.getWeightUnit())
                        .putString("height", unitPreferences.getHeightUnit())
                        .putString("temperature", unitPreferences.getTemperatureUnit())
                        .putString("blood_glucose", unitPreferences.getBloodGlucoseUnit())
                        .putString("creatinine", unitPreferences.getCreatinineUnit())
                        .putString("distance", unitPreferences.getDistanceUnit())
                        .putString("flow_rate", unitPreferences.getFlowRateUnit())
                        .putString("phosphate", unitPreferences.getPhosphateUnit())
                        .apply();
                // In the discard path the lists already exist, so the activity returns to its
                // default fragment and hides both progress and the save button.
                if (updateList)
                    loadLists();
                else {
                    ((SettingsActivity) getActivity()).showDefaultFragment();
                    ((SettingsActivity) getActivity()).toggleProgress(false);
                    ((SettingsActivity) getActivity()).toggleSaveButton(false);
                }
            }
        }, this);
        // sendRequest shows progress; it is hidden again by loadEntries, by the discard branch
        // above, or by onErrorResponse.
        sendRequest(request);
    }

    public void loadLists() {
        lpWeight = (ListPreference) findPreference("weight");
        lpHeight = (ListPreference) findPreference("height");
        lpTemperature = (ListPreference) findPreference("temperature");
        lpBloodGlucose = (ListPreference) findPreference("blood_glucose");
        lpPhosphate = (ListPreference) findPreference("phosphate");
        lpCreatinine = (ListPreference) findPreference("creatinine");
        lpDistance = (ListPreference) findPreference("distance");
        lpFlowRate = (ListPreference) findPreference("flow_rate");

        String url = ApiConstants.UNIT_PREFERENCES_API;
        // The same endpoint answered with the OPTIONS method returns the permitted choices for
        // every unit type.
        AuthRequest<UnitPreferencesOptions> request = new AuthRequest<>(Request.Method.OPTIONS, url, authToken, UnitPreferencesOptions.class, new Response.Listener<UnitPreferencesOptions>() {
            @Override
            public void onResponse(final UnitPreferencesOptions response) {
                loadEntries(response);
            }
        }, this);

        sendRequest(request);
    }

    public void loadEntries(UnitPreferencesOptions response) {

        UnitPreferencesTypes unitPreferencesTypes = response.getActionsOptions().getUnitPreferencesTypes();
        // Strings not matched by the switch below are ignored, and types absent from the config
        // keep whatever visibility the XML gives them.
        Iterable<String> unitsConfig = unitsConfigLoader.loadConfig(getActivity());

        for (String unitConfig : unitsConfig) {

            switch (unitConfig) {
                case "unit_type_weight":
                    lpWeight.setVisible(true);
                    // Weight and height take their summaries from the model's localised getters,
                    // while the other types look up a display name in the choices through
                    // getLabel.
                    lpWeight.setSummary(unitPreferences.getLocalisedWeightUnit());
                    setEntries(lpWeight, unitPreferencesTypes.getWeightChoices().getChoices());
                    break;
                case "unit_type_height":
                    lpHeight.setVisible(true);
                    lpHeight.setSummary(unitPreferences.getLocalisedHeightUnit());
                    setEntries(lpHeight, unitPreferencesTypes.getHeightChoices().getChoices());
                    break;
                case "unit_type_temperature":
                    lpTemperature.setVisible(true);
                    lpTemperature.setSummary(getLabel(unitPreferencesTypes.getTemperatureChoices().getChoices(), unitPreferences.getTemperatureUnit()));
                    setEntries(lpTemperature, unitPreferencesTypes.getTemperatureChoices().getChoices());
                    break;
                case "unit_type_blood_glucose":
                    lpBloodGlucose.setVisible(true);
                    lpBloodGlucose.setSummary(getLabel(unitPreferencesTypes.getBloodGlucoseChoices().getChoices(), unitPreferences.getBloodGlucoseUnit()));
                    setEntries(lpBloodGlucose, unitPreferencesTypes.getBloodGlucoseChoices().getChoices());
                    break;
                case "unit_type_phosphate":
                    lpPhosphate.setVisible(true);
                    lpPhosphate.setSummary(getLabel(unitPreferencesTypes.getPhosphateChoices().getChoices(), unitPreferences.getPhosphateUnit()));
                    setEntries(lpPhosphate, unitPreferencesTypes.getPhosphateChoices().getChoices());
                    break;
                case "unit_type_creatinine":
                    lpCreatinine.setVisible(true);
                    lpCreatinine.setSummary(getLabel(unitPreferencesTypes.getCreatinineChoices().getChoices(), unitPreferences.getCreatinineUnit()));
                    setEntries(lpCreatinine, unitPreferencesTypes.getCreatinineChoices().getChoices());
                    break;
                case "unit_type_distance":
                    lpDistance.setVisible(true);
                    lpDistance.setSummary(getLabel(unitPreferencesTypes.getDistanceChoices().getChoices(), unitPreferences.getDistanceUnit()));
                    setEntries(lpDistance, unitPreferencesTypes.getDistanceChoices().getChoices());
                    break;
                case "unit_type_flow_rate":
                    lpFlowRate.setVisible(true);
                    lpFlowRate.setSummary(getLabel(unitPreferencesTypes.getFlowRateChoices().getChoices(), unitPreferences.getFlowRateUnit()));
                    setEntries(lpFlowRate, unitPreferencesTypes.getFlowRateChoices().getChoices());
                    break;
            }

        }

        // Registration comes last because onSharedPreferenceChanged dereferences unitPreferences
        // and the list fields, which are set only by this point.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
        ((SettingsActivity) getActivity()).toggleProgress(false);

    }

    /**
     * Returns the display name of the choice whose value equals value. For example, choices
     * [("kg","Kilograms")] with "kg" gives "Kilograms"; an unmatched value is returned unchanged,
     * and a null value returns null.
     */
    private CharSequence getLabel(Preferences[] choices, String value) {
        for (Preferences choice : choices) {
            if (value != null && value.equals(choice.getValue())) {
                return choice.getDisplayName();
            }
        }
        return value;
    }

    /**
     * Builds parallel arrays so that index i of the entries and entryValues describes the same
     * choice; an empty choices array leaves the list with no options.
     */
    public void setEntries(ListPreference lp, Preferences[] choices) {

        CharSequence[] entries = new CharSequence[choices.length];
        CharSequence[] entryValues = new CharSequence[choices.length];
        for (int i = 0; i < choices.length; i++) {
            entries[i] = choices[i].getDisplayName();
            entryValues[i] = choices[i].getValue();
        }
        lp.setEntries(entries);
        lp.setEntryValues(entryValues);
    }

    /**
     * With unsaved edits it asks for confirmation; quitting reloads the server values, which
     * overwrite the edited shared preference values before the screen closes.
     */
    public void checkChanges() {

        if (unsavedChanges) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.sure_quit)
                    .setMessage(R.string.unsaved_changes_save)
                    .setPositiveButton(R.string.quit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            getTransplantApplication().getUserTracker().recordAction(UserAction.QUIT);
                            ((SettingsActivity) getActivity()).toggleProgress(true);
                            ((SettingsActivity) getActivity()).toggleSaveButton(false);
                            // false makes the GET response close the screen rather than rebuild
                            // the lists.
                            loadPreferences(false);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                // Cancelling only records the action, so the edits and the unsaved flag stay as
                // they are.
                public void onClick(DialogInterface dialog, int which) {
                    getTransplantApplication().getUserTracker().recordAction(UserAction.CANCEL);
                }
            }).show();
        } else {
            ((SettingsActivity) getActivity()).showDefaultFragment();
            ((SettingsActivity) getActivity()).toggleProgress(false);
        }

    }

    /**
     * Posts the whole unitPreferences object, not only the changed fields; with nothing changed it
     * only shows a toast.
     */
    public void saveChanges() {

        if (unsavedChanges) {
            String url = ApiConstants.UNIT_PREFERENCES_API;
            SubmitRequest<UnitPreferences> request = new SubmitRequest<>(Request.Method.POST, url, authToken, unitPreferences, new Response.Listener<UnitPreferences>() {
                @Override
                public void onResponse(UnitPreferences unitPreferences) {
                    Log.d("Preferences", "Settings changed on API");
                    ((SettingsActivity) getActivity()).toggleProgress(false);
                    Toast.makeText(getActivity(), R.string.units_updated, Toast.LENGTH_SHORT).show();
                    ((SettingsActivity) getActivity()).toggleSaveButton(false);
                    // Reset only here, so onErrorResponse leaves the flag set and the user can
                    // retry.
                    unsavedChanges = false;
                }
            }, this);

            sendRequest(request);
        } else
            Toast.makeText(getActivity(), R.string.no_changes, Toast.LENGTH_SHORT).show();

    }

    public <T> void sendRequest(Request<T> request) {
        // Tagging with the fragment lets the Volley queue identify this fragment's requests, for
        // example for cancelAll.
        request.setTag(this);
        VolleySingleton.getInstance(getTransplantApplication()).add(request);
        ((SettingsActivity) getActivity()).toggleProgress(true);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key marks the screen unsaved, including keys the switch below does not handle.
        unsavedChanges = true;
        // onDestroy unregisters the listener while the fragment still has its activity.
        if (getActivity() != null) {
            ((SettingsActivity) getActivity()).toggleSaveButton(true);
        }
        // Yields "" when the key is missing or holds a non-string value.
        String newValue = getNewValue(sharedPreferences, key);
        // The list's current entry is the display name for the new value, which is used as the
        // summary.
        ListPreference lp = (ListPreference) findPreference(key);

        switch (key) {
            case "weight":
                unitPreferences.setWeightUnit(newValue);
                lpWeight.setSummary(lp.getEntry());
                break;
            case "height":
                unitPreferences.setHeightUnit(newValue);
                lpHeight.setSummary(lp.getEntry());
                break;
            case "temperature":
                unitPreferences.setTemperatureUnit(newValue);
                lpTemperature.setSummary(lp.getEntry());
                break;
            case "phosphate":
                unitPreferences.setPhosphateUnit(newValue);
                lpPhosphate.setSummary(lp.getEntry());
                break;
            case "blood_glucose":
                unitPreferences.setBloodGlucoseUnit(newValue);
                lpBloodGlucose.setSummary(lp.getEntry());
                break;
            case "creatinine":
                unitPreferences.setCreatinineUnit(newValue);
                lpCreatinine.setSummary(lp.getEntry());
                break;
            case "distance":
                unitPreferences.setDistanceUnit(newValue);
                lpDistance.setSummary(lp.getEntry());
                break;
            case "flow_rate":
                unitPreferences.setFlowRateUnit(newValue);
                lpFlowRate.setSummary(lp.getEntry());
                break;
        }

    }

    private String getNewValue(SharedPreferences sharedPreferences, String prefKey) {
        try {
            // The "" default covers a key with no stored value.
            return sharedPreferences.getString(prefKey, "");
        } catch (ClassCastException e) {
            return "";
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        volleyError.printStackTrace();

        // Converts the Volley error into a message built from the fragment's resources.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error)
                .setMessage(Utils.getHumanReadableError(volleyError, getResources()))
                .setPositiveButton(R.string.ok, null)
                .show();

        ((SettingsActivity) getActivity()).toggleProgress(false);
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy so the listener receives no further changes once the
        // fragment is gone.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public Intent createIntent(Context context) {
        // No intent is produced for this target.
        return null;
    }

    @Override
    public String toString() {
        // Fixed label returned whenever the fragment is turned into a string.
        return "MeasurementUnits";
    }

}
