/*
 * Maps the pulse-ox test step of the add-data flow to a PulseOxFragment, given an existing
 * measurement to edit or null for a new one.
 */
package com.dorlezo.transplantbuddy.my_data.data_flow.steps

import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement
import com.dorlezo.transplantbuddy.my_data.data_flow.PatientMeasurementRegisterFragment
import com.dorlezo.transplantbuddy.my_data.pulse_ox.PulseOxFragment

class AddDataFlowPulseOxTestStep : AddDataFlowStep() {
    override fun getFragment(patientMeasurement: PatientMeasurement?): PatientMeasurementRegisterFragment {
        return PulseOxFragment.createInstance(patientMeasurement)
    }
}
