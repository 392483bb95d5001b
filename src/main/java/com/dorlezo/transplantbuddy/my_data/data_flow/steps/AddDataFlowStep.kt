/*
 * Base for add-data flow steps, each turning an optional existing measurement into the fragment
 * that registers it.
 */
package com.dorlezo.transplantbuddy.my_data.data_flow.steps

import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement
import com.dorlezo.transplantbuddy.my_data.data_flow.PatientMeasurementRegisterFragment

abstract class AddDataFlowStep {
    abstract fun getFragment(patientMeasurement: PatientMeasurement?): PatientMeasurementRegisterFragment
}
