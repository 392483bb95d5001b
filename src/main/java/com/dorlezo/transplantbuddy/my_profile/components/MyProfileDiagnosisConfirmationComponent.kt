/*
 * Shows a Condition's nullable diagnosis-confirmed flag as a yes/no radio group. populateFromModel
 * maps true, false and null to yes checked, no checked and nothing checked. hasChanged compares
 * those three states against the buttons. updateModel writes back only whether yes is checked. The
 * radio buttons hold all of the state.
 */
package com.dorlezo.transplantbuddy.my_profile.components

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.Condition

class MyProfileDiagnosisConfirmationComponent(context: Context, root: ViewGroup) :
    MyProfileComponent<Condition, LinearLayout>(context, root) {

    companion object {
        private const val STATE_DIAGNOSIS_CONFIRMED = "diagnosis"
    }

    override val modelType: Class<Condition> = Condition::class.java
    override val view = LayoutInflater.from(context)
        .inflate(R.layout.item_my_profile_diagnosis_confirmation, root, false) as LinearLayout

    private val rgDiagnosisConfirmation = view.findViewById<RadioGroup>(R.id.rgDiagnosis)
    private val rbDiagnosisConfirmed = view.findViewById<RadioButton>(R.id.rbYes)
    private val rbDiagnosisUnConfirmed = view.findViewById<RadioButton>(R.id.rbNo)

    override fun populateFromBundle(bundle: Bundle) {
    }

    override fun populateFromModel(model: Condition) {
        this.populate(model.isDiagnosisConfirmed)
    }

    private fun populate(isDiagnosisConfirmed: Boolean?) {
        // The flag is a nullable Boolean, so it is compared with true and false explicitly. Null
        // clears the group so that no earlier choice stays checked.
        if (isDiagnosisConfirmed == true) {
            rbDiagnosisConfirmed.isChecked = true
        } else if (isDiagnosisConfirmed == false) {
            rbDiagnosisUnConfirmed.isChecked = true
        } else {
            rgDiagnosisConfirmation.clearCheck()
        }
    }

    override fun hasChanged(model: Condition): Boolean {
        // If the model has no value, any selection at all counts as a change.
        return if (model.isDiagnosisConfirmed == null) {
            rbDiagnosisConfirmed.isChecked || rbDiagnosisUnConfirmed.isChecked
        } else if (model.isDiagnosisConfirmed!!) {
            // If the model says confirmed, the form has changed unless yes is still checked.
            // Switching to no counts as a change.
            !rbDiagnosisConfirmed.isChecked
        } else if (model.isDiagnosisConfirmed == false) {
            !rbDiagnosisUnConfirmed.isChecked
        } else {
            false
        }
    }

    override fun updateModel(model: Condition) {
        // When neither button is checked this stores false, so a null flag becomes false after an
        // update.
        model.isDiagnosisConfirmed = rbDiagnosisConfirmed.isChecked
    }

    override fun updateBundle(bundle: Bundle) {
        // Only the yes state is saved; the no button and the unset state are not stored
        // separately.
        bundle.putBoolean(STATE_DIAGNOSIS_CONFIRMED, rbDiagnosisConfirmed.isChecked)
    }

    override fun addViewsToFieldMap(map: MutableMap<String, TextView>) {
    }
}
