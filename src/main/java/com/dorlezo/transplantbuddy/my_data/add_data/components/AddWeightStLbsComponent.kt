/*
 * A form field that lets the user pick a weight in stones and pounds from a dialog and hands it on
 * as kilograms. Clicking the inflated view opens a WeightStonesDialogFragment, and its listener
 * writes the picked value into input. The text in textView is what gets saved to and restored from
 * a Bundle under bundleKey, and it is the view registered in the field map.
 * updatePatientMeasurement instead reads input's value and converts it with inKilos before calling
 * the callback. onWeightEntered covers a dialog that was recreated without its listener.
 */
package com.dorlezo.transplantbuddy.my_data.add_data.components

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.patient_measurement.PatientMeasurement
import com.dorlezo.transplantbuddy.my_data.add_data.WeightStLbs
import com.dorlezo.transplantbuddy.my_data.add_data.WeightStonesDialogFragment
import com.dorlezo.transplantbuddy.ui.WeightStLbsTextView

class AddWeightStLbsComponent(
        context: Context, root: ViewGroup, fragment: Fragment, fragmentManager: FragmentManager, hint: String,
        private val bundleKey: String, private val fieldMapKey: String,
        private val onUpdatePatientMeasurement: (PatientMeasurement, Float?) -> Unit) : AddDataManuallyComponent {
    private val input: WeightStLbsTextView
    private val textView: TextView

    init {
        val inflater = LayoutInflater.from(context)
        // Inflated with attachToRoot false, so the caller has to add the view returned by getInput
        // to the layout itself.
        input = inflater.inflate(R.layout.pmp_weight_st_lbs_text_view, root, false) as WeightStLbsTextView
        textView = input.findViewById(R.id.textView)
        textView.hint = hint
        input.setOnClickListener {
            // fieldMapKey is passed as the dialog's mode, which onWeightEntered below compares to
            // tell which field the weight belongs to.
            val weightStonesDialog = WeightStonesDialogFragment.newInstance(fieldMapKey, context.getString(R.string.weight), null,
                    object : WeightStonesDialogFragment.OnWeightEnteredListener {
                        override fun onWeightEntered(mode: String?, weightStLbs: WeightStLbs?) {
                            input.value = weightStLbs
                        }
                    })
            weightStonesDialog.setTargetFragment(fragment, 0)
            weightStonesDialog.show(fragmentManager, "weight")
        }
    }

    override fun populateFromBundle(bundle: Bundle) {
        // If the key is absent, nothing changes and any current text stays.
        if (bundle.containsKey(bundleKey)) {
            val weightStr = bundle.getString(bundleKey)
            textView.text = weightStr
        }
    }

    override fun populateFromPatientMeasurement(patientMeasurement: PatientMeasurement) {
        textView.text = patientMeasurement.weightStr
    }

    override fun updateBundle(bundle: Bundle) {
        // Blank text is not written, so a bundle keeps whatever value it already had under
        // bundleKey.
        if (textView.text.toString().isNotBlank()) {
            bundle.putString(bundleKey, textView.text.toString())
        }
    }

    override fun addViewsToFieldMap(map: MutableMap<String, TextView>) {
        map[fieldMapKey] = textView
    }

    override fun hasChanged(): Boolean {
        // Any non-empty text counts as a change, including text restored from a bundle or a
        // measurement.
        return !TextUtils.isEmpty(textView.text.toString())
    }

    override fun updatePatientMeasurement(patientMeasurement: PatientMeasurement) {
        // With no value picked, the callback gets null rather than a weight.
        onUpdatePatientMeasurement(patientMeasurement, input.value?.inKilos())
    }

    override fun getInput(): WeightStLbsTextView = input

    /**
     * Takes a weight from a dialog recreated without its listener, when it was opened for this
     * field.
     */
    fun onWeightEntered(mode: String?, weightStLbs: WeightStLbs?) {
        // Weights entered for other fields carry a different mode and are ignored, and a null mode
        // never matches.
        if (mode == fieldMapKey) input.value = weightStLbs
    }
}
