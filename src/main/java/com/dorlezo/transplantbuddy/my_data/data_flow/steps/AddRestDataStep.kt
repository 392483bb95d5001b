/*
 * Maps the rest step of the add-data flow to an AddRestDataFragment, given an existing measurement
 * to edit or null for a new one.
 */
package com.dorlezo.transplantbuddy.my_data.data_flow.steps

import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement
import com.dorlezo.transplantbuddy.my_data.data_flow.AddRestDataFragment
import com.dorlezo.transplantbuddy.my_data.data_flow.PatientMeasurementRegisterFragment

class AddRestDataStep : AddDataFlowStep() {

    override fun getFragment(patientMeasurement: PatientMeasurement?): PatientMeasurementRegisterFragment {
        return AddRestDataFragment.createInstance(patientMeasurement)
    }
}
