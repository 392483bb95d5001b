/*
 * Shows the pulse-ox and heart-rate values of the measurement held by the parent fragment. Before
 * reporting that measurement, it overwrites the location, source, condition and time fields. The
 * parent must implement PatientMeasurementHolder, or the casts throw ClassCastException.
 * onViewCreated reports the measurement through onDataSet, and submit later sends it through
 * onDataSubmitted.
 */
package com.dorlezo.transplantbuddy.my_data.pulse_ox

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement
import com.dorlezo.transplantbuddy.my_data.data_flow.PatientMeasurementRegisterFragment
import com.dorlezo.transplantbuddy.my_data.patient_measurement.PatientMeasurementHolder
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper

import java.util.Calendar

class ResultsFragment : PatientMeasurementRegisterFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_results, container, false)
    }

    override fun submit() {
        // Reads the parent's measurement again at submit time, so any replacement since the view
        // was created is the one submitted.
        val patientMeasurement =
            (parentFragment as PatientMeasurementHolder).patientMeasurement
        if (patientMeasurement != null) {
            // A null measurement, or the absence of a listener, means nothing is submitted.
            registerDataListener?.onDataSubmitted(patientMeasurement)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val parentFragment = parentFragment as PatientMeasurementHolder
        val patientMeasurement = parentFragment.patientMeasurement
        if (patientMeasurement != null) {
            val tvPulseOx = requireView().findViewById<TextView>(R.id.tvPulseOxOxygenValue)
            tvPulseOx.text = patientMeasurement.pulseOxStr
            val tvHeartRate = requireView().findViewById<TextView>(R.id.tvPulseOxHeartRate)
            tvHeartRate.text = patientMeasurement.heartRateStr

            // Changes the parent's own object in place, so the parent and later submit calls see
            // the updated fields.
            updateMeasurementObject(patientMeasurement)
        }
        // Called even when the measurement is null, so the listener must accept null.
        registerDataListener?.onDataSet(parentFragment.patientMeasurement)
    }

    private fun updateMeasurementObject(patientMeasurement: PatientMeasurement) {
        // Values taken from a measurement URI, such as its time or source, are replaced here each
        // time the view is created, with the time set to now.
        patientMeasurement.locationType = "home"
        patientMeasurement.source = "nonin-3230"
        val accountManager = transplantApplication.accountManager
        val conditionName = accountManager.conditionName
        patientMeasurement.conditionName = conditionName
        val calendar = Calendar.getInstance()
        patientMeasurement.time =
            DateTimeFormatterHelper.getFormattedDateTimeForCmsString(calendar.time)
    }
}
