/*
 * Provides a blood-pressure entry for the manual-data form: an underlined button that opens a
 * dialog with systolic and diastolic pickers. Confirming the dialog writes the reading as
 * "systolic/diastolic" text on the button, and that text is what the bundle saves and what marks
 * the field as changed. Restoring from a bundle or from a measurement sets both the text and the
 * pickers, while updatePatientMeasurement reads the numbers from the pickers instead of parsing
 * the text.
 */
package com.dorlezo.transplantbuddy.my_data.add_data.components

import android.content.Context
import android.graphics.Paint
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement

class AddBloodPressureComponent(
    context: Context,
    root: ViewGroup,
    hint: String,
    private val bundleKey: String
) : AddDataManuallyComponent {

    private val button: Button
    private val npSystolic: NumberPicker
    private val npDiastolic: NumberPicker
    private val dialog: AlertDialog

    init {
        button = LayoutInflater.from(context)
            .inflate(R.layout.pmp_measurement_button, root, false) as Button
        button.hint = hint
        button.paintFlags = Paint.UNDERLINE_TEXT_FLAG

        val layout = LayoutInflater.from(context)
            .inflate(R.layout.fragment_blood_pressure, root, false) as LinearLayout

        npSystolic = layout.findViewById(R.id.npSystolic)
        npDiastolic = layout.findViewById(R.id.npDiastolic)

        // The pickers start at 120/80 within ranges of 70–270 and 40–190; with wrapping off they
        // stop at the ends of each range.
        npSystolic.maxValue = 270
        npSystolic.minValue = 70
        npSystolic.value = 120
        npSystolic.wrapSelectorWheel = false

        npDiastolic.maxValue = 190
        npDiastolic.minValue = 40
        npDiastolic.value = 80
        npDiastolic.wrapSelectorWheel = false

        dialog = AlertDialog.Builder(context)
            .setTitle(R.string.blood_pressure)
            .setView(layout)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                clearFocus()
                // For example, systolic 120 and diastolic 80 give "120/80".
                val bloodPressureStr = "${npSystolic.value}/${npDiastolic.value}"
                button.text = bloodPressureStr
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .create()
        // The same dialog instance is reused, so the pickers keep the last chosen or restored
        // values between openings.
        button.setOnClickListener {
            dialog.show()
        }
    }

    /**
     * Restores the button text and sets the pickers to the restored reading.
     */
    override fun populateFromBundle(bundle: Bundle) {
        if (bundle.containsKey(bundleKey)) {
            button.text = bundle.getString(bundleKey)
            setPickersFrom(bundle.getString(bundleKey))
        }
    }

    override fun populateFromPatientMeasurement(patientMeasurement: PatientMeasurement) {
        patientMeasurement.bloodPressureStr?.let {
            button.text = it
            setPickersFrom(it)
        }
    }

    override fun updateBundle(bundle: Bundle) {
        if (button.text.toString().isNotBlank()) {
            bundle.putString(bundleKey, button.text.toString())
        }
    }

    override fun addViewsToFieldMap(map: MutableMap<String, TextView>) {
        // Both field keys map to the one button, so a lookup by either key finds the same view.
        map["bp_systolic"] = button
        map["bp_diastolic"] = button
    }

    /**
     * Only the button text counts, so the field reads as changed once a reading has been confirmed
     * or restored.
     */
    override fun hasChanged(): Boolean {
        return !TextUtils.isEmpty(button.text.toString())
    }

    override fun updatePatientMeasurement(patientMeasurement: PatientMeasurement) {
        if (hasChanged()) {
            patientMeasurement.bpSystolic = npSystolic.value.toFloat()
            patientMeasurement.bpDiastolic = npDiastolic.value.toFloat()
        }
    }

    override fun getInput(): Button {
        return button
    }

    private fun clearFocus() {
        npSystolic.clearFocus()
        npDiastolic.clearFocus()
    }

    /**
     * Splits the text on "/" and uses parts 0 and 1: "120/80" sets 120 and 80, and " 118.6 / 79"
     * sets 118 and 79 because toInt truncates. A part that is not a number leaves its picker
     * unchanged, and null text returns at once.
     */
    private fun setPickersFrom(text: String?) {
        val parts = text?.split("/") ?: return
        parts.getOrNull(0)?.trim()?.toFloatOrNull()?.let { npSystolic.value = it.toInt() }
        parts.getOrNull(1)?.trim()?.toFloatOrNull()?.let { npDiastolic.value = it.toInt() }
    }
}
