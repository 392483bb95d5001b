package com.dorlezo.transplantbuddy.my_data.add_data.components

import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.view.ViewGroup
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement
import java.text.NumberFormat
import java.util.Locale

class DataPercentageToDecimal(
        context: Context, root: ViewGroup, filters: Array<InputFilter>, isDecimal: Boolean,
        hint: String, private val bundleKey: String, fieldMapKey: String,
        onUpdatePatientMeasurement: (PatientMeasurement, Float?) -> Unit) : AddNumberComponent(
        context, root, filters, isDecimal, hint, bundleKey, fieldMapKey, onUpdatePatientMeasurement) {

    // The input is entered as a percentage and returned as a fraction
    override fun getValue(): Float? {
        // Example: "12.5" gives 0.125. Blank text gives null. Text that is not a number throws
        // NumberFormatException from toFloat.
        return if(input.text.toString().isNotBlank()) {
            input.text.toString().toFloat() / 100
        } else {
            null
        }
    }

    // The saved value is a fraction, so it is shown as a percentage again: 0.125 gives "12.5"
    override fun populateFromBundle(bundle: Bundle) {
        if (bundle.containsKey(bundleKey)) {
            val nf = NumberFormat.getNumberInstance(Locale.US)
            nf.isGroupingUsed = false
            input.setText(nf.format(bundle.getFloat(bundleKey) * 100.0))
        }
    }
}
