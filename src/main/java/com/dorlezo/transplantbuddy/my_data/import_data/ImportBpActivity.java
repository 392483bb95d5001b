/*
 * Imports a blood-pressure reading passed in as a URI, submits it to the patient measurement API
 * and shows the pressure and pulse. onCreate either builds the measurement from the intent URI
 * through buildMeasurementObject or restores it from saved state. prepareAndSendMeasurement then
 * optionally attaches device coordinates before submitMeasurement posts the reading. The saved
 * measurementSent flag keeps a recreated activity from posting the same reading twice. Results
 * arrive through onResponse, or through onPatientMeasurementStored from the error handler; both
 * can end in displayMeasurements.
 */
package com.dorlezo.transplantbuddy.my_data.import_data;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.ArrayMap;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.TrackableActivity;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement;
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest;
import com.dorlezo.transplantbuddy.calendar.journal.JournalActivity;
import com.dorlezo.transplantbuddy.home.DeviceLocationManager;
import com.dorlezo.transplantbuddy.login.LoginActivity;
import com.dorlezo.transplantbuddy.my_data.patient_measurement.PatientMeasurementErrorHandler;
import com.dorlezo.transplantbuddy.ux_service.configuration.PatientMeasurementLocationConfigLoader;
import com.dorlezo.transplantbuddy.ux_service.configuration.UxServiceConfigLoader;

import java.util.Calendar;
import java.util.Locale;
import java.util.Set;

