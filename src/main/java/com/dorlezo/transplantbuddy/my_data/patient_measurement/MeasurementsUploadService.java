/*
 * Background job that uploads measurements saved while offline. There are two local tables,
 * PatientMeasurement and ZalsarenMeasurement, and each is processed only when its boolean
 * shared-preference flag is set. Rows are sent one at a time with blocking Volley requests and
 * deleted only after their request succeeds. After a full pass, the flag is set to whether rows
 * remain. On failure the flag is forced true and the open iterator is closed. A NoConnectionError
 * cause enables the ConnectivityChangeListener receiver; any other failure is only logged. Callers
 * start the job through run().
 */
package com.dorlezo.transplantbuddy.my_data.patient_measurement;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.j256.ormlite.dao.Dao;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement;
import com.dorlezo.transplantbuddy.api.models.patient_measurement.ZalsarenMeasurement;
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest;
import com.dorlezo.transplantbuddy.db.DatabaseManager;
import com.dorlezo.transplantbuddy.notifications.adherence.ConnectivityChangeListener;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;
import com.dorlezo.transplantbuddy.api.ApiConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

import timber.log.Timber;

public class MeasurementsUploadService extends JobIntentService {

    /**
     * Set to true by PatientMeasurementErrorHandler when it stores a measurement. Stored flags are
     * looked up by this exact key text, so changing it orphans them.
     */
    public static final String PREF_PENDING_PATIENT_MEASUREMENTS =
            "com.dorlezo.transplantbuddy.my_data.patient_measurement.PatientMeasurementUploadService.pending_patient_measurements";

    public static final String PREF_PENDING_ZALSAREN_MEASUREMENTS =
            "com.dorlezo.transplantbuddy.my_data.patient_measurement.PatientMeasurementUploadService.pending_zalsaren_measurements";
    /**
     * Unique job ID for this service.
     */
    static final int JOB_ID = 3;

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // The two uploads run one after the other, and each catches its own failures, so a failed
        // patient upload does not stop the Zalsaren upload.
        if(getTransplantApplication().getSharedPreferences().getBoolean(PREF_PENDING_PATIENT_MEASUREMENTS, false))
            uploadPatientMeasurements();

