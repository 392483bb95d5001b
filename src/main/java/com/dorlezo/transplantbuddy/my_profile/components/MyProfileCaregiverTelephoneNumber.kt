/*
 * Shows a yes/no caregiver phone question with a number field that is visible only for "yes". The
 * phone text is the only value moved between model, Bundle and view. The radio state is never
 * saved; populate rebuilds it from whether that text is empty. Picking "no" clears the text, so
 * the model then receives an empty string.
 */
package com.dorlezo.transplantbuddy.my_profile.components

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.Patient

class MyProfileCaregiverTelephoneNumber(context: Context, root: ViewGroup) : MyProfileComponent<Patient, LinearLayout>(context, root) {
    companion object {
        private const val STATE_CAREGIVER_TELEPHONE_NUMBER = "caregiver-telephone-number"
    }

    override val modelType = Patient::class.java
    override val view: LinearLayout = LayoutInflater.from(context).inflate(R.layout.item_my_profile_caregiver_number, root, false) as LinearLayout
    private val llCaregiverPhoneNumber = getView().findViewById(R.id.llCaregiverPhoneNumber) as LinearLayout
    private val rgCareGiverTelephone = getView().findViewById(R.id.rgCareGiverTelephone) as RadioGroup
    private val rbYes = getView().findViewById(R.id.rbYes) as RadioButton
    private val rbNo = getView().findViewById(R.id.rbNo) as RadioButton
    private val etTelephone = getView().findViewById(R.id.etTelephone) as EditText

    init {
        // Checking a button from populate also fires this listener when the selection changes, so
        // visibility is set both here and in populate.
        rgCareGiverTelephone.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == rbYes.id) {
                llCaregiverPhoneNumber.visibility = View.VISIBLE
            } else {
                llCaregiverPhoneNumber.visibility = View.GONE
                // Clearing keeps a hidden number from being saved. For example, with a model value
                // of "123", tapping No makes the text "", hasChanged returns true and updateModel
                // stores "".
                etTelephone.text.clear()
            }
        }
    }

    override fun populateFromBundle(savedInstanceState: Bundle) {
        populate(savedInstanceState.getString(STATE_CAREGIVER_TELEPHONE_NUMBER))
    }

    override fun populateFromModel(model: Patient) {
        populate(model.caregiverTelephoneNumber)
    }

    override fun hasChanged(model: Patient): Boolean {
        return (model.caregiverTelephoneNumber != getCareGiverPhoneNumber())
    }

    override fun updateModel(model: Patient) {
        model.caregiverTelephoneNumber = getCareGiverPhoneNumber()
    }

    override fun updateBundle(outState: Bundle) {
        // Only the text is stored, so a "yes" with an empty field restores as "no".
        outState.putString(STATE_CAREGIVER_TELEPHONE_NUMBER, etTelephone.text.toString())
    }

    override fun addViewsToFieldMap(fieldMap: MutableMap<String, TextView>) {
        fieldMap["caregiver_phone"] = etTelephone
    }

    private fun populate(caregiverTelephoneNumber: String?) {
        // Null and empty both mean there is no caregiver number and select rbNo.
        if (caregiverTelephoneNumber != null && caregiverTelephoneNumber.isNotEmpty()) {
            rbYes.isChecked = true
            etTelephone.setText(caregiverTelephoneNumber)
            llCaregiverPhoneNumber.visibility = View.VISIBLE
        } else {
            rbNo.isChecked = true
            etTelephone.text.clear()
            llCaregiverPhoneNumber.visibility = View.GONE
        }
    }

    private fun getCareGiverPhoneNumber(): String {
        return etTelephone.text.toString()
    }
}
