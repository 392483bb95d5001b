/*
 * Decides how a stored patient measurement may be removed, using its source string and the data
 * fields it carries. Device sources are checked first, then manual entries, and any other source
 * maps to CONTACT_SUPPORT.
 */
package com.dorlezo.transplantbuddy.my_data.delete

import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement
import com.dorlezo.transplantbuddy.my_data.delete.model.DeleteAction

class DeleteActionUtils {

    fun createFrom(patientMeasurement: PatientMeasurement): DeleteAction =
        when {
            isDeviceMeasurement(patientMeasurement) -> DeleteAction.UNPUBLISH
            // Manual entries holding one real value map to DELETE, while those with more fields
            // map to NULLIFY instead.
            isAddedManually(patientMeasurement) -> when {
                isSingleMeasurement(patientMeasurement) -> DeleteAction.DELETE
                else -> DeleteAction.NULLIFY
            }
            else -> {
                DeleteAction.CONTACT_SUPPORT
            }
        }

    private fun isDeviceMeasurement(patientMeasurement: PatientMeasurement) =
        patientMeasurement.source == "mir-spirobank-smart" ||
                patientMeasurement.source == "mir-smart-one" ||
                patientMeasurement.source == "A&D_UA-651BLE" ||
                patientMeasurement.source == "nonin-3230" ||
                patientMeasurement.source == "bodytrace-scale"

    private fun isAddedManually(patientMeasurement: PatientMeasurement) =
        patientMeasurement.source == "pMp-app-manual"

    /**
     * True when the measurement holds one data field, or two where one is location_coordinates;
     * for example ["weight", "location_coordinates"] counts as single, while ["weight", "pulse"]
     * does not.
     */
    private fun isSingleMeasurement(patientMeasurement: PatientMeasurement): Boolean {
        with(patientMeasurement.dataFields()) {
            return (contains("location_coordinates") && size == 2) ||
                    size == 1
        }
    }
}
