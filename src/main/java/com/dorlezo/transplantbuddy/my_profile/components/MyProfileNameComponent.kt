/*
 * Edits the patient's first and last name held on the Patient's cmsUser, with two text fields that
 * are filled either from the model or from a saved-state Bundle through the shared populate
 * method. updateBundle and populateFromBundle use the same two companion keys, so a saved name is
 * restored into the same fields.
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

/**
 * Name component for my profile screen
 */

class MyProfileNameComponent(context: Context, root: ViewGroup)
    : MyProfileComponent<Patient, LinearLayout>(context, root) {

    override val modelType: Class<Patient> = Patient::class.java

    override val view = LayoutInflater.from(context).inflate(R.layout.item_my_profile_name, root, false) as LinearLayout

    private val etFirstName = view.findViewById<EditText>(R.id.etFirstName)
    private val etLastName = view.findViewById<EditText>(R.id.etLastName)

    override fun populateFromBundle(bundle: Bundle) {
        // A missing key yields an empty string, so restoring from a bundle that never went through
        // updateBundle clears both fields.
        val firstName = bundle.getString(STATE_FIRST_NAME, "")
        val lastName = bundle.getString(STATE_LAST_NAME, "")

        populate(firstName, lastName)
    }

    override fun populateFromModel(model: Patient) {
        val firstName = model.cmsUser.firstName
        val lastName = model.cmsUser.lastName

        populate(firstName, lastName)
    }

    override fun hasChanged(model: Patient): Boolean {
        // An exact string comparison: added spaces or a change of case count as a change.
        return etFirstName.text.toString() != model.cmsUser.firstName
                || etLastName.text.toString() != model.cmsUser.lastName
    }

    override fun updateModel(model: Patient) {
        // Field text is written as typed, an empty field included.
        model.cmsUser.firstName = etFirstName.text.toString()
        model.cmsUser.lastName = etLastName.text.toString()
    }

    override fun updateBundle(bundle: Bundle) {
        bundle.putString(STATE_FIRST_NAME, etFirstName.text.toString())
        bundle.putString(STATE_LAST_NAME, etLastName.text.toString())
    }

    override fun addViewsToFieldMap(map: MutableMap<String, TextView>) {
        // Each field is registered under a dotted key, distinct from the bundle keys below.
        map["user.first_name"] = etFirstName
        map["user.last_name"] = etLastName
    }

    /**
     * Populate UI components with name
     *
     * @param firstName patient first name
     * @param lastName patient last name
     */

    private fun populate(firstName: String, lastName: String) {
        etFirstName.setText(firstName)
        etLastName.setText(lastName)
    }

    companion object {
        private const val STATE_FIRST_NAME = "first-name"
        private const val STATE_LAST_NAME = "last-name"
    }


}
