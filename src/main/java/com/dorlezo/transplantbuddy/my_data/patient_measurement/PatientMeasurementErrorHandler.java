/*
 * Volley error listener for one measurement submission. Any NetworkError (Volley's
 * NoConnectionError is a subclass) leads to three steps: the measurement is written to the local
 * PatientMeasurement table inside a SQLite transaction, the pending flag read by
 * MeasurementsUploadService is set, and the ConnectivityChangeListener receiver is enabled. After
 * that the onPatientMeasurementStored callback runs. Every other error goes unchanged to the
 * fallback listener.
 */
package com.dorlezo.transplantbuddy.my_data.patient_measurement;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.j256.ormlite.dao.Dao;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement;
import com.dorlezo.transplantbuddy.db.DatabaseManager;
import com.dorlezo.transplantbuddy.notifications.adherence.ConnectivityChangeListener;
import com.urbanairship.UAirship;

import java.sql.SQLException;

public class PatientMeasurementErrorHandler implements Response.ErrorListener{

    private final PatientMeasurement measurement;
    private final DatabaseManager databaseManager;
    private final TransplantApplication transplantApplication;
    private final Response.ErrorListener fallbackErrorListener;
    private OnPatientMeasurementErrorHandlerListener onPatientMeasurementErrorHandlerListener;

    public PatientMeasurementErrorHandler(PatientMeasurement measurement, TransplantApplication transplantApplication,
                                          Response.ErrorListener fallbackErrorListener,
                                          OnPatientMeasurementErrorHandlerListener
                                                  onPatientMeasurementErrorHandlerListener) {
        this.measurement = measurement;
        this.databaseManager = transplantApplication.getDatabaseManager();
        this.transplantApplication = transplantApplication;
        this.fallbackErrorListener = fallbackErrorListener;
        this.onPatientMeasurementErrorHandlerListener = onPatientMeasurementErrorHandlerListener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if(error instanceof NetworkError) {
            // save the measurement offline and attempt to upload it when network connectivity will be restored
            savePatientMeasurement();
            // Runs only after savePatientMeasurement returns; if the save throws, the callback is
            // skipped and the exception leaves onErrorResponse.
            onPatientMeasurementErrorHandlerListener.onPatientMeasurementStored(measurement);
        } else fallbackErrorListener.onErrorResponse(error);
    }

    /**
     * The flag is set only after the row was created, so the upload service is never told about a
     * row that was not written. scheduleUpload runs in finally, even when the insert fails.
     */
    private void savePatientMeasurement() {
        // save it to the database
        SQLiteDatabase database = databaseManager.getWritableDatabase();

        database.beginTransaction();
        try {
            Dao<PatientMeasurement, String> patientMeasurementDao = databaseManager.getModelDao(PatientMeasurement.class);
            patientMeasurementDao.create(measurement);
            database.setTransactionSuccessful();
            // set a flag that indicates that there are pending patient measurements waiting to be submitted
            transplantApplication.getSharedPreferences().edit()
                    .putBoolean(MeasurementsUploadService.PREF_PENDING_PATIENT_MEASUREMENTS, true)
                    .apply();
        } catch (SQLException e) {
            // Rethrown unchecked because onErrorResponse cannot declare SQLException. Since
            // setTransactionSuccessful was not reached, endTransaction rolls the insert back.
            throw new RuntimeException(e);
        } finally {
            database.endTransaction();
            scheduleUpload();
        }
    }

    /**
     * Enables the same receiver as MeasurementsUploadService.scheduleRetry, but gets the
     * PackageManager through UAirship.
     */
    private void scheduleUpload() {
        // enable the receiver that listens for network changes
        ComponentName receiver = new ComponentName(transplantApplication.getApplicationContext(),
                ConnectivityChangeListener.class);
        PackageManager pm = UAirship.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public interface OnPatientMeasurementErrorHandlerListener {
        void onPatientMeasurementStored(PatientMeasurement patientMeasurement);
    }
}
