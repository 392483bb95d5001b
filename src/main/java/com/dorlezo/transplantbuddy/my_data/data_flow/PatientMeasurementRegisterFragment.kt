/*
 * Base for fragments that register a measurement: holds the host's listener and requires a submit.
 */
package com.dorlezo.transplantbuddy.my_data.data_flow

import com.dorlezo.transplantbuddy.BaseFragment
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement

abstract class PatientMeasurementRegisterFragment : BaseFragment() {
  var registerDataListener: PatientMeasurementRegisterListener? = null

  abstract fun submit()

  /**
   * Callbacks through which a fragment reports its measurement and sending state.
   */
  interface PatientMeasurementRegisterListener {
    fun onDataSet(patientMeasurement: PatientMeasurement?)
    fun onDataSubmitted(patientMeasurement: PatientMeasurement?)
    fun onRequestSending()
    fun onRequestSent()
  }
}
