/*
 * Builds the main settings list and ties its fitness data source choice to the API. When the list
 * holds a fitness source preference, the choices are loaded first and cached in a static map. Then
 * a request for the user's stored preferences is sent and the list's entries are filled from the
 * cache; when that reply arrives it sets the current value and sends later changes back with a
 * POST. Taps on other entries open sub-screens in SettingsActivity or start linking an external
 * data service through DataSourceManager. Requests sent by the fragment are tagged with it and
 * cancelled when it detaches.
 */
package com.dorlezo.transplantbuddy.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.getsentry.raven.android.Raven;
import com.dorlezo.transplantbuddy.BaseActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.models.OAuthToken;
import com.dorlezo.transplantbuddy.api.models.UnitPreferences;
import com.dorlezo.transplantbuddy.api.models.UnitPreferencesOptions;
import com.dorlezo.transplantbuddy.api.models.choices.Preferences;
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest;
import com.dorlezo.transplantbuddy.app_code.AppCodeFragment;
import com.dorlezo.transplantbuddy.settings.data_sources.AddSourceActivity;
import com.dorlezo.transplantbuddy.settings.data_sources.Service;
import com.dorlezo.transplantbuddy.volley.AuthRequest;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;
import com.dorlezo.transplantbuddy.api.ApiConstants;

import java.util.Map;

public class SettingsFragment extends PreferenceFragmentCompat {

    public static final String TAG = "SettingsFragment";

