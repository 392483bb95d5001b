/*
 * Runs the manual data-entry screen, whose home tab and optional clinic tab both host
 * AddDataTabFragment. On first creation it shows a progress bar and fetches the patient. If the
 * first patient's condition type name is "haemodialysis", it also fetches haemodialysis records
 * before building the tabs; otherwise it builds them at once. A single Date, fullDate, holds the
 * chosen date and time. The picker callbacks rebuild it, pull future moments back to now, and push
 * the formatted strings to the fragment in the tab content, while back presses go first to
 * registered listeners that may consume them.
 */
package com.dorlezo.transplantbuddy.my_data.add_data;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTabHost;

import com.android.volley.Response;
import com.dorlezo.transplantbuddy.BaseActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.models.Haemodialysis;
import com.dorlezo.transplantbuddy.api.models.Patient;
import com.dorlezo.transplantbuddy.db.DatabaseManager;
import com.dorlezo.transplantbuddy.my_data.OnBackPressedListener;
import com.dorlezo.transplantbuddy.tracker.UserAction;
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper;
import com.dorlezo.transplantbuddy.utils.SingleToast;
import com.dorlezo.transplantbuddy.utils.Utils;
import com.dorlezo.transplantbuddy.ux_service.configuration.AddDataManuallyTabConfigLoader;
import com.dorlezo.transplantbuddy.volley.AuthRequest;
import com.dorlezo.transplantbuddy.volley.StoredPatientRequest;
import com.dorlezo.transplantbuddy.api.ApiConstants;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AddDataActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Consulted by onBackPressed. Being a HashSet, a listener added twice is held once and the
     * iteration order is not defined.
     */
    protected final Set<OnBackPressedListener> onBackPressedListeners = new HashSet<>(2);

    public static final int SWITCH_HOME_FRAGMENT = 1;
    public static final int SWITCH_CLINIC_FRAGMENT = 2;

    /**
     * Becomes true when the patient response arrives and is saved with the instance state, so a
     * recreated activity skips the network fetch and builds the tabs directly.
     */
    private boolean patientUpdated = false;

    private final static String STATE_FULL_DATE = "full_date";
    private final static String STATE_PATIENT_UPDATED = "patient_updated";

    /**
     * Stays null until displayContent runs. Its presence decides whether it is saved and later
     * restored.
     */
    private Date fullDate;

    /**
     * These are tab positions in the tab host, unlike the 1-based SWITCH_* intent extra values.
     * For example, extra 2 (SWITCH_CLINIC_FRAGMENT) selects position 1.
     */
    private static final int FRAGMENT_HOME = 0;
    private static final int FRAGMENT_CLINIC = 1;

    /**
     * Holds the first record returned by fetchDialysis. It stays null when the patient is not on
     * haemodialysis or the response is empty.
     */
    private Haemodialysis haemodialysis;

    /**
     * Its loadConfig result decides whether the clinic tab is added.
     */
    private AddDataManuallyTabConfigLoader removeTabsConfigLoader = new AddDataManuallyTabConfigLoader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_data);

        // A restored state with patientUpdated true skips the fetch. Otherwise the tabs are built
        // only once the patient (and possibly dialysis) requests respond.
        if (savedInstanceState != null) {
            patientUpdated = savedInstanceState.getBoolean(STATE_PATIENT_UPDATED, false);
        }

        if (patientUpdated) {
            displayContent();
        } else {
            fetchPatient();
        }
    }

    private void displayContent() {
        showProgressBar(false);
        setFragmentTabHost();
        setupActionBar();

        // Initialise time and date when showing UI!
        Calendar calendar = Calendar.getInstance();
        // This default of now is overwritten by onRestoreInstanceState, which runs after onCreate,
        // when a saved date exists.
        fullDate = calendar.getTime();

        // show a tab depending on what the intent tells us to do for this activity!!!
        Intent intent = getIntent();
        resolveUriIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (fullDate != null) {
            // fullDate is only non-null after displayContent, which runs only after patientUpdated
            // is true, so a saved date always comes with patientUpdated true.
            outState.putString(STATE_FULL_DATE, DateTimeFormatterHelper.getFormattedDateTimeForCmsString(fullDate));
        }

        outState.putBoolean(STATE_PATIENT_UPDATED, patientUpdated);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key means the tabs were never built, so there is no fragment to update.
        if (!savedInstanceState.containsKey(STATE_FULL_DATE)) {
            return;
        }
        fullDate = DateTimeFormatterHelper.DateCreator.createDateFromCmsDateTimeString(savedInstanceState.getString(STATE_FULL_DATE));
        // Both tabs host AddDataTabFragment, so the cast holds whichever tab is current. The
        // restored time and date are pushed back into it.
        AddDataTabFragment fragment = (AddDataTabFragment)getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
        fragment.onTimeEntered(getTime());
        fragment.onDateEntered(getDate());
    }

    /**
     * Shows the 'home' or 'clinic' tab depending on the extra in the intent.
     */
    private void resolveUriIntent(Intent intent) {
        // With no intent or no extra, the home tab is shown.
        if (intent == null ||
                !intent.hasExtra("extra_intent")) {
            switchTab(FRAGMENT_HOME);
        } else {
            int whichTab = intent.getIntExtra("extra_intent", 0);
            switch (whichTab) {
                // Default falls through to the home case, so 0 and any unknown value also show
                // home.
                default:
                case SWITCH_HOME_FRAGMENT:
                    switchTab(FRAGMENT_HOME);
                    break;
                case SWITCH_CLINIC_FRAGMENT:
                    switchTab(FRAGMENT_CLINIC);
                    break;
            }
        }
    }

    private void fetchPatient() {
        showProgressBar(true);
        TransplantApplication transplantApplication = getTransplantApplication();
        String token = transplantApplication.getAccountManager().getProfileToken();
        DatabaseManager databaseManager = transplantApplication.getDatabaseManager();
        StoredPatientRequest patientRequest = new StoredPatientRequest(databaseManager, ApiConstants.PATIENT_API, new Response.Listener<Patient[]>() {
            @Override
            public void onResponse(Patient[] response) {
                patientUpdated = true;
                // Only the first patient is checked, by exact string match. An empty array goes
                // straight to displayContent without a dialysis fetch.
                if (response.length > 0 && response[0].getConditionTypeName(getTransplantApplication()).equals("haemodialysis")) {
                    fetchDialysis();
                } else {
                    displayContent();
                }
            }
        }, this);
        patientRequest.setAuthorizationToken(token);
        sendRequest(patientRequest);
    }
    private void setFragmentTabHost() {

        FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        boolean showClinicTab = removeTabsConfigLoader.loadConfig(getApplicationContext());

        tabHost.addTab(
                tabHost.newTabSpec("home").setIndicator(getText(R.string.tab_home)),
                AddDataTabFragment.class,
                null);

        // Without the clinic tab, the tab strip is hidden and only the home content is visible.
        if (showClinicTab) {
            tabHost.addTab(
                    tabHost.newTabSpec("clinic").setIndicator(getText(R.string.tab_clinic)),
                    AddDataTabFragment.class,
                    null);
        } else {
            findViewById(android.R.id.tabs).setVisibility(View.GONE);
        }
    }

    /**
     * Go to a particular tab based on tabIndex
     */
    private void switchTab(int tabIndex) {
        FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        if (tabIndex <= tabHost.getChildCount()) {
            tabHost.setCurrentTab(tabIndex);
        }
    }

    private void setupActionBar() {
        ActionBar supportActionBar = getSupportActionBar();

        // The action bar can be absent depending on the theme, so the up arrow is enabled only
        // when one exists.
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public void addOnBackPressedListener(OnBackPressedListener listener) {
        onBackPressedListeners.add(listener);
    }

    public void removeOnBackPressedListener(OnBackPressedListener listener) {
        onBackPressedListeners.remove(listener);
    }

    @Override
    public void onBackPressed() {
        TransplantApplication app = getTransplantApplication();
        // The back action is recorded before the listeners run, so presses a listener consumes are
        // still tracked.
        app.getUserTracker().recordAction(UserAction.BACK);

        // Give subscribing views the chance to consume a back press and stop us going back.
        for (OnBackPressedListener listener : onBackPressedListeners) {
            // The first listener returning true stops the loop and the activity stays put.
            if (listener.onBackPressed()) {
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Should receive the date here.
        // Convert to the yyyy-MM-dd format that is used everywhere.
        String dateString = String.format(Locale.ENGLISH, "%04d-%02d-%02d", year, monthOfYear+1, dayOfMonth);
        // Keeps the current time part of fullDate and replaces only the date. The picker's month
        // is zero-based, hence the +1 above: month 0 is written as 01.
        fullDate = DateTimeFormatterHelper.DateCreator.createDateFromDateAndTimeStrings(dateString, DateTimeFormatterHelper.getFormattedTimeString(fullDate));

        // Update date, update time
        AddDataTabFragment fragment = (AddDataTabFragment)getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
        // The fragment gets the picked date before the future check. If the date is then pulled
        // back, the date is sent again on the line after onTimeSet.
        fragment.onDateEntered(getDate());

        Calendar now = Calendar.getInstance();
        if (fullDate.after(now.getTime())) {
            // Use onTimeSet code to get now time.
            fullDate = now.getTime();
            // fullDate is set to now first, so onTimeSet takes today's date part. onTimeSet also
            // pushes the current time to the fragment.
            onTimeSet(null, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
            fragment.onDateEntered(getDate());
            SingleToast.show(this, R.string.past_date_time_only, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The time string is read from the picker view rather than from hourOfDay and minute. It
        // is combined with the existing date part of fullDate.
        String timeString = Utils.getTimeFromPicker(view);
        String dateString = DateTimeFormatterHelper.getFormattedDateString(fullDate);
        fullDate = DateTimeFormatterHelper.DateCreator.createDateFromDateAndTimeStrings(dateString, timeString);
        Date now = new Date();
        // Only past or present moments are allowed. A future time is clamped to now.
        if (fullDate.after(now)) {
            fullDate = now;
            SingleToast.show(this, R.string.past_date_time_only, Toast.LENGTH_LONG);
        }

        AddDataTabFragment fragment = (AddDataTabFragment)getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
        // Sent after the check above, so the fragment only ever sees the time after it has been
        // pulled back to now.
        fragment.onTimeEntered(getTime());
    }

    /**
     * Used by the picker callbacks and state restore to feed the fragment.
     */
    public String getTime() {
        return DateTimeFormatterHelper.getFormattedTimeString(fullDate);
    }

    public String getDate() {
        return DateTimeFormatterHelper.getFormattedDateString(fullDate);
    }

    /**
     * The progress bar and the tab content are shown alternately, never together.
     */
    private void showProgressBar(boolean showProgress) {
        if (showProgress) {
            findViewById(com.dorlezo.transplantbuddy.R.id.progressBar).setVisibility(View.VISIBLE);
            findViewById(R.id.llTabHostContent).setVisibility(View.GONE);
        } else {
            findViewById(com.dorlezo.transplantbuddy.R.id.progressBar).setVisibility(View.GONE);
            findViewById(R.id.llTabHostContent).setVisibility(View.VISIBLE);
        }
    }

    private void fetchDialysis() {
        String token = getTransplantApplication().getAccountManager().getProfileToken();

        AuthRequest<Haemodialysis[]> haemodialysisRequest = new AuthRequest<>(ApiConstants.HAEMODIALYSIS_API,
                token, Haemodialysis[].class, new Response.Listener<Haemodialysis[]>() {
            @Override
            public void onResponse(Haemodialysis[] response) {
                // A null or empty response leaves haemodialysis null, but the tabs are still
                // built.
                if (response != null && response.length > 0) {
                    haemodialysis = response[0];
                }
                displayContent();
            }
        }, this);
        sendRequest(haemodialysisRequest);
    }

    /**
     * True only when fetchDialysis returned at least one record.
     */
    public boolean hasHeamodialysisSet() {
        return haemodialysis != null;
    }
}
