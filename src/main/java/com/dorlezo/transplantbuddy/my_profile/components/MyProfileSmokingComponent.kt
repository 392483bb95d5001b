/*
 * Shows a patient's smoking status as two radio groups: one asks whether they smoke now, and a
 * second, hidden one asks whether they smoked in the past. populate sets the radios from the
 * strings "current", "past", "none" or null, coming from either the model or a saved Bundle.
 * getSmokingStatus turns the checked radios back into those same strings for hasChanged,
 * updateModel and updateBundle. The listener set up in init keeps the two groups consistent while
 * the user edits them.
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

class MyProfileSmokingComponent(
        context: Context,
        root: ViewGroup
) : MyProfileComponent<Patient, LinearLayout>(context, root) {

    override val modelType = Patient::class.java

    override val view = LayoutInflater.from(context).inflate(R.layout.item_my_profile_smoking, root, false) as LinearLayout
    private val llPastSmoking = view.findViewById(R.id.llPastSmokingRadio) as LinearLayout
    private val rgCurrentSmoking = view.findViewById(R.id.rgCurrentSmoking) as RadioGroup
    private val rgPastSmoking = view.findViewById(R.id.rgPastSmoking) as RadioGroup
    private val rbCurrentSmokingYes = view.findViewById(R.id.rbCurrentSmokingYes) as RadioButton
    private val rbCurrentSmokingNo = view.findViewById(R.id.rbCurrentSmokingNo) as RadioButton
    private val rbPastSmokingYes = view.findViewById(R.id.rbPastSmokingYes) as RadioButton
    private val rbPastSmokingNo = view.findViewById(R.id.rbPastSmokingNo) as RadioButton

    init {
        // This listener fires for user taps and also for programmatic checks made by populate or
        // clearCheck; after clearCheck, i is -1.
        rgCurrentSmoking.setOnCheckedChangeListener { group, i ->
            if (i == rbCurrentSmokingYes.id) {
                // Choosing current smoking makes any past answer meaningless, so the past group is
                // hidden and its answer is dropped.
                llPastSmoking.visibility = View.GONE
                rgPastSmoking.clearCheck()
            }

            val button = group.findViewById<RadioButton>(i)
            // isPressed tells a real touch apart from the checks that populate makes, so restoring
            // a saved "none" does not open the dialog; findViewById returns null for -1, which is
            // why the call is null-safe.
            if (button?.isPressed == true) {
                // The dialog appears only when the past group is hidden, for example on the first
                // switch from Yes to No; if the group is already showing, the earlier past answer
                // is kept.
                if (llPastSmoking.visibility == View.GONE && i == rbCurrentSmokingNo.id) {
                    // Because the dialog is not cancellable, Back or an outside tap cannot dismiss
                    // it, so the past group is always shown with one answer checked.
                    AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.do_you_used_to_somke))
                            .setPositiveButton(R.string.yes) { _, _ ->
                                llPastSmoking.visibility = View.VISIBLE
                                rbPastSmokingYes.isChecked = true
                            }
                            .setNegativeButton(R.string.no) { _, _ ->
                                llPastSmoking.visibility = View.VISIBLE
                                rbPastSmokingNo.isChecked = true
                            }
                            .setCancelable(false)
                            .show()
                }
            }
        }
    }

    /**
     * The result is null if current smoking is unanswered, or if it is No and the past group is
     * cleared.
     */
    private fun getSmokingStatus(): String? {
        var smokingStatus: String? = null

        if (rgCurrentSmoking.checkedRadioButtonId == rbCurrentSmokingYes.id) {
            smokingStatus = "current"
        } else if (rgCurrentSmoking.checkedRadioButtonId == rbCurrentSmokingNo.id) {
            if (rgPastSmoking.checkedRadioButtonId == rbPastSmokingYes.id) {
                smokingStatus = "past"
            } else if (rgPastSmoking.checkedRadioButtonId == rbPastSmokingNo.id) {
                smokingStatus = "none"
            }
        }

        return smokingStatus
    }

    override fun populateFromBundle(bundle: Bundle) {
        populate(bundle.getString(STATE_SMOKING_STATUS))
    }

    override fun populateFromModel(model: Patient) {
        populate(model.smokingStatus)
    }

    /**
     * The strings are compared directly, so a null model value with nothing selected counts as
     * unchanged.
     */
    override fun hasChanged(model: Patient) = model.smokingStatus != getSmokingStatus()

    override fun updateModel(model: Patient) {
        model.smokingStatus = getSmokingStatus()
    }

    override fun updateBundle(bundle: Bundle) {
        bundle.putString(STATE_SMOKING_STATUS, getSmokingStatus())
    }

    /**
     * Any string other than the four handled cases matches no branch and leaves the views as they
     * are.
     */
    private fun populate(status: String?) {
        when (status) {
            null -> {
                rgCurrentSmoking.clearCheck()
                rgPastSmoking.clearCheck()
                llPastSmoking.visibility = View.GONE
            }

            "current" -> {
                // Checking Yes also triggers the listener, which already hides and clears the past
                // group; the explicit steps do not depend on that.
                rbCurrentSmokingYes.isChecked = true
                rgPastSmoking.clearCheck()
                llPastSmoking.visibility = View.GONE
            }

            "past" -> {
                rbCurrentSmokingNo.isChecked = true
                rbPastSmokingYes.isChecked = true
                llPastSmoking.visibility = View.VISIBLE
            }

            "none" -> {
                rbCurrentSmokingNo.isChecked = true
                rbPastSmokingNo.isChecked = true
                llPastSmoking.visibility = View.VISIBLE
            }
        }
    }

    override fun addViewsToFieldMap(map: MutableMap<String, TextView>) {
    }

    companion object {
        /**
         * updateBundle writes the status under this key and populateFromBundle reads it back.
         */
        private val STATE_SMOKING_STATUS = "smoking-status"
    }
}
