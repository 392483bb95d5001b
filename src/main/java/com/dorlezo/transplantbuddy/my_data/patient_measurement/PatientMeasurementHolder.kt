package com.dorlezo.transplantbuddy.my_data.patient_measurement

import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement

/**
 * An interface to store a [PatientMeasurement] instance.
 */
interface PatientMeasurementHolder {
    /**
     * Null while no measurement is known; ResultsFragment reads it from its parent through this
     * interface.
     */
    var patientMeasurement: PatientMeasurement?
}
