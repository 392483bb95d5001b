/*
 * Downloads the user's measurement alerts from the server on a background job thread, blocking
 * until the Volley request completes. run() enqueues work under JOB_ID 5. onHandleWork sends a
 * StoredMeasurementAlertsRequest authorized with the profile token and given the database manager,
 * then waits up to 60 seconds on its future. When the request fails for lack of a connection, the
 * ConnectivityChangeListener receiver is enabled through the package manager.
 */
package com.dorlezo.transplantbuddy.my_data.measurement_alerts

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.app.JobIntentService

import com.android.volley.NoConnectionError
import com.android.volley.RequestQueue
import com.android.volley.toolbox.RequestFuture
import com.dorlezo.transplantbuddy.TransplantApplication
import com.dorlezo.transplantbuddy.api.models.MeasurementAlert
import com.dorlezo.transplantbuddy.notifications.adherence.ConnectivityChangeListener
import com.dorlezo.transplantbuddy.volley.StoredMeasurementAlertsRequest
import com.dorlezo.transplantbuddy.volley.VolleySingleton
import com.dorlezo.transplantbuddy.api.ApiConstants

import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import timber.log.Timber

class MeasurementAlertsSynchronizeService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        fetchMeasurementAlerts()
    }

    private fun fetchMeasurementAlerts() {

        val application = getTransplantApplication()
        val token = application.accountManager.profileToken
        val dbManager = application.databaseManager
        // The same future serves as both listener and error listener, so get() returns the parsed
        // array or throws an ExecutionException wrapping the Volley error.
        val future = RequestFuture.newFuture<Array<MeasurementAlert>>()
        StoredMeasurementAlertsRequest(dbManager, ApiConstants.MEASUREMENT_ALERTS_API, future, future)
            .setAuthorizationToken(token)
            .also {
                // If the queue is null, the request is never sent and get() waits the full 60
                // seconds before timing out.
                getRequestQueue()?.add(it)
            }

        try {
            // get() blocks the job's worker thread, not the main thread; every failure below is
            // logged and not rethrown.
            val response = future.get(60, TimeUnit.SECONDS)
            Timber.tag(TAG).d(response.toString())
        } catch (e: InterruptedException) {
            Timber.tag(ERROR_TAG).e(e.toString())
        } catch (e: TimeoutException) {
            Timber.tag(ERROR_TAG).e(e.toString())
        } catch (e: ExecutionException) {
            // Only NoConnectionError enables the receiver; server or parse errors are just logged.
            if (e.cause is NoConnectionError) {
                scheduleRetry()
            }
            Timber.tag(ERROR_TAG).e(e.toString())
        }
    }

    private fun getTransplantApplication(): TransplantApplication {
        return application as TransplantApplication
    }

    private fun getRequestQueue(): RequestQueue? {
        return VolleySingleton.getInstance(applicationContext).requestQueue
    }

    private fun scheduleRetry() {
        val receiver = ComponentName(applicationContext, ConnectivityChangeListener::class.java)
        packageManager.setComponentEnabledSetting(
            receiver,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    companion object {
        const val JOB_ID = 5

        const val TAG = "MeasurementAlertsDwnld"
        const val ERROR_TAG = "MeasurementAlertsError"

        fun run(context: Context?) {
            Intent(context, MeasurementAlertsSynchronizeService::class.java).also {
                enqueueWork(
                    context!!,
                    MeasurementAlertsSynchronizeService::class.java,
                    JOB_ID,
                    it
                )
            }
        }
    }
}
