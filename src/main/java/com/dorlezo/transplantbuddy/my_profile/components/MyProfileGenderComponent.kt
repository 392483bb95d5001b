/*
 * Shows the patient's sex as a pair of radio buttons and moves it between the Patient model, where
 * it is stored as "m" or "f", and a saved-state Bundle, where it is kept as a single male flag.
 * Both populate paths go through populate, which always leaves exactly one button checked.
 */
package com.dorlezo.transplantbuddy.my_profile.components

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.Patient

/**
 * Gender component for my profile screen
 */

class MyProfileGenderComponent(context: Context, root: ViewGroup)
    : MyProfileComponent<Patient, LinearLayout>(context, root) {

    override val modelType = Patient::class.java

    override val view = LayoutInflater.from(context).inflate(R.layout.item_my_profile_gender, root, false) as LinearLayout

    private val rbMale = view.findViewById<RadioButton>(R.id.rbMale)
    private val rbFemale = view.findViewById<RadioButton>(R.id.rbFemale)

    // Initial value of gender
    private var initialValue  = ""

    override fun populateFromBundle(bundle: Bundle) {
        if (bundle.containsKey(STATE_GENDER)) {
            // Restores only when the key exists, so a save made with nothing checked leaves both
            // buttons as inflated.
            populate(bundle.getBoolean(STATE_GENDER))
        }
    }

    override fun populateFromModel(model: Patient) {
        // Any non-null value other than "m" checks the female button; null leaves the buttons
        // untouched.
        if (model.sex != null) populate(model.sex == "m")
    }

    override fun hasChanged(model: Patient): Boolean {
        // With no stored sex, any checked button counts as a change; for stored "f" with male
        // checked, rbFemale is unchecked, so true; any stored value other than "m" or "f" never
        // reports a change.
        return if (model.sex == null) {
            rbMale.isChecked || rbFemale.isChecked
        } else {
            when (model.sex) {
                "m" -> !rbMale.isChecked
                "f" -> !rbFemale.isChecked
                else -> false
            }
        }
    }

    override fun updateModel(model: Patient) {
        // Every state other than male checked, including neither button checked, is written as
        // "f".
        if (rbMale.isChecked) {
            model.sex = "m"
        } else {
            model.sex = "f"
        }
    }

    override fun updateBundle(bundle: Bundle) {
        // The male flag is saved only when a button is checked; restoring false checks the female button.
        if (rbMale.isChecked || rbFemale.isChecked) bundle.putBoolean(STATE_GENDER, rbMale.isChecked)
    }

    override fun addViewsToFieldMap(map: MutableMap<String, TextView>) {}

    /**
     * Populate component from gender
     */

    private fun populate(isMale: Boolean) {
        rbMale.isChecked = isMale
        rbFemale.isChecked = !isMale
        initialValue = if (isMale) "m" else "f"
    }

    companion object {
        private const val STATE_GENDER = "gender"
    }
}
