/*
 * Maps the diarrhoea step of the add-data flow to the ranged-data fragment for diarrhoea, given an
 * existing measurement to edit or null for a new one.
 */
package com.dorlezo.transplantbuddy.my_data.data_flow.steps

import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement
import com.dorlezo.transplantbuddy.my_data.add_ranged_data.AddRangedDataFragment
import com.dorlezo.transplantbuddy.my_data.data_flow.PatientMeasurementRegisterFragment

class AddDataFlowDiarrhoeaStep : AddDataFlowStep() {
    override fun getFragment(patientMeasurement: PatientMeasurement?): PatientMeasurementRegisterFragment {
        return AddRangedDataFragment.diarrhoeaDataFragment(patientMeasurement)
    }
}
