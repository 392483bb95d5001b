package com.dorlezo.transplantbuddy.my_data.pulse_ox;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TrackableFragment;
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement;
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest;
import com.dorlezo.transplantbuddy.home.DeviceLocationManager;
import com.dorlezo.transplantbuddy.my_data.add_ranged_data.AddRangedDataActivity;
import com.dorlezo.transplantbuddy.my_data.measurement_alerts.MeasurementAlertsService;
import com.dorlezo.transplantbuddy.my_data.patient_measurement.PatientMeasurementErrorHandler;
import com.dorlezo.transplantbuddy.my_data.patient_measurement.PatientMeasurementHolder;
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper;
import com.dorlezo.transplantbuddy.ux_service.configuration.ResultsFragmentConfigLoader;
import com.dorlezo.transplantbuddy.api.ApiConstants;

import java.util.Calendar;

/**
 * As soon as its view is built, takes the measurement held by the parent PulseOxFragment and
 * submits it with a device source label. If there is none, it shows an alert that leads to the
 * dashboard. Buttons open the dashboard, ask for oxygen litres via LitresDialogFragment, open
 * breathlessness entry, or submit a zero breathlessness value. Every submission passes through
 * addLocationToMeasurement and then sendPatientMeasurement, which stamps the measurement and posts
 * it. The server reply arrives in onResponse, and offline storage in onPatientMeasurementStored.
 * Both close the progress dialog and return to the dashboard for oxygen or breathlessness results.
 */