    /**
     * Maps each fitness source value to its display name; being static, it is filled by the first
     * successful fetch and reused by every later instance of this fragment.
     */
    private static final Map<String, String> fitnessSourceNames = new ArrayMap<>(4);

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings);

        // The fitness source preference may be absent from the layout
        if (findPreference(SettingsActivity.KEY_FITNESS_DATA_SOURCE) != null)
            setupDataSourcesPreference((ListPreference) findPreference(SettingsActivity.KEY_FITNESS_DATA_SOURCE));
    }

    /**
     * Runs the callback at once when the choices are already cached; otherwise it first fills the
     * cache from an OPTIONS request on the unit preferences endpoint and runs the callback from
     * the success listener, so the callback is reached only through a successful response.
     */
    void fetchFitnessDataSourceChoices(final Runnable runWhenComplete) {
        if (fitnessSourceNames.isEmpty()) {
            BaseActivity baseActivity = (BaseActivity) getActivity();
            TransplantApplication application = baseActivity.getTransplantApplication();
            sendRequest(new AuthRequest<>(
                    Request.Method.OPTIONS,
                    ApiConstants.UNIT_PREFERENCES_API,
                    application.getAccountManager().getProfileToken(),
                    UnitPreferencesOptions.class,
                    new Response.Listener<UnitPreferencesOptions>() {
                        @Override
                        public void onResponse(UnitPreferencesOptions response) {
                            // Every choice from the response is added; a repeated key is
                            // overwritten by the later display name.
                            for (Preferences choice : response.getActionsOptions().getUnitPreferencesTypes().getFitnessSourceChoices().getChoices()) {
                                fitnessSourceNames.put(choice.getValue(), choice.getDisplayName());
                            }
                            runWhenComplete.run();
                        }
                    },
                    baseActivity
            ));
        } else
            runWhenComplete.run();
    }

    /**
     * POSTs the whole preferences object, so fields other than the fitness source go back as they
     * were received; success only logs and shows a toast.
     */
    void saveUserPreferences(final UnitPreferences preferences) {
        BaseActivity baseActivity = (BaseActivity) getActivity();
        TransplantApplication application = baseActivity.getTransplantApplication();
        sendRequest(new SubmitRequest<>(
                Request.Method.POST,
                ApiConstants.UNIT_PREFERENCES_API,
                application.getAccountManager().getProfileToken(),
                preferences,
                new Response.Listener<UnitPreferences>() {
                    @Override
                    public void onResponse(UnitPreferences response) {
                        Log.d("Preferences", "Settings changed on API");
                        Toast.makeText(getActivity(), R.string.fitness_source_updated, Toast.LENGTH_SHORT).show();
                    }
                },
                baseActivity)
        );
    }

    void setupDataSourcesPreference(final ListPreference fitnessSourcePreference) {

        // Get the data source options
        fetchFitnessDataSourceChoices(new Runnable() {
            @Override
            public void run() {
                BaseActivity baseActivity = (BaseActivity) getActivity();
                TransplantApplication application = baseActivity.getTransplantApplication();

                // Get the user's current choice
                Request<UnitPreferences[]> request = new AuthRequest<>(
                        ApiConstants.UNIT_PREFERENCES_API,
                        application.getAccountManager().getProfileToken(),
                        UnitPreferences[].class,
                        new Response.Listener<UnitPreferences[]>() {
                            @Override
                            public void onResponse(UnitPreferences[] response) {

                                // Use the first preferences entry
                                if (response.length != 0) {
                                    final UnitPreferences preferences = response[0];

                                    // Set current preference
                                    String currentSource = preferences.getFitnessDataSource();
                                    fitnessSourcePreference.setValue(currentSource);
                                    // The summary shows the display name when the slug is known,
                                    // otherwise the raw slug; a null source sets no summary.
                                    if (fitnessSourceNames.containsKey(currentSource))
                                        currentSource = fitnessSourceNames.get(currentSource);
                                    if (currentSource != null)
                                        fitnessSourcePreference.setSummary(currentSource);

                                    // On change, update backend
                                    fitnessSourcePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                                        @Override
                                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                                            // Only string values are accepted: the captured
                                            // preferences object takes the new slug and is POSTed
                                            // again, and returning true lets the list store the
                                            // value.
                                            if (newValue instanceof String) {
                                                String newSource = (String) newValue;
                                                preferences.setFitnessDataSource(newSource);
                                                fitnessSourcePreference.setSummary(fitnessSourceNames.get(newValue));
                                                saveUserPreferences(preferences);
                                                return true;
                                            }
                                            return false;
                                        }
                                    });
                                    fitnessSourcePreference.setEnabled(true);
                                } else {
                                    Raven.capture("User preferences endpoint returned no preferences");
                                    Log.e(TAG, "User preferences endpoint returned no preferences");
                                }
                            }
                        },
                        baseActivity
                );

                // The request is only queued here; the entries are filled straight after, from the
                // cache that fetchFitnessDataSourceChoices has already loaded.
                sendRequest(request);

                // Populate available choices
                CharSequence[] choices = new CharSequence[fitnessSourceNames.size()];
                CharSequence[] values = new CharSequence[fitnessSourceNames.size()];
                fitnessSourceNames.keySet().toArray(values);
                for (int i = 0; i < choices.length; i++) {
                    choices[i] = fitnessSourceNames.get(values[i]);
                }
                fitnessSourcePreference.setEntries(choices);
                fitnessSourcePreference.setEntryValues(values);
            }
        });
    }

    /**
     * Tags each request with this fragment so onDetach can cancel all pending ones with a single
     * cancelAll.
     */
    private <T> void sendRequest(Request<T> request) {
        request.setTag(this);
        VolleySingleton.getInstance(getContext()).add(request);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels requests tagged with this fragment so their listeners do not run after it has
        // left the activity.
        VolleySingleton.getInstance(getContext()).getRequestQueue().cancelAll(this);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {

        int mode = -1;

        // First maps the tapped key to a mode number, then acts on that mode; keys not listed give
        // -1 and return false.
        switch (preference.getKey()) {
            case SettingsActivity.KEY_APP_CODE:
                mode = 0;
                break;
            case SettingsActivity.KEY_UNITS:
                mode = 1;
                break;
            case SettingsActivity.KEY_REMINDER:
                mode = 2;
                break;
            case SettingsActivity.KEY_DATA_SOURCES_WITHINGS:
                mode = 3;
                break;
            case SettingsActivity.KEY_DATA_SOURCES_FITBIT:
                mode = 4;
                break;
            case SettingsActivity.KEY_HEALTH_REMINDERS:
                mode = 5;
                break;
            default:
                break;
        }

        switch (mode) {
            // App code: hides the progress bar and shows the app code screen.
            case 0:
                ((SettingsActivity) getActivity()).toggleProgress(false);
                ((SettingsActivity) getActivity()).showFragment(AppCodeFragment.Companion.newInstance());
                return true;
            // Units: shows the progress bar, hiding the container, before switching to the units
            // screen.
            case 1:
                ((SettingsActivity) getActivity()).toggleProgress(true);
                Fragment fragment = new UnitsSettingsFragment();
                ((SettingsActivity) getActivity()).showFragment(fragment);
                return true;
            case 2:
                ((SettingsActivity) getActivity()).showFragment(new ReminderSettingsFragment());
                return true;
            case 3:
                // Withings and Fitbit taps each create a new manager that fetches the existing
                // tokens and then opens AddSourceActivity for that service.
                new DataSourceManager(getActivity()).addServiceDelayed("withings");
                return true;
            case 4:
                new DataSourceManager(getActivity()).addServiceDelayed("fitbit");
                return true;
            case 5:
                ((SettingsActivity) getActivity()).showHealthRemindersFragment();
                return true;
            default:
                return false;
        }

    }

    @Override
    public String toString() {
        return "SettingsFragment";
    }

    /**
     * Links an external data service: addServiceDelayed records which service to add and fetches
     * the user's OAuth tokens, and the response attaches each authenticated token to its matching
     * service before AddSourceActivity starts for the recorded one.
     */
    private static class DataSourceManager
            implements Response.Listener<OAuthToken[]>, Response.ErrorListener {

        /**
         * Request code for AddSourceActivity; the activity starts it, so the result goes to the
         * activity.
         */
        private static final int REQUEST_CODE_ADD_SOURCE = 1;

        private final FragmentActivity fragmentActivity;
        private final Service[] supportedServices;
        /**
         * Set by addServiceDelayed; stays null for a slug that matches no supported service, and
         * then no activity is started.
         */
        private Service serviceToAdd = null;

        public DataSourceManager(FragmentActivity fragmentActivity) {
            this.fragmentActivity = fragmentActivity;
            // Only these two slugs are supported; each Service pairs a localized display name with
            // the slug that tokens are matched against.
            supportedServices = new Service[]{
                    new Service(
                            fragmentActivity.getString(R.string.service_name_withings),
                            "withings"
                    ),
                    new Service(
                            fragmentActivity.getString(R.string.service_name_fitbit),
                            "fitbit"
                    )
            };
        }

        @Override
        public void onResponse(OAuthToken[] response) {
            // For example, tokens [fitbit authenticated, withings not authenticated] give a token
            // only to the fitbit Service; a null response attaches none but still starts the add
            // screen.
            if (response != null) {
                for (OAuthToken oAuthToken : response) {
                    String serviceSlug = oAuthToken.getService();
                    // A token with an empty service slug is skipped, and the loop goes on to the rest.
                    if (TextUtils.isEmpty(serviceSlug)) continue;
                    if (oAuthToken.isAuthenticated()) {
                        for (Service service : supportedServices)
                            if (serviceSlug.equals(service.getSlug()))
                                service.setToken(oAuthToken);
                    }
                }
            }
            if (serviceToAdd != null) {
                addSource(serviceToAdd);
            }
        }

        /**
         * On failure the error is logged and handed to the activity's own error handling; no add
         * screen is started.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "Fetching data source tokens failed", error);
            ((BaseActivity) fragmentActivity).onErrorResponse(error);
        }

        void addSource(Service service) {
            Intent intent = new Intent(fragmentActivity, AddSourceActivity.class);
            // The Service goes as an intent extra, carrying any token attached in onResponse.
            intent.putExtra("service", service);
            fragmentActivity.startActivityForResult(intent, REQUEST_CODE_ADD_SOURCE);
        }

        void fetchTokens() {
            BaseActivity baseActivity = (BaseActivity) fragmentActivity;
            TransplantApplication application = baseActivity.getTransplantApplication();
            String authToken = application.getAccountManager().getProfileToken();
            // This manager is both the success and the error listener, so onResponse or
            // onErrorResponse follows.
            sendRequest(new AuthRequest<>(
                    ApiConstants.DATA_SOURCES_TOKENS_API,
                    authToken,
                    OAuthToken[].class,
                    this, this));
        }

        void sendRequest(Request<OAuthToken[]> request) {
            // Tagged with the manager, not the fragment, so the fragment's cancelAll in onDetach
            // does not match it.
            request.setTag(this);
            VolleySingleton.getInstance(fragmentActivity).getRequestQueue().add(request);
        }

        @SuppressWarnings("SameParameterValue")
        public void addServiceDelayed(String slug) {
            // Stops at the first service whose slug matches; the token fetch starts even when none
            // matches.
            for (Service service : supportedServices) {
                if (slug.equals(service.getSlug())) {
                    serviceToAdd = service;
                    break;
                }
            }
            fetchTokens();
        }
    }
}
