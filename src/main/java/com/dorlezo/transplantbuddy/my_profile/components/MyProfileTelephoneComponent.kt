/*
 * Binds the telephone number of the patient's user to a single text field, restoring it from
 * either the model or a saved Bundle. The field is also registered under an API-style key in the
 * shared field map.
 */
package com.dorlezo.transplantbuddy.my_profile.components

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.Patient

class MyProfileTelephoneComponent(
        context: Context,
        root: ViewGroup
) : MyProfileComponent<Patient, LinearLayout>(context, root) {

    override val modelType = Patient::class.java

    override val view = LayoutInflater.from(context).inflate(R.layout.item_my_profile_telephone_number, root, false) as LinearLayout
    private val etTelephone = view.findViewById(R.id.etTelephone) as EditText

    override fun populateFromBundle(bundle: Bundle) {
        populate(bundle.getString(STATE_TELEPHONE))
    }

    override fun populateFromModel(model: Patient) {
        populate(model.cmsUser.telephoneNumber)
    }

    override fun hasChanged(model: Patient): Boolean {
        // Empty and null count as equal on both sides: an empty field against a null model gives
        // false, while "555" against "" gives true.
        val telephoneValue = if (etTelephone.text.toString().isEmpty()) null else etTelephone.text.toString()
        val modelTelephoneValue = if (model.cmsUser.telephoneNumber.isNullOrEmpty()) null else model.cmsUser.telephoneNumber
        return telephoneValue != modelTelephoneValue
    }

    override fun updateModel(model: Patient) {
        // The text is written as it is, so a cleared field stores "" rather than null; hasChanged
        // treats the two the same.
        model.cmsUser.telephoneNumber = etTelephone.text.toString()
    }

    override fun updateBundle(bundle: Bundle) {
        bundle.putString(STATE_TELEPHONE, etTelephone.text.toString())
    }

    override fun addViewsToFieldMap(map: MutableMap<String, TextView>) {
        // This lets code holding the map find this EditText by the name "user.phone_number".
        map.put("user.phone_number", etTelephone)
    }

    private fun populate(telephone: String?) {
        // A null value, such as a missing Bundle entry, leaves the field empty.
        etTelephone.setText(telephone)
    }

    companion object {
        private val STATE_TELEPHONE = "phone-number"
    }
}