public class SummaryFragment extends TrackableFragment implements
        View.OnClickListener,
        LitresDialogFragment.OnLitresEnteredListener,
        Response.Listener<PatientMeasurement>,
        PatientMeasurementErrorHandler.OnPatientMeasurementErrorHandlerListener,
        PatientMeasurementHolder {

    /**
     * Set by displayInformationDialog and cleared by dismissDialogConnection. The zero
     * breathlessness path never shows it, which is why dismissal checks for null.
     */
    private ProgressDialog dialogConnection;

    /**
     * Its orientation follows the device. It is null until onCreateView runs, hence the check in
     * handleOrientation.
     */
    private LinearLayout resultsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_summary, container, false);

        resultsView = (LinearLayout)view.findViewById(R.id.llPulseOxResults);

        LinearLayout topWedgeView = (LinearLayout) view.findViewById(R.id.llAreYouOnOxygen);
        View dashboardButton = view.findViewById(R.id.btnPulseOxDashboard);
        View oxygenButton = view.findViewById(R.id.btnPulseOxOxygen);
        dashboardButton.setOnClickListener(this);
        oxygenButton.setOnClickListener(this);

        LinearLayout bottomWedgeView = (LinearLayout) view.findViewById(R.id.llRecordBreathlessness);
        bottomWedgeView.findViewById(R.id.btnRecordBreathlesness).setOnClickListener(this);
        bottomWedgeView.findViewById(R.id.btnNotBreathless).setOnClickListener(this);

        final ResultsFragmentConfigLoader configLoader = new ResultsFragmentConfigLoader();
        // When loadConfig returns true, the oxygen question is hidden and the breathlessness
        // prompt is shown instead.
        if (configLoader.loadConfig(getContext())) {
            topWedgeView.setVisibility(View.GONE);
            bottomWedgeView.setVisibility(View.VISIBLE);
        }

        handleOrientation();
        // Submission starts while the view is still being built, using the measurement held by the
        // parent fragment.
        handleMeasurement();

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the layout direction when a configuration change arrives without the view
        // being recreated.
        handleOrientation();
    }

    private void handleOrientation() {
        if (resultsView != null) {
            // Landscape puts the results side by side; any other orientation stacks them.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                resultsView.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                resultsView.setOrientation(LinearLayout.VERTICAL);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnPulseOxDashboard:
                goToDashboard();
                break;
            case R.id.btnPulseOxOxygen:
                final FragmentManager fragmentManager = getParentFragmentManager();
                final LitresDialogFragment litresDialogFragment = LitresDialogFragment.newInstance();
                // Making this fragment the target is what lets LitresDialogFragment call
                // onLitresEntered here on OK.
                litresDialogFragment.setTargetFragment(SummaryFragment.this, 0);
                litresDialogFragment.show(fragmentManager, LitresDialogFragment.TAG);
                break;
            case R.id.btnRecordBreathlesness:
                final Intent breathlessnessIntent =
                        AddRangedDataActivity.Companion.breathlessnessDataActivityIntent(getContext());
                startActivity(breathlessnessIntent);
                // Finishing the activity keeps Back from returning to this summary after
                // breathlessness entry.
                getActivity().finish();
                break;
            case R.id.btnNotBreathless:
                // Unlike the other sends, this path shows no progress dialog.
                sendZeroBreathlessnessMeasurement();
                break;
        }
    }

    private void goToDashboard() {
        // The fragment is still attached after finish(), so startActivity can still launch the
        // dashboard.
        getActivity().finish();
        startActivity(new Intent(getActivity(), MainActivity.class));
    }

    @Override
    public void onLitresEntered(int litres) {
        sendLitresMeasurement(litres);
    }

    // Tries to attach the device location before the measurement is sent
    private void addLocationToMeasurement(final PatientMeasurement measurement) {
        final DeviceLocationManager locationManager = new DeviceLocationManager(
                getActivity(),
                new DeviceLocationManager.OnLastLocationListener() {
                    @Override
                    public void onSuccess(Location location) {
                        measurement.setLocationCoordinates(
                                DeviceLocationManager.getStringLocation(location)
                        );
                        sendPatientMeasurement(measurement);
                    }

                    @Override
                    public void onFailed() {
                        sendPatientMeasurement(measurement);
                    }
                });

        // Either callback ends in sendPatientMeasurement, with or without coordinates. Without
        // permission or with location disabled, the measurement is sent at once without
        // coordinates.
        if (locationManager.hasAccessFineLocationPermission() &&
                locationManager.isLocationEnabled()) {
            locationManager.requestSingleLocation();
        } else {
            sendPatientMeasurement(measurement);
        }
    }

    private void sendLitresMeasurement(int litres) {
        displayInformationDialog();

        final PatientMeasurement measurement = new PatientMeasurement();
        measurement.setOxygenRate(litres);
        // Marks values the user entered by hand, as distinct from the device source set in
        // sendNoninMeasurement.
        measurement.setSource("pMp-app-manual");

        addLocationToMeasurement(measurement);
    }

    private void sendZeroBreathlessnessMeasurement() {

        final PatientMeasurement measurement = new PatientMeasurement();
        measurement.setBreathlessness(0);
        measurement.setSource("pMp-app-manual");

        addLocationToMeasurement(measurement);
    }

    private void handleMeasurement() {
        // Precondition: the parent must be a PulseOxFragment, or the cast fails.
        PatientMeasurement measurement = ((PulseOxFragment)getParentFragment()).getPatientMeasurement();

        // A null measurement means no reading was captured, so the user is told and sent to the
        // dashboard.
        if (measurement != null) {
            sendNoninMeasurement(measurement);
        } else {
            displayNoMeasurementAlert();
        }
    }

    private void sendNoninMeasurement(PatientMeasurement measurement) {
        displayInformationDialog();

        measurement.setSource("nonin-3230");

        addLocationToMeasurement(measurement);
    }

    private void sendPatientMeasurement(PatientMeasurement measurement) {
        // These fields are stamped after any location lookup, so the recorded time is the moment
        // of sending.
        measurement.setLocationType("home");
        measurement.setConditionName(getTransplantApplication().getAccountManager().getConditionName());
        measurement.setTime(DateTimeFormatterHelper.getFormattedDateTimeForCmsString(Calendar.getInstance().getTime()));

        String profileToken = getTransplantApplication().getAccountManager().getProfileToken();

        // Posts to the same endpoint PatientMeasurementRequest reads from. This fragment receives
        // success, and it is also passed to the error handler as both listener and holder, which
        // lets the handler report offline storage through onPatientMeasurementStored.
        SubmitRequest<PatientMeasurement> patientMeasurementRequest = new SubmitRequest<>(
                Request.Method.POST,
                ApiConstants.PATIENT_MEASUREMENT_API,
                profileToken,
                measurement,
                this,
                new PatientMeasurementErrorHandler(measurement,
                        getTransplantApplication(),
                        this,
                        this)
        );

        sendRequest(patientMeasurementRequest);

        // Alerts run here on the local measurement and again in onResponse on the server's copy.
        // The null check covers a location callback that arrives after the fragment detaches.
        if(getActivity() != null) {
            MeasurementAlertsService.Companion.run(getActivity(), measurement);
        }
    }

    private void displayInformationDialog() {
        dialogConnection = new ProgressDialog(getActivity());
        dialogConnection.setTitle(getString(R.string.sending_data));
        dialogConnection.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialogConnection.show();
    }

    private void displayNoMeasurementAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error)
                .setMessage(R.string.measurement_not_recorded)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        goToDashboard();
                    }
                });

        alert.show();
    }

    @Override
    public void onResponse(PatientMeasurement response) {
        dismissDialogConnection();
        getTransplantApplication().getUserTracker().measurementsAdded(response);

        if (getActivity() != null) {
            MeasurementAlertsService.Companion.run(getActivity(), response);
        }

        // Only responses carrying an oxygen rate or breathlessness leave the summary. For example,
        // a device reading without either keeps the user on this screen.
        if (response.getOxygenRate() != null || response.getBreathlessness() != null ) {
            goToDashboard();
        }
    }

    private void dismissDialogConnection() {
        if (dialogConnection != null) {
            dialogConnection.dismiss();
            // Clearing the field makes a repeated dismiss a no-op and lets the next send create a
            // fresh dialog.
            dialogConnection = null;
        }
    }

    /**
     * Called when the measurement is stored offline instead of sent. As in onResponse, an oxygen
     * or breathlessness submission leads back to the dashboard.
     */
    @Override
    public void onPatientMeasurementStored(PatientMeasurement measurement) {

        dismissDialogConnection();

        Toast.makeText(getActivity(), R.string.offline_measurement, Toast.LENGTH_LONG).show();

        if (measurement.getOxygenRate() != null || measurement.getBreathlessness() != null) {
            goToDashboard();
        }
    }

    @Override
    public PatientMeasurement getPatientMeasurement() {
        // Always reads through to the parent, so PulseOxFragment stays the owner of the
        // measurement.
        return ((PulseOxFragment)getParentFragment()).getPatientMeasurement();
    }

    /**
     * Ignores the value it is given; the measurement lives in the parent fragment.
     */
    @Override
    public void setPatientMeasurement(PatientMeasurement patientMeasurement) {

    }

    @Override
    public String toString() {
        return "PulseOxResult";
    }
}
