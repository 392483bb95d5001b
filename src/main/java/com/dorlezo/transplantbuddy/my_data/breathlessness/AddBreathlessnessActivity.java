/*
 * Records one breathlessness rating chosen from a list and posts it as a patient measurement. A
 * tap on a list row stores the row index in `selected`. Submit then runs saveData, which may first
 * ask for a single device location. Both paths end in sendPatientMeasurement, which fills in the
 * shared fields and sends a POST request. The activity finishes either on a server response or
 * when the error handler reports that the measurement was stored offline.
 */
package com.dorlezo.transplantbuddy.my_data.breathlessness;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TrackableActivity;
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement;
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest;
import com.dorlezo.transplantbuddy.home.DeviceLocationManager;
import com.dorlezo.transplantbuddy.my_data.patient_measurement.PatientMeasurementErrorHandler;
import com.dorlezo.transplantbuddy.tracker.UserAction;
import com.dorlezo.transplantbuddy.tracker.UserTracker;
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper;
import com.dorlezo.transplantbuddy.utils.NonScrollableListView;
import com.dorlezo.transplantbuddy.ux_service.configuration.PatientMeasurementLocationConfigLoader;
import com.dorlezo.transplantbuddy.ux_service.configuration.UxServiceConfigLoader;
import com.dorlezo.transplantbuddy.api.ApiConstants;

import java.util.Calendar;

/**
 * Acts as its own click listener, list listener, response listener and offline-storage listener,
 * so each callback below reads or ends this screen's state.
 */
public class AddBreathlessnessActivity extends TrackableActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        Response.Listener<PatientMeasurement>,
        PatientMeasurementErrorHandler.OnPatientMeasurementErrorHandlerListener {

    /**
     * Read on every save to decide whether to try for a device location at all.
     */
    private final UxServiceConfigLoader<Boolean> patientMeasurementLocationConfigLoader = new PatientMeasurementLocationConfigLoader();
    private NonScrollableListView lvOptions;
    /**
     * Zero-based index into breathlessness_options, sent as the dyspnea value; -1 means no row has
     * been tapped yet.
     */
    private int selected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_breathlessness);

        // Reset on each create, so Submit is refused until the user taps a row.
        selected = -1;
        lvOptions = (NonScrollableListView) findViewById(R.id.lvBreathOptions);
        // The row order of the string array sets the numbers sent: the first row sends 0, the
        // second sends 1, and so on.
        lvOptions.setAdapter(new ArrayAdapter<>(this, R.layout.item_breathlessness, getResources().getStringArray(R.array.breathlessness_options)));
        lvOptions.setOnItemClickListener(this);

        findViewById(com.dorlezo.transplantbuddy.R.id.btnCancel).setOnClickListener(this);
        findViewById(R.id.btnSubmit).setOnClickListener(this);
    }

    /**
     * Both buttons record a tracker action before acting; a refused Submit (nothing selected)
     * records nothing.
     */
    @Override
    public void onClick(View view) {
        UserTracker userTracker = getTransplantApplication().getUserTracker();
        switch (view.getId()) {
            case R.id.btnSubmit:
                if (selected == -1) {
                    Toast.makeText(this, R.string.select_an_option, Toast.LENGTH_LONG).show();
                } else {
                    userTracker.recordAction(UserAction.SAVE);
                    saveData();
                }
                break;
            case com.dorlezo.transplantbuddy.R.id.btnCancel:
                userTracker.recordAction(UserAction.CANCEL);
                finish();
                break;
        }
    }

    /**
     * Sends without coordinates when location is turned off in config, when fine-location
     * permission is missing, or when device location is disabled. Otherwise it asks for one fix,
     * and the callback sends with coordinates on success or without them on failure.
     */
    public void saveData() {
        DeviceLocationManager deviceLocationManager = new DeviceLocationManager(this, new DeviceLocationManager.OnLastLocationListener() {
            @Override
            public void onSuccess(Location location) {
                PatientMeasurement patientMeasurement = new PatientMeasurement();
                String stringLocation = DeviceLocationManager.getStringLocation(location);
                patientMeasurement.setLocationCoordinates(stringLocation);
                sendPatientMeasurement(patientMeasurement);
            }

            @Override
            public void onFailed() {
                PatientMeasurement patientMeasurement = new PatientMeasurement();
                sendPatientMeasurement(patientMeasurement);
            }
        });
        // The listener is built before this check but is only used on the requestSingleLocation
        // branch.
        boolean locationEnabled = patientMeasurementLocationConfigLoader.loadConfig(this);
        if (!locationEnabled
                || !deviceLocationManager.hasAccessFineLocationPermission()
                || !deviceLocationManager.isLocationEnabled()) {
            sendPatientMeasurement(new PatientMeasurement());
        } else {
            deviceLocationManager.requestSingleLocation();
        }
        // The UI switches to progress on both branches, hiding Submit and Cancel so a second
        // submission cannot start while one is in flight.
        findViewById(com.dorlezo.transplantbuddy.R.id.progressBar).setVisibility(View.VISIBLE);
        findViewById(R.id.llSpeechBuble).setVisibility(View.GONE);
        findViewById(com.dorlezo.transplantbuddy.R.id.btnCancel).setVisibility(View.GONE);
        findViewById(R.id.btnSubmit).setVisibility(View.GONE);
    }

    /**
     * Shared by the direct path and both location callbacks, so the coordinates are the only field
     * that differs between them.
     */
    private void sendPatientMeasurement(PatientMeasurement patientMeasurement) {
        String token = getTransplantApplication().getAccountManager().getProfileToken();
        // The index of the last tapped row; saveData is only reached when this is not -1.
        patientMeasurement.setDyspnea(selected);
        // Time is taken here, at send time, rather than when the row was tapped or the location
        // arrived.
        patientMeasurement.setTime(DateTimeFormatterHelper.getFormattedDateTimeForCmsString(Calendar.getInstance().getTime()));
        patientMeasurement.setConditionName(getTransplantApplication().getAccountManager().getConditionName());
        patientMeasurement.setLocationType("home");
        patientMeasurement.setSource("pMp-app-manual");

        // On success, onResponse is called. On error, the handler receives the same measurement
        // object, and onPatientMeasurementStored is called if the handler keeps it for later.
        sendRequest(new SubmitRequest<>(
                Request.Method.POST,
                ApiConstants.PATIENT_MEASUREMENT_API,
                token,
                patientMeasurement,
                this,
                new PatientMeasurementErrorHandler(patientMeasurement, getTransplantApplication(), this, this)));
    }

    /**
     * A later tap overwrites the earlier one; only the final choice is sent.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selected = position;
    }

    /**
     * Only this path sets RESULT_OK, so the caller can tell a confirmed upload from an offline
     * save or a cancel.
     */
    @Override
    public void onResponse(PatientMeasurement patientMeasurement) {
        getTransplantApplication().getUserTracker().measurementsAdded(patientMeasurement);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Finishes without setting a result, leaving the caller's default result code.
     */
    @Override
    public void onPatientMeasurementStored(PatientMeasurement patientMeasurement) {
        Toast.makeText(this, R.string.offline_measurement, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * A fixed label for this screen rather than a description of its state.
     */
    @Override
    public String toString() {
        return "BreathlessnessSurvey";
    }
}