public class ImportBpActivity extends TrackableActivity implements
        Response.Listener<PatientMeasurement>, View.OnClickListener,
        PatientMeasurementErrorHandler.OnPatientMeasurementErrorHandlerListener {


    public static final String INPUT_METHOD_DEVICE = "device";
    private static final String STATE_PATIENT_MEASUREMENT = "patient_measurement";
    private static final String STATE_MEASUREMENT_SENT = "measurement_sent";
    /**
     * Null until built from the URI or restored; it is saved in onSaveInstanceState only when
     * non-null.
     */
    protected PatientMeasurement patientMeasurement;

    /**
     * Set as soon as the request is queued, not when it succeeds. After recreation, true means the
     * results are only displayed, with no resend.
     */
    private boolean measurementSent = false;

    private final UxServiceConfigLoader<Boolean>
            patientMeasurementLocationConfigLoader = new PatientMeasurementLocationConfigLoader();
    /**
     * Holds the URI's method parameter, which is null when the URI has none.
     */
    public String inputMethod = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.dorlezo.transplantbuddy.R.layout.activity_import_bp);

        // Stops before any measurement is built or sent, passing the current intent along to the
        // login screen.
        if (!getTransplantApplication().getAccountManager().isLoggedIn()) {
            Toast.makeText(this, com.dorlezo.transplantbuddy.R.string.please_login,
                    Toast.LENGTH_SHORT).show();
            startActivity(LoginActivity.Companion.makeIntent(this, getIntent()));
            return;
        }

        if (savedInstanceState != null) {
            patientMeasurement =
                    savedInstanceState.getParcelable(STATE_PATIENT_MEASUREMENT);
            measurementSent = savedInstanceState.getBoolean(STATE_MEASUREMENT_SENT);

            // Saved state without a measurement leaves nothing to show or resend, so the screen
            // closes.
            if (patientMeasurement == null) {
                finish();
                return;
            }
            // False means the activity was recreated before submitMeasurement ran, for example
            // while a location request was pending, so the reading is sent now.
            if (!measurementSent) {
                prepareAndSendMeasurement();
            } else {
                displayMeasurements();
            }
        } else {
            Uri intentUri = getIntent().getData();
            // With no URI there is nothing to import. finish is called, but execution still
            // continues to the button wiring below.
            if (intentUri == null) {
                finish();
            } else {
                try {
                    inputMethod = intentUri.getQueryParameter("method");
                    patientMeasurement = buildMeasurementObject(intentUri, getTransplantApplication()
                            .getAccountManager().getConditionName());
                    prepareAndSendMeasurement();
                } catch (NullPointerException | NumberFormatException e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            }
        }
        // Reached on the restore path and on the URI path, but not after the login redirect or the
        // catch above.
        findViewById(com.dorlezo.transplantbuddy.R.id.btnAddJournal).setOnClickListener(this);
        findViewById(com.dorlezo.transplantbuddy.R.id.btnReturnToDashboard).setOnClickListener(this);
    }

    /**
     * Coordinates are attached only when the UX config enables them. Both branches end in
     * submitMeasurement, possibly later through the location callback.
     */
    private void prepareAndSendMeasurement() {
        if (patientMeasurementLocationConfigLoader.loadConfig(this)) {
            addLocationToMeasurement(patientMeasurement);
        } else {
            submitMeasurement(patientMeasurement);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (patientMeasurement != null) {
            outState.putParcelable(STATE_PATIENT_MEASUREMENT, patientMeasurement);
        }
        outState.putBoolean(STATE_MEASUREMENT_SENT, measurementSent);
    }

    /**
     * Each outcome submits the measurement: a location fix adds coordinates first, while a
     * failure, missing fine-location permission or disabled location submits without them.
     */
    private void addLocationToMeasurement(final PatientMeasurement patientMeasurement) {
        DeviceLocationManager deviceLocationManager = new DeviceLocationManager(this,
                new DeviceLocationManager.OnLastLocationListener() {
                    @Override
                    public void onSuccess(Location location) {
                        patientMeasurement
                                .setLocationCoordinates(
                                        DeviceLocationManager.getStringLocation(location));
                        submitMeasurement(patientMeasurement);
                    }

                    @Override
                    public void onFailed() {
                        submitMeasurement(patientMeasurement);
                    }
                });
        if (deviceLocationManager.hasAccessFineLocationPermission() &&
                deviceLocationManager.isLocationEnabled()) {
            deviceLocationManager.requestSingleLocation();
        } else {
            submitMeasurement(patientMeasurement);
        }
    }

    void displayMeasurements() {
        findViewById(com.dorlezo.transplantbuddy.R.id.progressBar).setVisibility(View.GONE);
        findViewById(com.dorlezo.transplantbuddy.R.id.content).setVisibility(View.VISIBLE);

        // Values are rounded to whole numbers, so 120.6 and 79.4 display as "121/79".
        // Locale.ENGLISH keeps ASCII digits whatever the device language.
        String bpText = String.format(Locale.ENGLISH, "%d/%d",
                Math.round(patientMeasurement.getBpSystolic()),
                Math.round(patientMeasurement.getBpDiastolic()));
        ((TextView) findViewById(com.dorlezo.transplantbuddy.R.id.tvBpResults)).setText(bpText);

        // The pulse string resource serves as the format pattern for the heart rate.
        String pulseText = String.format(Locale.ENGLISH, getString(com.dorlezo.transplantbuddy.R.string.pulse),
                patientMeasurement.getHeartRate());
        ((TextView) findViewById(com.dorlezo.transplantbuddy.R.id.tvPulseResults)).setText(pulseText);
    }

    /**
     * Static, so a URI can be turned into a measurement without an activity. Example:
     * ?bp_systolic=120&bp_diastolic=80&heart_rate=72 gives systolic 120.0, diastolic 80.0, pulse
     * 72, the current time and location type "clinic", with source left null.
     */
    public static PatientMeasurement buildMeasurementObject(Uri intentUri, String conditionName) {
        String time = intentUri.getQueryParameter("time");
        if (time == null) {
            // A missing time defaults to now, formatted with the same formatter the API constants
            // provide.
            time = ApiConstants.DATETIME_FORMATTER.format(Calendar.getInstance().getTime());
        }
        String locationType = intentUri.getQueryParameter("location_type");
        if (locationType == null) {
            locationType = "clinic";
        }
        String source = intentUri.getQueryParameter("source");

        // heart_rate is parsed strictly as an integer, so "72.5" throws NumberFormatException up
        // to onCreate, unlike the lenient float parsing below.
        Integer pulse = null;
        if (intentUri.getQueryParameter("heart_rate") != null) {
            pulse = Integer.parseInt(intentUri.getQueryParameter("heart_rate"));
        }

        // Every other parameter is parsed as a float, but only bp_systolic and bp_diastolic are
        // read from the map. A non-numeric value such as method=device is logged and skipped, and
        // an absent key yields null.
        Set<String> paramKeys = intentUri.getQueryParameterNames();
        ArrayMap<String, Float> measurementData = new ArrayMap<>(paramKeys.size());
        for (String key: paramKeys) {
            String value = intentUri.getQueryParameter(key);
            if (!key.equals("time") && !key.equals("location_type") && !key.equals("source") && value != null) {
                try {
                    measurementData.put(key, Float.parseFloat(value));
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }
        }
       return new PatientMeasurement(null,
                conditionName, time , locationType,
                measurementData.get("bp_systolic"),
                measurementData.get("bp_diastolic"),
                pulse, source);
    }

    /**
     * Volley delivers success to onResponse and failures to PatientMeasurementErrorHandler, which
     * can call back onPatientMeasurementStored.
     */
    void submitMeasurement(PatientMeasurement patientMeasurement) {
        String token = getTransplantApplication().getAccountManager().getProfileToken();

        String url = ApiConstants.PATIENT_MEASUREMENT_API;

        SubmitRequest<PatientMeasurement> request =
                new SubmitRequest<PatientMeasurement>(
                        Request.Method.POST, url, token, patientMeasurement, this,
                        new PatientMeasurementErrorHandler(patientMeasurement,
                                getTransplantApplication(), this, this)) {
                    @Override
                    protected Response<PatientMeasurement>
                        parseNetworkResponse(NetworkResponse response) {
                        // HTTP 202 yields a null result without parsing any body, and onResponse
                        // treats null as an already added reading.
                        if (response.statusCode == 202) {
                            return Response.success(null, null);
                        } else {
                            return super.parseNetworkResponse(response);
                        }
                    }
                };
        sendRequest(request);
        // Marked right after queuing, so any recreation from here on does not post the reading
        // again.
        measurementSent = true;
    }

    @Override
    public void onResponse(PatientMeasurement response) {
        // Null comes only from the 202 branch above, so the toast says the reading was already
        // added and the screen closes without showing results.
        if (response == null) {
            Toast.makeText(this, com.dorlezo.transplantbuddy.R.string.measurement_already_added,
                    Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(this, com.dorlezo.transplantbuddy.R.string.measurement_added,
                    Toast.LENGTH_SHORT).show();
            getTransplantApplication().getUserTracker().measurementsAdded(response);
            displayMeasurements();
        }
    }

    @Override
    protected void onError(String message, Exception ex) {
        super.onError(message, ex);
    }

    public static Intent createIntent(Context context, Uri intentUri) {
        Intent intent = new Intent(context, ImportBpActivity.class);
        intent.setData(intentUri);
        return intent;
    }

    @Override
    public void onClick(View view) {
        // Both buttons close this screen before opening the next one, so going back does not
        // return to the import result.
        switch (view.getId()) {
            case com.dorlezo.transplantbuddy.R.id.btnAddJournal:
                finish();
                startActivity(new Intent(this, JournalActivity.class));
                break;
            case com.dorlezo.transplantbuddy.R.id.btnReturnToDashboard:
                finish();
                startActivity(new Intent(this, MainActivity.class));
                break;
        }
    }

    @Override
    public void onPatientMeasurementStored(PatientMeasurement patientMeasurement) {
        Toast.makeText(this, com.dorlezo.transplantbuddy.R.string.offline_measurement,
                Toast.LENGTH_LONG).show();
        displayMeasurements();
    }

    @Override
    public String toString() {
        return "BPResults";
    }
}
