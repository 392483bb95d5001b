/*
 * Runs one spirometry test on a connected device: animates a pinwheel and a blinking prompt while
 * the user blows, then builds a measurement record and posts it to the server. The device must be
 * handed in through setDevice before onCreateView, which installs deviceCallback and starts the
 * test only when a device is present. The callback collects flow samples and results into fields
 * and posts runUpdateTest to a handler. That runnable starts the animations once, and once the
 * activity reports the test finished it stops everything, fills zalsarenMeasurement and sends it.
 * A server reply shows synced results; the error handler's stored callback shows unsynced ones.
 */
package com.dorlezo.transplantbuddy.my_data.spirometer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TrackableFragment;
import com.dorlezo.transplantbuddy.api.models.patient_measurement.FlowRate;
import com.dorlezo.transplantbuddy.api.models.patient_measurement.ZalsarenMeasurement;
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest;
import com.dorlezo.transplantbuddy.my_data.patient_measurement.ZalsarenMeasurementErrorHandler;
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper;
import com.dorlezo.transplantbuddy.ux_service.configuration.ZalsarenResultsConfigLoader;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.zalsaren.spirobanksmartsdk.Device;
import com.zalsaren.spirobanksmartsdk.DeviceCallback;
import com.zalsaren.spirobanksmartsdk.ResultsFvc;
import com.zalsaren.spirobanksmartsdk.ResultsOxy;
import com.zalsaren.spirobanksmartsdk.ResultsPefFev1;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BlowingFragment extends TrackableFragment implements DeviceConnectionListener, ZalsarenMeasurementErrorHandler.OnZalsarenMeasurementErrorHandlerListener {

    private static final String TAG_RESULTS_DIALOG_FRAGMENT = "ResultsDialogFragment";

    private ImageView ivPinwheel;
    private Animation pinwheelAnimation;
    private TextView tvStatus;
    private Animation textAnimation;
    /**
     * Defaults to FVC when no arguments are supplied; onCreateView overwrites it from the
     * "test-type" argument.
     */
    private Device.TestType testType = Device.TestType.Fvc;
    private Device currentDevice;
    private String infoDisconnect = "";
    private ZalsarenMeasurement zalsarenMeasurement;
    private String startTime;

    /**
     * Every flow sample of the current test, in arrival order, sent unchanged as the measurement's
     * flow curve.
     */
    private final ArrayList<FlowRate> currentFlowRates = new ArrayList<>();
    /**
     * Set once the pinwheel and text animations have been started, so later flow updates do not
     * restart them.
     */
    private boolean animationProgress = false;
    private SpirometerActivity spirometerActivity;
    private ProgressDialog dialogConnection;
    /**
     * Becomes true on the first flow update; testStopped uses it to tell a test with no blow from
     * a real one.
     */
    private boolean userBlows = false;
    private ResultsPefFev1 currentPefFev1Results;
    private ResultsFvc currentFvcResults;
    private MediaPlayer mp;
    /**
     * Guards the finish branch of runUpdateTest, which is posted on every flow and result event,
     * so the measurement is built and sent once.
     */
    private boolean resultsHandled = false;

    private int resultErrorCode = -1;
    private String sourceType;
    private final ZalsarenResultsConfigLoader measurementsConfigLoader =
            new ZalsarenResultsConfigLoader();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View rootView = inflater.inflate(R.layout.fragment_blowing, container, false);

        ivPinwheel = (ImageView) rootView.findViewById(R.id.ivPinwheel);
        tvStatus = (TextView) rootView.findViewById(R.id.tvStatus);
        mp = MediaPlayer.create(getActivity(), R.raw.keep_blowing);

        dialogConnection = new ProgressDialog(getActivity());
        spirometerActivity = (SpirometerActivity) getActivity();
        Bundle bundle = getArguments();
        if (bundle != null){
            // Enum.valueOf needs the exact constant name; a null or unknown string throws here.
            testType = Device.TestType.valueOf(bundle.getString("test-type"));
            sourceType = bundle.getString("source-type");
        }

        // Without a device set beforehand no callback is installed and no test starts.
        if (currentDevice != null) {
            currentDevice.setDeviceCallback(deviceCallback);
            currentDevice.startTest(getActivity(), testType, (byte) 120);
        }
        return rootView;
    }

    @Override
    public void onStop(){
        super.onStop();
        // Stops the keep-blowing sound when the screen leaves view; the player itself is released
        // in onDestroyView.
        if (mp.isPlaying()) {
            mp.stop();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops any queued update so it cannot run against a destroyed view or the released
        // player.
        handleUpdateTest.removeCallbacks(runUpdateTest);
        mp.release();
    }

    // Rotates the pinwheel to give the fan impression
    public void rotatePinwheel(){

        // Rotates 1800 degrees, five full turns, over 6000 ms around the image's pixel centre;
        // fillAfter keeps the final angle.
        pinwheelAnimation = new RotateAnimation(0f, 1800f, ivPinwheel.getWidth() / 2, ivPinwheel.getHeight() / 2);
        pinwheelAnimation.setDuration(6000);
        pinwheelAnimation.setFillAfter(true);
        pinwheelAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the spin ends the blinking prompt is stopped and replaced by a
                // results-pending message, even if results have not arrived yet.
                textAnimation.cancel();
                tvStatus.setText(R.string.retrieving_results);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        ivPinwheel.startAnimation(pinwheelAnimation);
    }

    public void animateTextView(){

        tvStatus.setText(R.string.keep_blowing);
        // Fades from invisible to visible in 300 ms after a 20 ms offset, then reverses without
        // end, giving a blink about every 600 ms.
        textAnimation = new AlphaAnimation(0.0f, 1.0f);
        textAnimation.setDuration(300);
        textAnimation.setStartOffset(20);
        textAnimation.setRepeatMode(Animation.REVERSE);
        textAnimation.setRepeatCount(Animation.INFINITE);
        tvStatus.startAnimation(textAnimation);
    }

    @Override
    public void setDevice(Device device) {
        this.currentDevice = device;
    }

    /**
     * Receives events from the device SDK; only test start, flow, result and stop events are acted
     * on here.
     */
    DeviceCallback deviceCallback = new DeviceCallback() {

        @Override
        public void testStarted(Device device) {
            // Records the test start as a formatted UTC date-time string, later copied into the
            // measurement.
            startTime = DateTimeFormatterHelper.getFormattedDateTimeMillisUTCForCmsString(Calendar.getInstance().getTime());
        }

        @Override
        public void testRestarted(Device device) {

        }

        @Override
        public void flowUpdated(Device device, float flowFiltered, int ellapsedTime, boolean isTestStarted)
        {
            // On the sample flagged as the start of the test, a zero-flow, zero-time entry is
            // inserted first, so the curve begins at the origin.
            if (isTestStarted){
                FlowRate dummyFlowRate = new FlowRate(0.0f, 0.0f, 0);
                currentFlowRates.add(dummyFlowRate);
            }
            FlowRate newFlowRate = getFlowRateValues(flowFiltered, ellapsedTime);
            currentFlowRates.add(newFlowRate);
            userBlows = true;
            // Each sample posts the runnable, which starts the animations on the first call and
            // checks for test completion on every call.
            handleUpdateTest.post(runUpdateTest);
        }

        @Override
        public void oximetryValuesUpdated(int spo2, int pulseRate, int pi, Device.OximetryWarnings warning_params, boolean signal_quality) {

        }

        @Override
        public void resultsUpdated(ResultsOxy results) {
        }

        @Override
        public void OximetryPletismographicValuesUpdated(double spo2, int ellapsedTime, int waveleng) {

        }

        @Override
        public void flowFT_MonitorUpdated(float ftMonitor) {

        }

        @Override
        public void resultsUpdated(ResultsPefFev1 results) {
            currentPefFev1Results = results;
            // Marks the test finished in the activity before posting, so the queued runnable takes
            // its finish branch.
            spirometerActivity.testFinished();
            handleUpdateTest.post(runUpdateTest);
        }

        @Override
        public void resultsUpdated(ResultsFvc results) {
            currentFvcResults = results;
            spirometerActivity.testFinished();
            handleUpdateTest.post(runUpdateTest);
        }

        @Override
        public void testStopped(Device device) {
            spirometerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The test stopped without a single flow update, so the user is offered the
                    // error dialog instead of results.
                    if (!userBlows){
                        showNoResultsDialog(getActivity());
                    }
                }
            });
        }

        @Override
        public void softwareUpdateProgress(float progress, Device.UpdateStatus status, String errorDescription)
        {

        }
    };

    /**
     * Created when the fragment is constructed, so it posts to that thread's looper.
     */
    Handler handleUpdateTest = new Handler();
    Runnable runUpdateTest = new Runnable()
    {
        @Override
        public void run()
        {
            // Posted updates can arrive after the fragment is detached; they are ignored then.
            if (!isAdded())
                return;

            final Activity activity = BlowingFragment.this.getActivity();


            //Show disconnect information if there is any
            if (!infoDisconnect.equals(""))
            {
                Toast.makeText(BlowingFragment.this.getContext(), infoDisconnect, Toast.LENGTH_SHORT).show();
            }

            //Animate icon and text depending on the type of the test
            if (!animationProgress)
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rotatePinwheel();
                        animateTextView();
                        animationProgress = true;
                        // The keep-blowing sound is played only for FVC tests.
                        if (testType == Device.TestType.Fvc) {
                            mp.start();
                        }
                    }
                })
                ;

            }

            //Stop the animations and send the results if the test is finished
            if (spirometerActivity.isTestFinished() && !resultsHandled)
            {
                // Set before any early return below, so a failed build is not retried on later
                // posts.
                resultsHandled = true;
                if (mp.isPlaying()) {
                    mp.stop();
                }
                textAnimation.cancel();
                pinwheelAnimation.cancel();
                // Disconnects before the upload; the measurement comes from values already
                // collected in fields.
                spirometerActivity.disconnectDevice();

                // A false result means an error dialog is already showing and nothing is sent.
                if(!populateZalsarenMeasurement(activity)) {
                    return;
                }

                sendZalsarenMeasurement(zalsarenMeasurement);
            }
        }
    };

    protected FlowRate getFlowRateValues(float flowFiltered, int elapsedTime)
        {
            // Divides the raw filtered flow by 100, so a reading of 250 is stored as 2.5.
            Float flow = flowFiltered / 100.0f;
            // With flow 250 and elapsed time 500, the step is 500 / (250 × 10) = 0.2; zero flow
            // gives 0.
            Float timeStep = calculateTimeStep(flowFiltered, elapsedTime);
            Integer time = elapsedTime;
            return new FlowRate(flow, timeStep, time);
        }

        private boolean populateZalsarenMeasurement(final Activity activity) {
            Integer patientId = 0;
            try {
                // The patient id comes from the account store; a database failure shows the error
                // dialog and aborts the send.
                patientId = getTransplantApplication().getAccountManager().getPatient().getId();
            } catch (SQLException e) {
                e.printStackTrace();
                showNoResultsDialog(activity);
                return false;
            }

            zalsarenMeasurement = new ZalsarenMeasurement();
            zalsarenMeasurement.setPatient(patientId);
            zalsarenMeasurement.setStartTime(startTime);
            zalsarenMeasurement.setTestType(testType.toString().toLowerCase());
            zalsarenMeasurement.setSource(sourceType);
            zalsarenMeasurement.setFlowRates(currentFlowRates);

            // df and format are the same object, so the two-fraction-digit limit set through
            // format applies to df; the English locale keeps a dot as decimal separator.
            NumberFormat format = NumberFormat.getNumberInstance(Locale.ENGLISH);
            DecimalFormat df = (DecimalFormat) format;
            format.setMaximumFractionDigits(2);

            if (testType == Device.TestType.Fvc) {
                // An FVC of zero is treated as a failed blow: nothing is sent and the user is
                // offered the error dialog.
                if (currentFvcResults.getFvc_cL() == 0) {
                    showNoResultsDialog(activity);
                    return false;
                }
                // Device values are in centilitres or centilitres per second and are divided by
                // 100, so 345 becomes "3.45".
                zalsarenMeasurement.setPef(df.format(currentFvcResults.getPef_cLs() / 100.0));
                zalsarenMeasurement.setFev1(df.format(currentFvcResults.getFev1_cL() / 100.0));
                zalsarenMeasurement.setFev6(df.format(currentFvcResults.getFev6_cl() / 100.0));
                zalsarenMeasurement.setFef2575(df.format(currentFvcResults.getFef2575_cLs() / 100.0));
                zalsarenMeasurement.setFvc(df.format(currentFvcResults.getFvc_cL() / 100.0));
                // The FEV1/FVC percentage is rounded to a whole number and turned into a fraction,
                // so 82.4 becomes 0.82.
                zalsarenMeasurement.setFev1Fvc(String.valueOf(Math.round(currentFvcResults.getFev1_Fvc_pcnt()) / 100.0));
            } else {
                // For the PEF/FEV1 test only PEF and FEV1 are filled; a zero FEV1 counts as a
                // failed blow.
                if (currentPefFev1Results.getFev1_cL() == 0) {
                    showNoResultsDialog(activity);
                    return false;
                }
                zalsarenMeasurement.setPef(df.format(currentPefFev1Results.getPef_cLs() / 100.0));
                zalsarenMeasurement.setFev1(df.format(currentPefFev1Results.getFev1_cL() / 100.0));
            }

            return true;
        }

        /**
         * Yes returns the user to the reminder screen to try again; No closes the activity.
         */
        private void showNoResultsDialog(final Activity activity) {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.error_during_test)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SpirometerActivity spiroAct = (SpirometerActivity) activity;
                            spiroAct.showFragment(new ReminderFragment());
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    })
                    .show();
        }

        void sendZalsarenMeasurement(final ZalsarenMeasurement zalsarenMeasurement)
        {
            // The profile token is read from the hosting activity and sent with the request.
            String token = ((SpirometerActivity) getActivity()).getTransplantApplication().getAccountManager().getProfileToken();
            sendRequest(new SubmitRequest<ZalsarenMeasurement>(Request.Method.POST, ApiConstants.ZALSAREN_MEASUREMENT_API,
                    token, zalsarenMeasurement, new Response.Listener<ZalsarenMeasurement>() {
                @Override
                public void onResponse(ZalsarenMeasurement cmsRecord) {
                    // The dialog can already be null here because onDetach clears it.
                    if (dialogConnection != null) dialogConnection.dismiss();
                    // Store records
                    getTransplantApplication().getUserTracker().measurementsAdded(cmsRecord);
                    // A server reply counts as synced and is recorded with the user tracker before
                    // results are shown.
                    showResults(cmsRecord, true);
                }
            }, new ZalsarenMeasurementErrorHandler(
                    zalsarenMeasurement, getTransplantApplication(), this,this
            )));
            dialogConnection.setMessage(getString(R.string.sending_data));
            // The progress dialog is shown only while the fragment is attached, though the request
            // is sent either way.
            if (isAdded()) {
                dialogConnection.show();
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Dismisses and drops the progress dialog; the request callbacks check for null
            // because they may fire after this.
            dialogConnection.dismiss();
            dialogConnection = null;
        }

        @Override
        public void onZalsarenMeasurementStored(ZalsarenMeasurement unsavedZalsarenMeasurement) {
            if (dialogConnection != null) dialogConnection.dismiss();
            // Reached when the error handler has kept the measurement locally; the results are
            // shown marked as not synced.
            Toast.makeText(getActivity(), R.string.offline_measurement, Toast.LENGTH_LONG).show();
            showResults(unsavedZalsarenMeasurement, false);
        }

        private void showResults(ZalsarenMeasurement zalsarenMeasurement, boolean synced) {
            if (getActivity() != null) {
                List<String> resultsMeasurementTYpes;
                // The "mir-smart-one" source shows only the FEV1 entry; other sources use the list
                // from the results configuration.
                if (sourceType.equals("mir-smart-one")) {
                    resultsMeasurementTYpes =  Collections.singletonList("home_feed_fev_1");
                } else {
                    resultsMeasurementTYpes = measurementsConfigLoader.loadConfig(getActivity());
                }
                ResultsDialogFragment.newInstance(zalsarenMeasurement, resultsMeasurementTYpes, synced)
                        .show(getActivity().getSupportFragmentManager(), TAG_RESULTS_DIALOG_FRAGMENT);
            }

        }

    private float calculateTimeStep(float flow, int time)
    {
        // Returning 0 for zero flow avoids dividing by zero in the formula below.
        if (flow == 0.0f) {
            return (0.0f);
        }
        float ftime = time / (flow * 10.0f);
        return (ftime);
    }

    @Override
    public String toString()
    {
        return ("SpirometerTest");
    }
    }
