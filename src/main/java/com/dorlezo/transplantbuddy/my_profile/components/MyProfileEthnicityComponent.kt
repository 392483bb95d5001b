/*
 * Lets the patient choose an ethnicity from a spinner filled with ApiConstants.getEthnicities()
 * plus a blank first entry, where position 0 means no choice. A model is matched to a spinner
 * entry by its value string, while saved state is matched by comparing whole Ethnicity objects.
 * Only positions above 0 count as a change or get written to the model, so picking the blank entry
 * never clears a stored ethnicity. A text link opens an explanatory web page.
 */
package com.dorlezo.transplantbuddy.my_profile.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.ApiConstants
import com.dorlezo.transplantbuddy.api.models.Patient
import com.dorlezo.transplantbuddy.api.models.choices.Ethnicity
import com.dorlezo.transplantbuddy.my_profile.CustomArrayAdapter

class MyProfileEthnicityComponent(context: Context, root : ViewGroup) :
MyProfileComponent<Patient, LinearLayout>(context, root)
{
    override val view: LinearLayout = LayoutInflater.from(context).inflate(R.layout.item_my_profile_ethnicity, root, false) as LinearLayout
    override val modelType = Patient::class.java
    
    /**
     * Copied into a mutable ArrayList so the blank placeholder can be inserted at index 0 in init.
     */
    private val ethnicities: ArrayList<Ethnicity> = ApiConstants.getEthnicities().toCollection(ArrayList())
    
    private val spEthnicity: Spinner = view.findViewById(R.id.spEthnicity)
    
    private var initialEthnicity: Ethnicity? = null
    
    init
    {
        val tvWhyWeNeed = view.findViewById<TextView>(R.id.tvWhyWeNeed)
        // Opens the page constant in whatever app handles ACTION_VIEW for that URI.
        tvWhyWeNeed.setOnClickListener(View.OnClickListener { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(WHY_WE_NEED_URL))) })

        // Setup the ethnicity spinner
        ethnicities.add(0, Ethnicity("" , ""))
        // The adapter is built from the list after the placeholder is inserted, so spinner
        // positions line up with list indices, placeholder included.
        val adapter = CustomArrayAdapter(context, android.R.layout.simple_spinner_item, ethnicities)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spEthnicity.adapter = adapter
    }
    
    override fun populateFromBundle(bundle: Bundle)
    {
        if (bundle.containsKey(STATE_ETHNICITY))
        {
            val ethnicity = bundle.getParcelable<Ethnicity>(STATE_ETHNICITY)
            initialEthnicity = ethnicity
            // The loop does not stop at the first hit, so if several entries compare equal, the
            // last one stays selected.
            for (i in 0 until spEthnicity.count)
            {
                if (spEthnicity.getItemAtPosition(i) as Ethnicity == initialEthnicity)
                {
                    spEthnicity.setSelection(i)
                }
            }
        }
    }
    
    override fun populateFromModel(model: Patient)
    {
        for (i in 0 until spEthnicity.count)
        {
            // When no entry's value equals model.ethnicity, the selection and initialEthnicity are
            // left as they were.
            if ((spEthnicity.getItemAtPosition(i) as Ethnicity).value == model.ethnicity)
            {
                spEthnicity.setSelection(i)
                initialEthnicity = spEthnicity.getItemAtPosition(i) as Ethnicity
            }
        }
    }
    
    override fun addViewsToFieldMap(map: MutableMap<String, TextView>)
    {
        // Registers the TextView inside the spinner's currently shown row. It is found by
        // android.R.id.text1, which comes from the simple_spinner_item row layout.
        map["ethnicity"] = spEthnicity.selectedView.findViewById<View>(android.R.id.text1) as TextView
    }
    
    override fun hasChanged(model: Patient): Boolean
    {
        // The placeholder at position 0 is never reported as a change, even when the model holds a
        // value.
        if (spEthnicity.selectedItemPosition > 0)
        {
            return model.ethnicity != (spEthnicity.selectedItem as Ethnicity).value
        }
        return false
    }
    
    override fun updateModel(model: Patient)
    {
        if (spEthnicity.selectedItemPosition > 0)
        {
            model.ethnicity = (spEthnicity.selectedItem as Ethnicity).value
        }
    }
    
    override fun updateBundle(bundle: Bundle)
    {
        // May store the blank placeholder. On restore it matches back to position 0.
        bundle.putParcelable(STATE_ETHNICITY, spEthnicity.selectedItem as Ethnicity)
    }
    
    companion object
    {
        private const val STATE_ETHNICITY = "ethnicity"

        private const val WHY_WE_NEED_URL = "https://info.healthapp.example/why-we-ask-for-your-ethnicity/"
    }
}
