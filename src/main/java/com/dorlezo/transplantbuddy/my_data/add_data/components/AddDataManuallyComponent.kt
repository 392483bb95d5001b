/*
 * Lists what each manual-entry field gives the form: restoring from a Bundle or a
 * PatientMeasurement, saving back to both, registering its views by key, reporting whether
 * anything was entered, and exposing its input view.
 */
package com.dorlezo.transplantbuddy.my_data.add_data.components

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement

interface AddDataManuallyComponent {

    fun populateFromBundle(bundle: Bundle)

    fun populateFromPatientMeasurement(patientMeasurement: PatientMeasurement)

    fun updateBundle(bundle: Bundle)

    fun addViewsToFieldMap(map: MutableMap<String, TextView>)

    fun hasChanged(): Boolean

    fun updatePatientMeasurement(patientMeasurement: PatientMeasurement)

    fun getInput(): View
}