        if(getTransplantApplication().getSharedPreferences().getBoolean(PREF_PENDING_ZALSAREN_MEASUREMENTS, false))
            uploadZalsarenMeasurements();
    }

    private RequestQueue getRequestQueue() {
        return VolleySingleton.getInstance(getApplicationContext()).getRequestQueue();
    }

    private void uploadPatientMeasurements() {
        TransplantApplication transplantApplication = getTransplantApplication();
        DatabaseManager databaseManager = transplantApplication.getDatabaseManager();
        String sessionToken = getTransplantApplication().getAccountManager().getProfileToken();
        Dao<PatientMeasurement, String> dao = null;
        try {
            dao = databaseManager.getModelDao(PatientMeasurement.class);
            Iterator<PatientMeasurement> iterator = dao.iterator();
            while (iterator.hasNext()) {
                PatientMeasurement item = iterator.next();
                // Blocks until the server answers and throws on any Volley error. Because of that,
                // a row is deleted only after it was accepted, and rows after a failing one stay
                // for the next run.
                sendPatientMeasurement(item, sessionToken);
                dao.delete(item);
            }
            // Cleared only after the whole table was sent, unless rows were stored meanwhile.
            transplantApplication.getSharedPreferences().edit()
                    .putBoolean(PREF_PENDING_PATIENT_MEASUREMENTS, dao.countOf() > 0)
                    .apply();
        } catch (SQLException | InterruptedException | ExecutionException | UnsupportedEncodingException e) {
            transplantApplication.getSharedPreferences().edit()
                    .putBoolean(PREF_PENDING_PATIENT_MEASUREMENTS, true)
                    .apply();
            // close the iterator, to prevent memory leak
            if (dao != null) {
                try {
                    dao.closeLastIterator();
                } catch (IOException ignored) {
                }
            }
            // RequestFuture wraps the Volley error in an ExecutionException, so the connection
            // case is recognised through getCause. Other errors, including SQL errors, are only
            // logged; the flag stays true, so the next run tries again.
            if (e.getCause() instanceof NoConnectionError) {
                scheduleRetry();
            } else {
                onError(e.getMessage());
            }
        }
    }

    /**
     * Same flow as uploadPatientMeasurements, but for the Zalsaren table, its own flag and its own
     * endpoint.
     */
    private void uploadZalsarenMeasurements() {
        TransplantApplication transplantApplication = getTransplantApplication();
        DatabaseManager databaseManager = transplantApplication.getDatabaseManager();
        String sessionToken = getTransplantApplication().getAccountManager().getProfileToken();
        Dao<ZalsarenMeasurement, String> dao = null;
        try {
            dao = databaseManager.getModelDao(ZalsarenMeasurement.class);
            Iterator<ZalsarenMeasurement> iterator = dao.iterator();
            while (iterator.hasNext()) {
                ZalsarenMeasurement item = iterator.next();
                sendZalsarenMeasurement(item, sessionToken);
                dao.delete(item);
            }
            transplantApplication.getSharedPreferences().edit()
                    .putBoolean(PREF_PENDING_ZALSAREN_MEASUREMENTS, dao.countOf() > 0)
                    .apply();
        } catch (SQLException | InterruptedException | ExecutionException | UnsupportedEncodingException e) {
            transplantApplication.getSharedPreferences().edit()
                    .putBoolean(PREF_PENDING_ZALSAREN_MEASUREMENTS, true)
                    .apply();
            // close the iterator, to prevent memory leak
            if (dao != null) {
                try {
                    dao.closeLastIterator();
                } catch (IOException ignored) {
                }
            }
            if (e.getCause() instanceof NoConnectionError) {
                scheduleRetry();
            } else {
                onError(e.getMessage());
            }
        }
    }

    /**
     * The enabled state is kept by PackageManager until changed. DONT_KILL_APP keeps the running
     * process alive while the component state changes.
     */
    private void scheduleRetry() {
        // enable the receiver that listens for network changes
        ComponentName receiver = new ComponentName(getApplicationContext(), ConnectivityChangeListener.class);
        PackageManager pm = getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * The future is both success and error listener. future.get() waits with no timeout, so this
     * must run on the job's worker thread, never the main thread.
     */
    private PatientMeasurement sendPatientMeasurement(PatientMeasurement item, String sessionToken)
            throws ExecutionException, InterruptedException, UnsupportedEncodingException {
        RequestFuture<PatientMeasurement> future = RequestFuture.newFuture();
        SubmitRequest<PatientMeasurement> request = new SubmitRequest<>(Request.Method.POST,
                ApiConstants.PATIENT_MEASUREMENT_API, sessionToken,
                item, future, future);
        getRequestQueue().add(request);
        try {
            return future.get();
        } catch (ExecutionException e) {
            throw e;
        }
    }

    private ZalsarenMeasurement sendZalsarenMeasurement(ZalsarenMeasurement item, String sessionToken)
            throws ExecutionException, InterruptedException, UnsupportedEncodingException {
        RequestFuture<ZalsarenMeasurement> future = RequestFuture.newFuture();
        SubmitRequest<ZalsarenMeasurement> request = new SubmitRequest<ZalsarenMeasurement>(Request.Method.POST,
                ApiConstants.ZALSAREN_MEASUREMENT_API, sessionToken,
                item, future, future);
        getRequestQueue().add(request);
        try {
            return future.get();
        } catch (ExecutionException e) {
            throw e;
        }
    }

    private void onError(String string) {
        Timber.e(string);
    }

    /**
     * Convenience method for enqueuing a work request.
     *
     * @param context The context to enqueue work.
     */
    public static void run(Context context) {
        JobIntentService.enqueueWork(context, MeasurementsUploadService.class, JOB_ID,
                new Intent(context, MeasurementsUploadService.class));
    }

    /**
     * Assumes the application object is a TransplantApplication; any other class makes this cast
     * throw.
     */
    public TransplantApplication getTransplantApplication() {
        return (TransplantApplication) getApplication();
    }

}
