/*
 * Runs in the background after a patient measurement is recorded and opens
 * MeasurementAlertActivity when a stored alert's threshold check fires. run() parcels the
 * measurement into the intent and enqueues it under JOB_ID 6. onHandleWork unpacks it and, for
 * each data field, looks up the newest MeasurementAlert stored for that field in the local
 * database. Each alert whose compareAgainstThreshold returns true is tracked as a low oxygen
 * saturation warning and shown.
 */
package com.dorlezo.transplantbuddy.my_data.measurement_alerts

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.core.app.JobIntentService

import com.dorlezo.transplantbuddy.TransplantApplication
import com.dorlezo.transplantbuddy.api.models.MeasurementAlert
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement

import java.sql.SQLException

class MeasurementAlertsService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        val patientMeasurement =
            intent.getParcelableExtra<PatientMeasurement>(EXTRA_PATIENT_MEASUREMENT)

        patientMeasurement?.let { validateMeasurementAgainstThreshold(it) }
    }

    private fun validateMeasurementAgainstThreshold(patientMeasurement: PatientMeasurement) {
        // Any SQLException ends the loop, so fields after a failing query are not checked either.
        try {
            val applicationFields = patientMeasurement.dataFields()
            val application = getTransplantApplication()
            val dao =
                application.databaseManager?.getModelDao(MeasurementAlert::class.java)
            // One alert is looked up per field; fields with no stored alert, or a missing dao, are
            // skipped.
            applicationFields.forEach { measurementField ->
                val measurementAlert = dao?.queryBuilder()?.let {
                    it.where().eq("measurementField", measurementField)
                    // Descending id order makes firstOrNull pick the most recently stored alert
                    // for the field.
                    it.orderBy("id", false)
                    it.query().firstOrNull()
                }

                measurementAlert?.let { alert ->
                    if (alert.compareAgainstThreshold(patientMeasurement)) {
                        showMeasurementAlert(alert, patientMeasurement)
                    }
                }
            }
        } catch (exc: SQLException) {
            // A failed lookup just means no alert is shown
        }
    }

    private fun showMeasurementAlert(measurementAlert: MeasurementAlert, patientMeasurement: PatientMeasurement) {
        sendMixpanelEvent()

        val intent = Intent(this, MeasurementAlertActivity::class.java)
            .apply {
                Bundle().apply {
                    putParcelable(MeasurementAlertActivity.ARG_MEASUREMENT_ALERT, measurementAlert)
                }.also {
                    // NEW_TASK is required because the activity is started from a service context,
                    // not from an activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtras(it)
                }
            }

        startActivity(intent)
    }

    private fun sendMixpanelEvent() {
        val application = getTransplantApplication()
        application.userTracker?.lowMeasurementWarning("oxygen_saturation")
    }

    private fun getTransplantApplication(): TransplantApplication {
        return application as TransplantApplication
    }

    companion object {
        const val JOB_ID: Int = 6

        const val EXTRA_PATIENT_MEASUREMENT = "patient_measurement"
        const val TAG: String = "MsrmntAlertService"
        const val ERROR_TAG: String = "MsrmntAlertServiceError"

        fun run(context: Context?, patientMeasurement: PatientMeasurement) {
            Intent(context, MeasurementAlertsService::class.java)
                .apply {
                    val bundle = Bundle()
                    bundle.putParcelable(EXTRA_PATIENT_MEASUREMENT, patientMeasurement)
                    this.putExtras(bundle)
                }.also {
                    // The context must not be null; a null context throws here.
                    enqueueWork(
                        context!!,
                        MeasurementAlertsService::class.java,
                        JOB_ID,
                        it
                    )
                }
        }
    }
}
