/*
 * Provides a numeric text field for the manual-data form, set up by its filters, decimal mode,
 * hint and two keys. bundleKey stores the value as a Float in saved state, while fieldMapKey both
 * registers the field and names the value read from a PatientMeasurement. Writing the value back
 * to a measurement is left to the supplied callback. getValue is open, so subclasses can change
 * how the text becomes a number.
 */
package com.dorlezo.transplantbuddy.my_data.add_data.components

import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement
import com.dorlezo.transplantbuddy.ui.PMPEditText
import java.text.NumberFormat
import java.util.Locale

open class AddNumberComponent(
    context: Context,
    root: ViewGroup,
    filters: Array<InputFilter>,
    isDecimal: Boolean,
    hint: String,
    private val bundleKey: String,
    private val fieldMapKey: String,
    private val onUpdatePatientMeasurement: (PatientMeasurement, Float?) -> Unit
) : AddDataManuallyComponent {

    internal val input: PMPEditText =
        LayoutInflater.from(context).inflate(R.layout.pmp_edit_text, root, false) as PMPEditText

    init {
        // The given filters are appended to those the inflated view already has, instead of
        // replacing them.
        input.filters = input.filters + filters
        input.hint = hint
        if (isDecimal) {
            input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        } else {
            input.inputType = InputType.TYPE_CLASS_NUMBER
        }
    }

    override fun populateFromBundle(bundle: Bundle) {
        if (bundle.containsKey(bundleKey)) {
            // Restoring from a bundle uses Float.toString, so 5 comes back as "5.0", unlike the
            // measurement path.
            input.setText(bundle.getFloat(bundleKey).toString())
        }
    }

    override fun populateFromPatientMeasurement(patientMeasurement: PatientMeasurement) {
        val value = patientMeasurement.floatValueForKey(fieldMapKey)

        if (value != null) {
            // Formats as a plain number with a dot separator and up to three fraction digits, so 5.0 shows as "5".
            val nf = NumberFormat.getNumberInstance(Locale.US)
            nf.isGroupingUsed = false
            nf.minimumFractionDigits = 0
            input.setText(nf.format(value))
        } else {
            input.setText("")
        }
    }

    override fun updateBundle(bundle: Bundle) {
        val value = getValue()
        if (value != null) {
            bundle.putFloat(bundleKey, value)
        }
    }

    override fun addViewsToFieldMap(map: MutableMap<String, TextView>) {
        map[fieldMapKey] = input
    }

    override fun hasChanged(): Boolean {
        return !TextUtils.isEmpty(input.text.toString())
    }

    override fun updatePatientMeasurement(patientMeasurement: PatientMeasurement) {
        // The callback also receives null when the field is blank, so it decides whether to clear
        // or keep the measurement's value.
        onUpdatePatientMeasurement(patientMeasurement, getValue())
    }

    open fun getValue(): Float? {
        if (input.text.toString().isNotBlank()) {
            return input.text.toString().toFloat()
        }
        return null
    }

    override fun getInput(): PMPEditText {
        return input
    }
}
