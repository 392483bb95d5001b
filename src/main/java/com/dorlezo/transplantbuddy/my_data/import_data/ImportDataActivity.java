/*
 * Imports one patient measurement from the query parameters of the URI in the launching intent.
 * The user must be logged in. The parameters are turned into two things: readable lines for the
 * list view (parseDisplayItems), and a PatientMeasurement (buildMeasurementObject), which the add
 * button posts to the server. A normal reply or an HTTP 202 shows a toast and closes the screen. A
 * network error goes to PatientMeasurementErrorHandler, which stores the measurement offline and
 * then calls onPatientMeasurementStored; other errors go to the activity's own error listener.
 */
package com.dorlezo.transplantbuddy.my_data.import_data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.collection.ArrayMap;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.getsentry.raven.android.Raven;
import com.dorlezo.transplantbuddy.BaseActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement;
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest;
import com.dorlezo.transplantbuddy.login.LoginActivity;
import com.dorlezo.transplantbuddy.my_data.patient_measurement.PatientMeasurementErrorHandler;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ImportDataActivity extends BaseActivity implements View.OnClickListener,
        Response.Listener<PatientMeasurement>, PatientMeasurementErrorHandler.OnPatientMeasurementErrorHandlerListener {

    /**
     * Intent extra key for a source value. Whenever the intent carries any extras, the string
     * under this key replaces the URI's "source" parameter, and that value is null if the key is
     * absent.
     */
    public static final String EXTRA_SOURCE = "source";

    protected PatientMeasurement patientMeasurement;
    /**
     * Holds the raw "method" query parameter after onCreate, or null if the URI has none.
     */
    public String inputMethod = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_data);
        // When logged out, the current intent is handed to the login intent builder and onCreate
        // returns before reading the URI or wiring the add button.
        if (!getTransplantApplication().getAccountManager().isLoggedIn()) {
            Toast.makeText(this, R.string.please_login, Toast.LENGTH_SHORT).show();
            startActivity(LoginActivity.Companion.makeIntent(this, getIntent()));
            return;
        }
        Uri data = getIntent().getData();
        if (data == null) {
            finish();
        } else {
            try {
                // A URI that is not hierarchical makes getQueryParameter throw
                // UnsupportedOperationException, which the second catch turns into the
                // unsupported-URI toast.
                inputMethod = data.getQueryParameter("method");
                patientMeasurement = buildMeasurementObject(data,
                        getTransplantApplication().getAccountManager().getConditionName());
                if (getIntent().getExtras() != null) {
                    patientMeasurement.setSource(getIntent().getExtras().getString(EXTRA_SOURCE));
                }
                displayMeasurements(data);
            } catch (NullPointerException | NumberFormatException e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                finish();
                return;
            } catch (UnsupportedOperationException e) {
                Toast.makeText(this, R.string.unsupported_uri, Toast.LENGTH_SHORT).show();
                // Reported to Sentry as well, since a URI of the wrong form is not a data-entry
                // problem.
                Raven.capture(e);
                finish();
                return;
            }
        }
        findViewById(com.dorlezo.transplantbuddy.R.id.btnAdd).setOnClickListener(this);
    }

    /**
     * Makes one display line per recognised parameter, in the order getQueryParameterNames returns
     * them, and takes the first value of a repeated name. For example,
     * "?bp_systolic=120.9&bp_diastolic=80&heart_rate=72" gives "Blood Pressure: 120/80" and
     * "Pulse: 72". A ParseException from a bad date or time propagates to the caller.
     */
    public static List<String> parseDisplayItems(Uri data) throws ParseException {
        Set<String> names = data.getQueryParameterNames();
        List<String> items = new ArrayList<>(names.size());
        for (String name : names) {
            String param = data.getQueryParameter(name);
            switch (name) {
                case "method":
                case "location_type":
                case "bp_diastolic":
                    // these are not displayed
                    continue;
                case "cni_trough":
                    items.add(String.format(Locale.ENGLISH, "Tacrolimus: %s ng/ml", param));
                    break;
                case "hemoglobin":
                    items.add(String.format(Locale.ENGLISH, "Haemoglobin: %s g/dl", param));
                    break;
                case "white_cells":
                    items.add(String.format(Locale.ENGLISH, "White Cell Count: %s", param));
                    break;
                case "viral_load":
                    items.add(String.format(Locale.ENGLISH, "Viral Load: %s", param));
                    break;
                case "heart_rate":
                    items.add(String.format(Locale.ENGLISH, "Pulse: %s", param));
                    break;
                case "bp_systolic":
                    // Systolic with no diastolic adds nothing, and diastolic alone is always
                    // skipped. So a pressure line appears only when both are present, and the
                    // (int) casts truncate, so 120.9 shows as 120.
                    if (names.contains("bp_diastolic")) {
                        String diastolic = data.getQueryParameter("bp_diastolic");
                        items.add(String.format(Locale.ENGLISH, "Blood Pressure: %d/%d",
                                (int) Double.parseDouble(param), (int) Double.parseDouble(diastolic)));
                    }
                    break;
                case "date":
                {
                    // The date is parsed and formatted again, so an unparseable value fails here,
                    // before any submission.
                    Date date = ApiConstants.DATE_FORMATTER.parse(param);
                    items.add(String.format(Locale.ENGLISH, "Date: %s", ApiConstants.DATE_FORMATTER.format(date)));
                    break;
                }
                case "time":
                {
                    // A time value yields both a Date and a Time line; if the URI has both date
                    // and time, two Date lines appear.
                    Date dateTime = ApiConstants.DATETIME_FORMATTER.parse(param);
                    items.add(String.format(Locale.ENGLISH, "Date: %s", ApiConstants.DATE_FORMATTER.format(dateTime)));
                    items.add(String.format(Locale.ENGLISH, "Time: %s", ApiConstants.TIME_FORMATTER.format(dateTime)));
                }
                    break;
                default:
                    // Unknown names are shown as-is with the first letter capitalised and
                    // underscores as spaces, so "source=app" shows "Source: app" and
                    // "blood_sugar=5" shows "Blood sugar: 5". A one-letter name stays lowercase.
                    if (name.length() > 1) {
                        name = name.substring(0, 1).toUpperCase(Locale.ENGLISH) + name.substring(1);
                    }
                    items.add(String.format(Locale.ENGLISH, "%s: %s", name.replace('_', ' '), param));
            }
        }
        return items;
    }

    /**
     * Fills the list view. A ParseException shows the unsupported-URI toast and finishes; a
     * NumberFormatException escapes to onCreate.
     */
    void displayMeasurements(Uri data) {
        try {
            List<String> items = parseDisplayItems(data);
            ((ListView) findViewById(android.R.id.list)).setAdapter(
                    new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
        } catch (ParseException e) {
            Toast.makeText(this, R.string.unsupported_uri, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * The timestamp is chosen in this order: the "time" parameter as given (not validated); else
     * the "date" parameter parsed, set to hour 12 and formatted as a date-time; else the current
     * time. An unparseable date only prints a stack trace and falls through to the current time.
     */
    public static PatientMeasurement buildMeasurementObject(Uri data, String conditionName) {
        String datetime = data.getQueryParameter("time");
        if (datetime == null && data.getQueryParameter("date") != null) {
            try {
                Date date = ApiConstants.DATE_FORMATTER.parse(data.getQueryParameter("date"));
                date.setHours(12);
                datetime = ApiConstants.DATETIME_FORMATTER.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (datetime == null) {
            datetime = ApiConstants.DATETIME_FORMATTER.format(Calendar.getInstance().getTime());
        }

        String locationType = data.getQueryParameter("location_type");
        // Location type defaults to "clinic" when the URI does not give one.
        if(locationType == null) locationType = "clinic";

        String source = data.getQueryParameter("source");

        Integer heartRate = null;
        // heart_rate may carry a decimal part such as "72.0", which is rounded. A non-numeric value
        // throws NumberFormatException, which is not caught here.
        if(data.getQueryParameter("heart_rate") != null) heartRate = Math.round(Float.parseFloat(data.getQueryParameter("heart_rate")));

        // Every other parameter with a value is parsed as a float, and values that are not numbers
        // (e.g. method=manual) are dropped silently. Only the keys read in the constructor below
        // reach the measurement, and any missing key leaves that field null.
        Set<String> names = data.getQueryParameterNames();
        Map<String, Float> nameValuePairs = new ArrayMap<>(names.size());
        for(String name : names) {
            String param = data.getQueryParameter(name);
            if(name.equals("date") || name.equals("time") || name.equals("location_type") || name.equals("source")
                    || param == null)
                continue;

            try {
                Float value = Float.parseFloat(param);
                nameValuePairs.put(name, value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        PatientMeasurement patientMeasurement = new PatientMeasurement(
                null, conditionName, datetime, locationType, nameValuePairs.get("weight"),
                nameValuePairs.get("height"), nameValuePairs.get("bp_systolic"), nameValuePairs.get("bp_diastolic"),
                heartRate, nameValuePairs.get("creatinine"), nameValuePairs.get("hemoglobin"),
                nameValuePairs.get("cni_trough"), nameValuePairs.get("white_cells"), nameValuePairs.get("viral_load"),
                source
        );

        return patientMeasurement;
    }

    /**
     * Posts the measurement with the profile token. Success goes to onResponse, and errors go
     * through PatientMeasurementErrorHandler, which gets this activity both as fallback error
     * listener and as stored callback.
     */
    void submitMeasurement(PatientMeasurement patientMeasurement) {
        String sessionToken = getTransplantApplication().getAccountManager().getProfileToken();
        SubmitRequest<PatientMeasurement> request = new SubmitRequest<PatientMeasurement>(Request.Method.POST,
                ApiConstants.PATIENT_MEASUREMENT_API, sessionToken, patientMeasurement,
                this, new PatientMeasurementErrorHandler(patientMeasurement, getTransplantApplication(), this, this)) {

            @Override
            protected Response<PatientMeasurement> parseNetworkResponse(NetworkResponse networkResponse) {
                // The server answers 202 for a measurement it already holds; that reply is turned
                // into a null result, which onResponse reports as already added.
                if(networkResponse.statusCode == HttpURLConnection.HTTP_ACCEPTED) {
                    // the measurement was already added to the database
                    return Response.success(null, null);
                } else return super.parseNetworkResponse(networkResponse);
            }
        };
        sendRequest(request);
    }


    @Override
    public void onResponse(PatientMeasurement measurement) {
        if(measurement == null) {
            Toast.makeText(this, R.string.measurement_already_added, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.measurement_added, Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.dorlezo.transplantbuddy.R.id.btnAdd:
                submitMeasurement(patientMeasurement);
                // The button is disabled so a second tap cannot post the same measurement again;
                // nothing here re-enables it.
                v.setEnabled(false);
                break;
        }
    }

    public PatientMeasurement getPatientMeasurement() {
        return patientMeasurement;
    }

    /**
     * Sets only the URI, with no EXTRA_SOURCE, so the source comes from the URI's "source"
     * parameter.
     */
    public static Intent createIntent(Context context, Uri data) {
        Intent intent = new Intent(context, ImportDataActivity.class);
        intent.setData(data);
        return intent;
    }

    @Override
    public void onPatientMeasurementStored(PatientMeasurement measurement) {
        // Called after a network failure once the measurement is saved locally for later upload by
        // MeasurementsUploadService.
        Toast.makeText(this, R.string.offline_measurement, Toast.LENGTH_LONG).show();
        finish();
    }
}
