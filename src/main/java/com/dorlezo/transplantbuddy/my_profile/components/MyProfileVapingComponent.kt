/*
 * Asks the current and past vaping questions using the smoking layout's views, and maps the
 * answers to the Patient's vapingStatus string. The vapingStatus getter reads the two radio groups
 * into "current", "past", "none" or null, and populate does the reverse for values from the model
 * or a saved Bundle. Answering No to the current question by hand opens a dialog that reveals the
 * past question with the chosen answer checked. Answering Yes hides the past question and clears
 * it. hasChanged, updateModel and updateBundle all work on that same derived string.
 */
package com.dorlezo.transplantbuddy.my_profile.components

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.Patient

class MyProfileVapingComponent(context: Context, root: ViewGroup) :
    MyProfileComponent<Patient, LinearLayout>(context, root) {

    companion object {
        private const val STATE_VAPING_STATUS = "vaping-status"
    }

    internal val llPastVaping: LinearLayout
    private val rgCurrentVaping: RadioGroup
    internal val rgPastVaping: RadioGroup
    internal val rbCurrentVapingYes: RadioButton
    internal val rbCurrentVapingNo: RadioButton
    internal val rbPastVapingYes: RadioButton
    internal val rbPastVapingNo: RadioButton
    private val tvCurrentQuestion: TextView
    private val tvPastQuestion: TextView

    override val modelType: Class<Patient> = Patient::class.java

    /**
     * Reuses the smoking layout, and init relabels its two question texts for vaping.
     */
    override val view: LinearLayout = LayoutInflater.from(context).inflate(
        R.layout.item_my_profile_smoking,
        root,
        false
    ) as LinearLayout

    init {
        llPastVaping = view.findViewById(R.id.llPastSmokingRadio)
        rgCurrentVaping = view.findViewById(R.id.rgCurrentSmoking)
        rgPastVaping = view.findViewById(R.id.rgPastSmoking)
        rbCurrentVapingYes = view.findViewById(R.id.rbCurrentSmokingYes)
        rbCurrentVapingNo = view.findViewById(R.id.rbCurrentSmokingNo)
        rbPastVapingYes = view.findViewById(R.id.rbPastSmokingYes)
        rbPastVapingNo = view.findViewById(R.id.rbPastSmokingNo)
        tvCurrentQuestion = view.findViewById(R.id.tvCurrentSmokingQuestion)
        tvPastQuestion = view.findViewById(R.id.tvPastSmokingQuestion)

        tvCurrentQuestion.setText(R.string.do_you_vape)
        tvPastQuestion.setText(R.string.did_you_used_to_vape)

        // Yes makes the past question irrelevant, so it is hidden and its answer cleared. A later
        // tap on No therefore starts with no past answer and goes through the dialog again.
        rgCurrentVaping.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == rbCurrentVapingYes.id) {
                llPastVaping.visibility = View.GONE
                rgPastVaping.clearCheck()
            }

            // Ask about past vaping only when the user taps "No" and the past question is still hidden
            val selectedView = group.findViewById<RadioButton>(checkedId)
            // isPressed separates a user tap from the programmatic isChecked calls in populate, so
            // restoring "past" or "none" opens no dialog. The visibility check stops the dialog
            // from asking again once the past question is already shown.
            if (selectedView != null
                        && (checkedId == rbCurrentVapingNo.id)
                        && selectedView.isPressed
                        && (llPastVaping.visibility == View.GONE)
            ) {
                // The dialog is not cancelable, so it closes only through Yes or No, and the past
                // group is shown with one answer checked.
                AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.did_you_used_to_vape))
                    .setPositiveButton(R.string.yes) { _, _ ->
                        llPastVaping.visibility = View.VISIBLE
                        rbPastVapingYes.isChecked = true
                    }
                    .setNegativeButton(R.string.no) { _, _ ->
                        llPastVaping.visibility = View.VISIBLE
                        rbPastVapingNo.isChecked = true
                    }
                    .setCancelable(false)
                    .show()
            }
        }
    }

    /**
     * Example: current No with past Yes gives "past", and current No with past No gives "none".
     * Current No with no past answer gives null, so the status stays unset until the past question
     * is answered.
     */
    private val vapingStatus: String?
        get() {
            return if (rgCurrentVaping.checkedRadioButtonId == rbCurrentVapingYes.id) {
                "current"
            } else if (rgCurrentVaping.checkedRadioButtonId == rbCurrentVapingNo.id) {
                if (rgPastVaping.checkedRadioButtonId == rbPastVapingYes.id) {
                    "past"
                } else if (rgPastVaping.checkedRadioButtonId == rbPastVapingNo.id) {
                    "none"
                } else {
                    null
                }
            } else {
                null
            }
        }

    override fun addViewsToFieldMap(map: MutableMap<String, TextView>) {
    }

    override fun populateFromBundle(bundle: Bundle) {
        val vapingStatus = bundle.getString(STATE_VAPING_STATUS)
        populate(vapingStatus)
    }

    override fun populateFromModel(model: Patient) {
        val vapingStatus = model.vapingStatus
        populate(vapingStatus)
    }

    /**
     * Compares the model with the string derived from the radios, so a null model value against
     * unanswered radios counts as unchanged.
     */
    override fun hasChanged(model: Patient): Boolean {
        return model.vapingStatus != vapingStatus
    }

    override fun updateModel(model: Patient) {
        model.vapingStatus = vapingStatus
    }

    override fun updateBundle(bundle: Bundle) {
        bundle.putString(STATE_VAPING_STATUS, vapingStatus)
    }

    /**
     * Inverse of the vapingStatus getter. A non-null string other than the three known values
     * matches no branch and leaves the radios and visibility as they are.
     */
    private fun populate(vapingStatus: String?) {
        if (vapingStatus == null) {
            rgCurrentVaping.clearCheck()
            rgPastVaping.clearCheck()
            llPastVaping.visibility = View.GONE
        } else {
            when (vapingStatus) {
                "current" -> {
                    rbCurrentVapingYes.isChecked = true
                    rgPastVaping.clearCheck()
                    llPastVaping.visibility = View.GONE
                }
                "past" -> {
                    // Checking No here fires the current-group listener, but the button is not
                    // pressed, so no dialog opens. The visibility is then set directly below.
                    rbCurrentVapingNo.isChecked = true
                    rbPastVapingYes.isChecked = true
                    llPastVaping.visibility = View.VISIBLE
                }
                "none" -> {
                    rbCurrentVapingNo.isChecked = true
                    rbPastVapingNo.isChecked = true
                    llPastVaping.visibility = View.VISIBLE
                }
            }
        }
    }
}
