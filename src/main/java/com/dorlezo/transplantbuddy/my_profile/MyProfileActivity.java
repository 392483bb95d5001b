/*
 * Builds the profile form from a loaded configuration and fetches the patient and haemodialysis
 * records that the form shows. The patient record also supplies its first condition and that
 * condition's first surgical procedure. On Update, each record whose form values changed is copied
 * into its model and sent back to the API. Two flag maps track fetches and updates in flight:
 * showHideProgressBar swaps the form for a spinner while any flag is set, and closeProfileScreen
 * finishes the screen only once every update flag is false and the patient was not rejected.
 * requestSent keeps the most recent request so the Retry button in onError can resend it. The
 * height and weight dialogs report back through listener methods that write into the form's
 * fields.
 */
package com.dorlezo.transplantbuddy.my_profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.getsentry.raven.Raven;
import com.j256.ormlite.dao.Dao;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TrackableActivity;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.CmsUser;
import com.dorlezo.transplantbuddy.api.models.Condition;
import com.dorlezo.transplantbuddy.api.models.Haemodialysis;
import com.dorlezo.transplantbuddy.api.models.Patient;
import com.dorlezo.transplantbuddy.api.models.SurgicalProcedure;
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest;
import com.dorlezo.transplantbuddy.calendar.PatientUpdateEvent;
import com.dorlezo.transplantbuddy.db.DatabaseManager;
import com.dorlezo.transplantbuddy.event_bus.BusProvider;
import com.dorlezo.transplantbuddy.login.LoginActivity;
import com.dorlezo.transplantbuddy.my_data.add_data.WeightStLbs;
import com.dorlezo.transplantbuddy.my_data.add_data.WeightStonesDialogFragment;
import com.dorlezo.transplantbuddy.tracker.UserAction;
import com.dorlezo.transplantbuddy.ui.WeightStLbsTextView;
import com.dorlezo.transplantbuddy.utils.CustomDialogKt;
import com.dorlezo.transplantbuddy.utils.FieldErrorHandler;
import com.dorlezo.transplantbuddy.ux_service.configuration.MyProfileConfigLoader;
import com.dorlezo.transplantbuddy.volley.AuthRequest;
import com.dorlezo.transplantbuddy.volley.StoredPatientRequest;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;
import com.dorlezo.transplantbuddy.welcome.WelcomeActivity;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyProfileActivity extends TrackableActivity implements FieldErrorHandler.OnFieldErrorHandledListener,
        HeightDialogFragment.OnHeightEnteredListener, WeightStonesDialogFragment.OnWeightEnteredListener {

    /**
     * Creates the form components and moves values between them, the four models and
     * saved-instance bundles.
     */
    private MyProfileComponentManager myProfileComponents = new MyProfileComponentManager();
    private MyProfileConfigLoader aboutMeConfigLoader = new MyProfileConfigLoader();
    private Patient patient;
    private Condition condition;
    private SurgicalProcedure procedure;
    private Haemodialysis haemodialysis;
    /**
     * Saved state from onCreate. It is reapplied after each fetch response, so edits made before a
     * configuration change override the values just loaded from the server.
     */
    private Bundle restoredState;
    /**
     * Set when the patient PATCH is answered with field errors. It stops closeProfileScreen from
     * finishing, so the user can correct the marked fields; updatePatient clears it before each
     * new attempt.
     */
    private boolean patientRejected = false;

    /**
     * Fetches in flight, keyed by record type; any true value keeps the spinner shown.
     */
    private Map<String, Boolean> fetchRequestsInProgress = new HashMap<String, Boolean>() {{
        put("patient", false);
        put("haemodialysis", false);
    }};

    /**
     * Updates in flight. closeProfileScreen waits until all four are false, so whichever update
     * response arrives last is the one that closes the screen.
     */
    private Map<String, Boolean> updateRequestsInProgress = new HashMap<String, Boolean>() {{
        put("patient", false);
        put("condition", false);
        put("surgical-procedure", false);
        put("haemodialysis", false);
    }};

    /**
     * Holds the most recently sent request, or the fetch that has just failed, so onError's Retry
     * can resend it. It is cleared when a flow completes or fails.
     */
    Request<?> requestSent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoredState = savedInstanceState;
        setContentView(R.layout.activity_my_profile);
        setupActionBar();

        List<String> config = aboutMeConfigLoader.loadConfig(this);
        LinearLayout aboutMeLayout = (LinearLayout) findViewById(R.id.layoutAboutMe);
        LinearLayout conditionLayout = (LinearLayout) findViewById(R.id.layoutCondition);
        myProfileComponents.createComponents(
                config,
                this,
                aboutMeLayout,
                conditionLayout);
        // Fetches only the records whose components the configuration created. With neither kind
        // configured, no request goes out and the form stays as created.
        if (myProfileComponents.hasPatientComponents()) {
            fetchPatient();
        }
        if (myProfileComponents.hasHaemodialysisComponents()) {
            fetchDialysis();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current form values so onRestoreInstanceState and the later fetch responses
        // can put them back.
        myProfileComponents.updateBundle(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs before the fetches complete, so the loaded models overwrite these values. The
        // fetch listeners apply restoredState again afterwards.
        myProfileComponents.populateComponentsFromBundle(savedInstanceState);
    }

    /**
     * Loads the patient list through StoredPatientRequest, which is given the database manager. It
     * keeps the first patient, the patient's first condition and that condition's first surgical
     * procedure, or a new one if there is none.
     */
    private void fetchPatient() {
        fetchRequestsInProgress.put("patient", true);
        showHideProgressBar();
        TransplantApplication globals = getTransplantApplication();
        String token = globals.getAccountManager().getProfileToken();
        DatabaseManager databaseManager = globals.getDatabaseManager();
        sendRequest(new StoredPatientRequest(databaseManager, ApiConstants.PATIENT_API,
                new Response.Listener<Patient[]>() {
                    @Override
                    public void onResponse(Patient[] response) {
                        fetchRequestsInProgress.put("patient", false);
                        showHideProgressBar();
                        // An empty array clears the flag but leaves the models null and the form
                        // unfilled.
                        if (response.length > 0) {
                            patient = response[0];
                            // Requires the patient to have at least one condition.
                            condition = patient.getConditions()[0];
                            procedure = condition.getSurgicalProcedures().length > 0 ? condition.getSurgicalProcedures()[0] : null;
                            // With no procedure on the server, a new procedure without an id is
                            // linked to the condition. updateProcedure therefore POSTs it instead
                            // of PATCHing.
                            if (procedure == null) {
                                procedure = new SurgicalProcedure();
                                procedure.setCondition(condition.getId());
                            }
                            myProfileComponents.populatePatientComponentsFromModel(response[0]);
                            myProfileComponents.populateConditionComponentsFromModel(condition);
                            if (procedure != null) {
                                myProfileComponents.populateSurgicalProcedureComponentsFromModel(procedure);
                            }
                            // Reapplied after the models so form edits saved before a recreation
                            // win over the server values.
                            if (restoredState != null) {
                                myProfileComponents.populateComponentsFromBundle(restoredState);
                            }
                            // After a successful load there is nothing for Retry to resend.
                            requestSent = null;
                        }
                    }
                }, this) {
                    @Override
                    public void deliverError(VolleyError error) {
                        // Records this request as the retry target before the error reaches
                        // onError. Retry then resends the failed fetch, not the other fetch that
                        // may have been queued after it.
                        requestSent = this;
                        super.deliverError(error);
                    }
                }.setAuthorizationToken(token));
    }

    /**
     * Loads haemodialysis records with the profile token and keeps the first. A null or empty
     * response leaves haemodialysis null and the dialysis components unfilled.
     */
    private void fetchDialysis() {
        fetchRequestsInProgress.put("haemodialysis", true);
        showHideProgressBar();
        sendRequest(
                new AuthRequest<>(ApiConstants.HAEMODIALYSIS_API,
                        getTransplantApplication().getAccountManager().getProfileToken(),
                        Haemodialysis[].class, new Response.Listener<Haemodialysis[]>() {
                    @Override
                    public void onResponse(Haemodialysis[] response) {
                        fetchRequestsInProgress.put("haemodialysis", false);
                        showHideProgressBar();
                        if (response != null && response.length > 0) {
                            haemodialysis = response[0];
                            myProfileComponents.populateHaemodialysisComponentsFromModel(haemodialysis);
                            if (restoredState != null) {
                                myProfileComponents.populateComponentsFromBundle(restoredState);
                            }
                        }
                    }
                }, this) {
                    @Override
                    public void deliverError(VolleyError error) {
                        // Same as the patient fetch: makes the failing fetch the one Retry
                        // resends.
                        requestSent = this;
                        super.deliverError(error);
                    }
                });
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.profile_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.action_update);
        // Hides Update while the spinner shows, so no second round of updates starts mid-request.
        // showHideProgressBar calls invalidateOptionsMenu so this runs again after each change.
        menuItem.setVisible(findViewById(R.id.pbProgress).getVisibility() != View.VISIBLE);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        getTransplantApplication().getUserTracker().recordAction(UserAction.BACK);
        // Asks before discarding edits. Quit records the action and finishes; Cancel only records
        // the action, and the screen stays open.
        if (hasUnsavedChanges()) {
            // ask if user still wants to quit as there are unsaved changes
            new AlertDialog.Builder(MyProfileActivity.this)
                    .setTitle(R.string.sure_quit)
                    .setMessage(R.string.unsaved_changes_update)
                    .setPositiveButton(R.string.quit,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    getTransplantApplication().getUserTracker().recordAction(UserAction.QUIT);
                                    finish();
                                }
                            }
                    )
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    getTransplantApplication().getUserTracker().recordAction(UserAction.CANCEL);
                                }
                            }
                    ).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_logout:
                createAndShowLogoutWarningAlertDialog();
                return true;

            // Sends procedure, dialysis and condition updates only for records that changed, then
            // the patient. Each update method checks for changes again, and the screen closes once
            // every sent update has succeeded. If nothing changed, no request goes out and the
            // screen stays open.
            case R.id.action_update:
                getTransplantApplication().getUserTracker().recordAction(UserAction.UPDATE);
                String token = getTransplantApplication().getAccountManager().getProfileToken();
                final MyProfileComponentManager profileComponents = myProfileComponents;
                if (profileComponents.hasSurgicalProcedureChanges(procedure)) {
                    updateProcedure(token);
                }
                if (profileComponents.hasHaemodialysisChanges(haemodialysis)) {
                    updateDialysis(token);
                }
                if (profileComponents.hasConditionChanges(condition)) {
                    updateCondition(token);
                }
                updatePatient();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void createAndShowLogoutWarningAlertDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.warning_logout_message)
                .setNegativeButton(R.string.stay_logged_in, null)
                .setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getTransplantApplication().getUserTracker().recordAction(UserAction.LOGOUT);
                        logout();
                    }
                }).show();
    }

    @Override
    protected void logout() {
        // Cancels the queued requests tagged with this activity, so no late response acts on a
        // screen that is being finished.
        VolleySingleton.getInstance(getApplicationContext()).getRequestQueue().cancelAll(this);
        try {
            getTransplantApplication().getAccountManager().clearLogin(this);
            getTransplantApplication().getUserTracker().logout();
        } catch (SQLException e) {
            // Reports the database failure through Raven, then rethrows it unchecked, so the new
            // screen is never started.
            Raven.capture(e);
            throw new RuntimeException(e);
        }
        // Users who have logged in before go to the login screen; others go to the welcome screen.
        Intent intent = getTransplantApplication().getSharedPreferences().getBoolean("has-logged-in", false)
                ? new Intent(this, LoginActivity.class) : new Intent(this, WelcomeActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * PATCHes the patient if its form values differ from the model. The edits are copied into the
     * model before sending, so the model holds them even if the request fails.
     */
    private void updatePatient() {
        MyProfileComponentManager profileComponents = myProfileComponents;
        if (!profileComponents.hasPatientChanges(patient)) {
            return;
        }
        profileComponents.updatePatient(patient);
        // Cleared so a rejection from an earlier attempt does not stop this attempt from closing
        // the screen.
        patientRejected = false;
        updateRequestsInProgress.put("patient", true);
        showHideProgressBar();
        // Field errors go to a FieldErrorHandler built from getFieldMap. This activity is its
        // OnFieldErrorHandledListener, whose onFieldErrorsHandled clears the flags and marks the
        // patient rejected.
        sendRequest(new SubmitRequest(Request.Method.PATCH, ApiConstants.getPatientApi(patient.getId()),
                getTransplantApplication().getAccountManager().getProfileToken(),
                patient, new Response.Listener<Patient>() {
            @Override
            public void onResponse(Patient response) {
                updateRequestsInProgress.put("patient", false);
                getTransplantApplication().getUserTracker().profilePageUpdated();
                closeProfileScreen();
            }
        }, new FieldErrorHandler(getFieldMap(), this, this)));
    }

    /**
     * Sends the surgical procedure if its form values changed. A failure shows a toast and
     * finishes the activity without waiting for any other update.
     */
    private void updateProcedure(String token) {
        MyProfileComponentManager profileComponents = myProfileComponents;
        if (!profileComponents.hasSurgicalProcedureChanges(procedure)) {
            return;
        }
        profileComponents.updateSurgicalProcedureComponentsModel(procedure);
        final Request<SurgicalProcedure> request;
        showHideProgressBar();
        updateRequestsInProgress.put("surgical-procedure", true);
        String url;
        int method;
        // A procedure without an id, such as the one created in fetchPatient, is POSTed to the
        // collection URL. One with an id is PATCHed at its own URL.
        if (procedure == null || procedure.getId() == null) {
            url = ApiConstants.SURGICAL_PROCEDURE_API;
            method = Request.Method.POST;
        } else {
            url = ApiConstants.getProcedureApi(procedure.getId());
            method = Request.Method.PATCH;
        }
        request = new SubmitRequest(method, url, token, procedure, new Response.Listener<SurgicalProcedure>() {
            @Override
            public void onResponse(SurgicalProcedure response) {
                updateRequestsInProgress.put("surgical-procedure", false);
                closeProfileScreen();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any failure shows the not-updated toast and closes the screen without waiting
                // for other updates.
                error.printStackTrace();
                Toast.makeText(MyProfileActivity.this,
                        R.string.profile_not_updated, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        showHideProgressBar();
        sendRequest(request);
    }

    /**
     * Sends the haemodialysis record, choosing POST or PATCH the same way as updateProcedure.
     * Unlike the other update failures, a failure here keeps the screen open and shows the
     * server's messages.
     */
    private void updateDialysis(String token) {
        MyProfileComponentManager profileComponents = myProfileComponents;
        if (!profileComponents.hasHaemodialysisChanges(haemodialysis)) {
            return;
        }
        profileComponents.updateHaemodialysisComponentsModel(haemodialysis);
        final Request<Haemodialysis> request;
        showHideProgressBar();
        updateRequestsInProgress.put("haemodialysis", true);
        String url;
        int method;
        // No id means the record has not been created on the server yet, so it is POSTed;
        // otherwise it is PATCHed by id.
        if (haemodialysis == null || haemodialysis.getId() == null) {
            url = ApiConstants.HAEMODIALYSIS_API;
            method = Request.Method.POST;
        } else {
            url = ApiConstants.getHaemodialysisApi(haemodialysis.getId());
            method = Request.Method.PATCH;
        }
        request = new SubmitRequest(method, url, token, haemodialysis, new Response.Listener<Haemodialysis>() {
            @Override
            public void onResponse(Haemodialysis response) {
                updateRequestsInProgress.put("haemodialysis", false);
                closeProfileScreen();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Cleared first so showHideProgressBar below can bring the form back for
                // correction.
                updateRequestsInProgress.put("haemodialysis", false);
                error.printStackTrace();
                String message = "";
                try {
                    // Expects the error body to be a JSON object whose values are arrays of
                    // message strings.
                    String json = new String(error.networkResponse.data, "utf-8");
                    JSONObject jsonObject = new JSONObject(json);
                    Iterator<String> keys = jsonObject.keys();
                    // Each key overwrites message, so only the last key iterated is shown. For
                    // example, {"rate":["too high","required"]} becomes "too high, required".
                    while (keys.hasNext()) {
                        String key = keys.next();
                        StringBuilder builder = new StringBuilder();
                        for (int i = 0; i < jsonObject.getJSONArray(key).length(); i++) {
                            builder.append(jsonObject.getJSONArray(key).getString(i));
                            builder.append(", ");
                        }
                        // Trims the trailing ", " the loop leaves. An empty array yields an empty
                        // message rather than a negative substring length.
                        if (builder.length() > 0) {
                            message = builder.substring(0, builder.length() - 2);
                        } else {
                            message = "";
                        }
                    }
                    Toast.makeText(MyProfileActivity.this, message, Toast.LENGTH_LONG).show();
                    showHideProgressBar();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MyProfileActivity.this,
                            R.string.profile_not_updated, Toast.LENGTH_SHORT).show();
                    showHideProgressBar();
                }
            }
        });
        showHideProgressBar();
        sendRequest(request);
    }

    /**
     * PATCHes the condition by id when its form values changed. The condition is only ever set
     * from the fetched patient, so there is no POST branch.
     */
    private void updateCondition(String token) {
        MyProfileComponentManager profileComponents = myProfileComponents;
        if (!profileComponents.hasConditionChanges(condition)) {
            return;
        }
        profileComponents.updateConditionComponentsModel(condition);
        updateRequestsInProgress.put("condition", true);
        showHideProgressBar();
        sendRequest(new SubmitRequest(Request.Method.PATCH, ApiConstants.getConditionApi(condition.getId()),
                token, condition, new Response.Listener<Condition>() {
            @Override
            public void onResponse(Condition response) {
                updateRequestsInProgress.put("condition", false);
                showHideProgressBar();
                closeProfileScreen();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The flag is reset, but the screen finishes anyway after the toast, so nothing
                // waits on it.
                updateRequestsInProgress.put("condition", false);
                error.printStackTrace();
                Toast.makeText(MyProfileActivity.this,
                        R.string.profile_not_updated, Toast.LENGTH_SHORT).show();
                finish();
            }
        }));
    }

    /**
     * Called after each successful update. It returns early until every update flag is false, so
     * only the last response to arrive saves locally and closes the screen.
     */
    private void closeProfileScreen() {
        for (Boolean isInProgress : updateRequestsInProgress.values()) {
            if (isInProgress) {
                return;
            }
        }
        // A patient rejected with field errors keeps the screen open even when every other update
        // succeeded.
        if (patientRejected) {
            return;
        }
        requestSent = null;
        try {
            // Writes the patient and its CMS user to the local database, so stored data matches
            // what was sent to the server.
            Dao<CmsUser, Integer> cmsUserDAO = getTransplantApplication().getDatabaseManager()
                    .getModelDao(CmsUser.class);
            Dao<Patient, Integer> patientDAO = getTransplantApplication().getDatabaseManager()
                    .getModelDao(Patient.class);
            if (patient != null) {
                cmsUserDAO.update(patient.getCmsUser());
                patientDAO.update(patient);
            }
        } catch (SQLException e) {
            // A local write failure is rethrown unchecked, so the screen does not report success.
            throw new RuntimeException(e);
        }
        if (patient != null) {
            // Publishes the updated patient on the event bus for its subscribers.
            BusProvider.getInstance().post(new PatientUpdateEvent(patient, 3));
        }
        Toast.makeText(this, R.string.profile_updated, Toast.LENGTH_SHORT).show();
        finish();
    }


    /**
     * Collects the components' text views by key, for FieldErrorHandler to show server field
     * errors on.
     */
    private Map<String, TextView> getFieldMap() {
        ArrayMap<String, TextView> fieldMap = new ArrayMap<>();
        myProfileComponents.addViewsToFieldMap(fieldMap);
        return fieldMap;
    }

    @Override
    public void onFieldErrorsHandled() {
        // Clears every update flag, including those of requests still in flight, so the form
        // reappears for correction. patientRejected then stops any later success from closing the
        // screen.
        requestSent = null;
        patientRejected = true;
        for (String key : updateRequestsInProgress.keySet()) {
            updateRequestsInProgress.put(key, false);
        }
        showHideProgressBar();
    }

    @Override
    protected <T> void sendRequest(Request<T> request) {
        // Every request in this class goes through here, so requestSent then holds the last one
        // queued. Fetch errors later overwrite it with the fetch that failed.
        super.sendRequest(request);
        requestSent = request;
    }

    /**
     * Shows the spinner in place of the form while any fetch or update flag is true. For example,
     * after the patient fetch returns while the dialysis fetch is still pending, the spinner
     * stays.
     */
    private void showHideProgressBar() {
        boolean isLoading = false;
        for (Boolean isInProgress : fetchRequestsInProgress.values()) {
            if (isInProgress) {
                isLoading = true;
                break;
            }
        }
        if (!isLoading) {
            for (Boolean isInProgress : updateRequestsInProgress.values()) {
                if (isInProgress) {
                    isLoading = true;
                    break;
                }
            }
        }
        if (isLoading) {
            findViewById(R.id.pbProgress).setVisibility(View.VISIBLE);
            findViewById(R.id.llProfile).setVisibility(View.GONE);
        } else {
            findViewById(R.id.pbProgress).setVisibility(View.GONE);
            findViewById(R.id.llProfile).setVisibility(View.VISIBLE);
        }
        // Makes onPrepareOptionsMenu run again, so Update hides and shows together with the
        // spinner.
        invalidateOptionsMenu();
    }

    @Override
    protected void onError(String message, Exception e) {
        showHideProgressBar();
        // Takes and clears the retry target, so Retry resends exactly the request that was current
        // when the dialog opened.
        final Request<?> request = requestSent;
        requestSent = null;
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(R.string.retry,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Resending through sendRequest sets requestSent again, so a
                                // further failure can be retried too.
                                sendRequest(request);
                                showHideProgressBar();
                            }
                        })
                .setNeutralButton(R.string.abort,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            // The Cancel button only records the action and keeps the screen open.
                            // Dismissing the dialog by back or an outside touch runs the cancel
                            // listener below, which finishes it.
                            public void onClick(DialogInterface dialog, int id) {
                                getTransplantApplication().getUserTracker().recordAction(UserAction.CANCEL);
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Compares the form with all four models. Any of them may be null if its fetch returned
     * nothing or its components were not configured.
     */
    public boolean hasUnsavedChanges() {
        return myProfileComponents.hasChanges(patient, condition, procedure, haemodialysis);
    }

    /**
     * Called by HeightDialogFragment on OK. It fills only the text fields; the patient model
     * changes on Update.
     */
    @Override
    public void onHeightEntered(int ft, int in) {
        ((TextView) findViewById(R.id.etHeightFt)).setText(String.valueOf(ft));
        ((TextView) findViewById(R.id.etHeightIn)).setText(String.valueOf(in));
    }

    /**
     * Only the stones-and-pounds value is written into the dry-weight field; mode is not used.
     */
    @Override
    public void onWeightEntered(String mode, WeightStLbs weightStLbs) {
        ((WeightStLbsTextView) findViewById(R.id.etDryWeightStLbs)).setValue(weightStLbs);
    }

    @Override
    public String toString() {
        return "Profile";
    }

    /**
     * Offers email or phone support when there is no haemodialysis record. Each button performs
     * its action, then dismisses the dialog.
     */
    public void displayNoHaemodialysisSetDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.information)
                .setMessage(R.string.haemodialysis_not_set_message)
                .setPositiveButton(R.string.support_option_email, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { // User chose Support Email option
                        contactSupportByEmail();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.support_option_phone, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { // User chose Support Phone option
                        contactSupportByPhone();
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { // User chose OK option
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void contactSupportByPhone() {
        String phoneNumber = getString(R.string.support_phone_number); //We define the phone number in strings.xml
        Intent intent = new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + phoneNumber));
        // Dials only when some app can handle ACTION_DIAL; otherwise the tap does nothing.
        if (intent.resolveActivity(getPackageManager()) != null) {
            // Start phone app with the given number populated.
            startActivity(intent);
        }
    }

    private void contactSupportByEmail() {
        String to = getString(R.string.support_email_address);

        Intent intent = new Intent(Intent.ACTION_SENDTO)
                .setData(Uri.parse("mailto:")) // only email apps should handle this
                .putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        // Without an app for mailto, shows a dialog with the support address instead.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            CustomDialogKt.showInfoDialog(this, getString(R.string.no_email_app),
                    getString(R.string.no_email_app_message, to));
        }
    }
}
