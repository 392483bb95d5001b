/*
 * Shows the patient's account email, read from model.cmsUser.email or from saved state. It never
 * reports a change and never writes to the model, so its only job beyond display is carrying the
 * shown text across a state save.
 */
package com.dorlezo.transplantbuddy.my_profile.components

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.Patient

class MyProfileEmailComponent(context: Context, root : ViewGroup) :
MyProfileComponent<Patient, LinearLayout>(context, root)
{
    override val view: LinearLayout = LayoutInflater.from(context).inflate(R.layout.item_my_profile_email, root, false) as LinearLayout
    override val modelType = Patient::class.java
    
    private val tvEmail: TextView = view.findViewById(com.dorlezo.transplantbuddy.R.id.tvEmail)
    
    override fun populateFromBundle(bundle: Bundle)
    {
        // A missing key gives an empty string, so the view is cleared rather than left holding old
        // text.
        val email = bundle.getString(STATE_EMAIL, "")
        populate(email)
    }
    
    override fun populateFromModel(model: Patient)
    {
        val email = model.cmsUser.email
        populate(email)
    }
    
    override fun addViewsToFieldMap(map: MutableMap<String, TextView>)
    {
    }
    
    override fun hasChanged(model: Patient): Boolean
    {
        return false
    }
    
    override fun updateModel(model: Patient)
    {
    }
    
    override fun updateBundle(bundle: Bundle)
    {
        // Saves the displayed text so that populateFromBundle can show the same email after
        // restore.
        bundle.putString(STATE_EMAIL, tvEmail.text.toString())
    }
    
    private fun populate(email: String)
    {
        tvEmail.text = email
    }
    
    companion object
    {
        private const val STATE_EMAIL = "email"
    }
}
