/*
 * Declares the contract for recording user behaviour. It covers a session lifecycle: enabling
 * tracking, app open, sign-in or user creation, logout and finish. It also has recorders for taps,
 * screen visits, permission changes, measurements, surveys, medication and appointment events, and
 * notification interactions. Taps and failures are passed as UserAction and TrackableEvent
 * constants, and notifications as a NotificationAction plus a JSONObject of properties.
 */
package com.dorlezo.transplantbuddy.tracker

import android.app.Activity
import android.content.Context
import com.dorlezo.transplantbuddy.api.models.Patient
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement
import com.dorlezo.transplantbuddy.api.models.patient_measurement.ZalsarenMeasurement
import org.json.JSONObject

interface UserTracker {

    fun enableTracking(userId: Int? = null)

    fun appOpen(context: Context)

    fun signIn(context: Context, patient: Patient)

    fun logout()

    fun finish()

    //Generic user input
    fun recordAction(action: UserAction)

    fun screenVisited(name: String)

    fun profilePageUpdated()

    fun recordAction(action: UserAction, property: String)

    fun recordEvent(event: TrackableEvent)

    fun notificationsPermitted(enabled: Boolean)

    fun locationServiceEnabled(enabled: Boolean)

    fun cameraPermitted(enabled: Boolean)

    /**
     * The two measurementsAdded overloads are chosen by the argument's static type, one for each
     * measurement model.
     */
    fun measurementsAdded(zalsarenMeasurement: ZalsarenMeasurement)

    fun measurementsAdded(patientMeasurement: PatientMeasurement)

    fun lowMeasurementWarning(name: String)

    fun surveyCompleted(name: String)

    fun symptomScoreAdded()

    fun journalAdded(date: String)

    fun drugScheduleAdded()

    fun drugScheduleUpdated()

    fun drugScheduleDeleted()

    fun medicationTaken()

    fun appointmentAdded(date: String)

    fun displayInAppMessageIfAvailable(parent: Activity)

    /**
     * Kotlin prefers the candidate that leaves fewer defaults unused. Calls that pass only action,
     * or action and properties, therefore resolve here, and the next overload runs only when
     * category is passed.
     */
    fun notificationAction(action: NotificationAction, properties: JSONObject = JSONObject())

    fun notificationAction(action: NotificationAction, properties: JSONObject = JSONObject(), category: String? = null)

    fun createNewUser(context: Context, patient: Patient)

    fun updatePatient(patient: Patient)
}
