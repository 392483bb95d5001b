/*
 * Handles a failed upload of one ZalsarenMeasurement. Network, no-connection, server and timeout
 * errors save the measurement to the local database inside a transaction, set a pending flag in
 * shared preferences, enable the connectivity receiver so the upload can be retried, and then tell
 * the listener. Every other error goes to the fallback listener unchanged. The local save finishes
 * before the listener is called.
 */
package com.dorlezo.transplantbuddy.my_data.patient_measurement

import android.content.ComponentName

import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.dorlezo.transplantbuddy.TransplantApplication
import com.dorlezo.transplantbuddy.api.models.patient_measurement.ZalsarenMeasurement
import com.dorlezo.transplantbuddy.db.DatabaseManager
import com.dorlezo.transplantbuddy.notifications.adherence.ConnectivityChangeListener
import com.j256.ormlite.dao.Dao
import com.urbanairship.UAirship

import java.sql.SQLException

/**
 * An [Response.ErrorListener] which handles only the networking related errors of a
 * [ZalsarenMeasurement] upload.
 * Such errors store the measurement in the local database and schedule a later upload;
 * all other errors are passed on to the fallback error listener.
 */
class ZalsarenMeasurementErrorHandler(
    private val zalsarenMeasurement: ZalsarenMeasurement,
    private val transplantApplication: TransplantApplication,
    private val fallbackErrorListener: Response.ErrorListener,
    private val onZalsarenMeasurementErrorHandlerListener: OnZalsarenMeasurementErrorHandlerListener
) : Response.ErrorListener {
    private val databaseManager: DatabaseManager = transplantApplication.databaseManager

    override fun onErrorResponse(error: VolleyError) {
        // Only these four Volley error types are stored for a retry; any other VolleyError
        // subclass skips local storage entirely.
        when (error) {
            is NetworkError,
            is NoConnectionError,
            is ServerError,
            is TimeoutError -> {
                saveZalsarenMeasurement()
                // Reached only if the save returned normally; if the save throws, the listener is
                // never called.
                onZalsarenMeasurementErrorHandlerListener.onZalsarenMeasurementStored(zalsarenMeasurement)
            }
            else -> {
                // Non-network errors are forwarded as-is, with no local storage and no retry
                // scheduled.
                fallbackErrorListener.onErrorResponse(error)
            }
        }
    }

    private fun saveZalsarenMeasurement() {
        val db = databaseManager.writableDatabase
        db.beginTransaction()

        try {
            val zalsarenMeasurementDao = databaseManager.getModelDao<Dao<ZalsarenMeasurement, *>, ZalsarenMeasurement>(
                ZalsarenMeasurement::class.java
            )
            // create inserts a new row each time this handler stores its measurement.
            zalsarenMeasurementDao.create(zalsarenMeasurement)

            // Marks the transaction for commit; without this, endTransaction in the finally block
            // would roll the insert back.
            db.setTransactionSuccessful()
            val sharedPreferences = transplantApplication.sharedPreferences
            // The flag is written only after the insert succeeded, so a failed insert leaves it
            // unchanged.
            sharedPreferences
                .edit()
                .putBoolean("com.dorlezo.transplantbuddy.my_data.patient_measurement.PatientMeasurementUploadService.pending_zalsaren_measurements", true)
                .apply()
        } catch (e: SQLException) {
            // A failed insert is rethrown unchecked, but the finally block still ends the
            // transaction and still enables the receiver before the exception leaves.
            throw RuntimeException(e)
        } finally {
            db.endTransaction()
            scheduleUpload()
        }
    }

    private fun scheduleUpload() {
        /**
         * Enable a [ConnectivityChangeListener] to retry an upload when the device gets
         * internet connectivity.
         */
        val context = transplantApplication.applicationContext
        val componentName = ComponentName(context, ConnectivityChangeListener::class.java)
        // DONT_KILL_APP changes the component state without stopping the running process.
        UAirship.getPackageManager().setComponentEnabledSetting(componentName, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED, android.content.pm.PackageManager.DONT_KILL_APP)
    }

    /**
     * Implemented by the caller to learn that a measurement was stored locally instead of
     * uploaded.
     */
    interface OnZalsarenMeasurementErrorHandlerListener {
        fun onZalsarenMeasurementStored(zalsarenMeasurement: ZalsarenMeasurement)
    }
}
