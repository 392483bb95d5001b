/*
 * Implements UserTracker by handing most callbacks to Analytics through track, which copies
 * name/value pairs into a JSONObject and sends it under a fixed event name or an enum key.
 * Sign-in, sign-up and patient updates call Analytics.identify with the patient id as text, or
 * null when the id is null. Logout sends its event while the user is still identified and only
 * then identifies null. Notification actions pass their own JSONObject straight through, and
 * displayInAppMessageIfAvailable does nothing.
 */
package com.dorlezo.transplantbuddy.tracker

import analytics.Analytics
import android.app.Activity
import android.content.Context
import com.dorlezo.transplantbuddy.api.models.Patient
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement
import com.dorlezo.transplantbuddy.api.models.patient_measurement.ZalsarenMeasurement
import org.json.JSONObject

/**
 * The app's UserTracker, created by TransplantApplication: hands every event to the analytics
 * service under its recorded name (the enum keys), with its values as properties.
 */
class AppUserTracker : UserTracker {

    private fun track(event: String, vararg properties: Pair<String, Any?>) {
        val json = JSONObject()
        // JSONObject.put with a null value removes the key instead of storing it, so a null
        // property is left out of the event rather than sent as null.
        properties.forEach { json.put(it.first, it.second) }
        Analytics.track(event, json)
    }

    /**
     * A null userId identifies as null, the same call logout uses to clear the user.
     */
    override fun enableTracking(userId: Int?) = Analytics.identify(userId?.toString())

    override fun appOpen(context: Context) = track("AppOpen")

    override fun signIn(context: Context, patient: Patient) {
        // identify runs before track, so the SignIn event goes out under the new id; a patient
        // without an id identifies as null.
        Analytics.identify(patient.id?.toString())
        track("SignIn")
    }

    override fun logout() {
        track(UserAction.LOGOUT.key)
        Analytics.identify(null)
    }

    override fun finish() = track("Finish")

    override fun recordAction(action: UserAction) = track(action.key)

    override fun screenVisited(name: String) = track("ScreenVisited", "Screen" to name)

    override fun profilePageUpdated() = track("ProfilePageUpdated")

    override fun recordAction(action: UserAction, property: String) = track(action.key, "Property" to property)

    override fun recordEvent(event: TrackableEvent) = track(event.key)

    override fun notificationsPermitted(enabled: Boolean) = track("NotificationsPermitted", "Enabled" to enabled)

    override fun locationServiceEnabled(enabled: Boolean) = track("LocationServiceEnabled", "Enabled" to enabled)

    override fun cameraPermitted(enabled: Boolean) = track("CameraPermitted", "Enabled" to enabled)

    /**
     * The spirometer measurement is tagged only by its source; none of its values are sent.
     */
    override fun measurementsAdded(zalsarenMeasurement: ZalsarenMeasurement) = track("MeasurementsAdded", "Source" to "Spirometer")

    override fun measurementsAdded(patientMeasurement: PatientMeasurement) = track("MeasurementsAdded", "Time" to patientMeasurement.time)

    override fun lowMeasurementWarning(name: String) = track("LowMeasurementWarning", "Measurement" to name)

    override fun surveyCompleted(name: String) = track("SurveyCompleted", "Survey" to name)

    override fun symptomScoreAdded() = track("SymptomScoreAdded")

    override fun journalAdded(date: String) = track("JournalAdded", "Date" to date)

    override fun drugScheduleAdded() = track("DrugScheduleAdded")

    override fun drugScheduleUpdated() = track("DrugScheduleUpdated")

    override fun drugScheduleDeleted() = track("DrugScheduleDeleted")

    override fun medicationTaken() = track("MedicationTaken")

    override fun appointmentAdded(date: String) = track("AppointmentAdded", "Date" to date)

    /** The analytics stand-in has no in-app messages to show. */
    override fun displayInAppMessageIfAvailable(parent: Activity) {}

    override fun notificationAction(action: NotificationAction, properties: JSONObject) =
        Analytics.track(action.key, properties)

    override fun notificationAction(action: NotificationAction, properties: JSONObject, category: String?) =
        Analytics.track(action.key, properties.put(NotificationActionPropertyKey.CATEGORY, category))

    override fun createNewUser(context: Context, patient: Patient) {
        Analytics.identify(patient.id?.toString())
        track(UserAction.SIGN_UP.key)
    }

    override fun updatePatient(patient: Patient) = Analytics.identify(patient.id?.toString())
}
