/*
 * Country picker filled from a network list that arrives asynchronously after construction. The
 * populate calls can come before or after that response, so the wanted id is kept in
 * initialCountryId. It is matched both in the populate methods and when the list lands, so the
 * selection is applied whichever happens first. Item 0 is an empty placeholder that updateModel
 * never writes.
 */
package com.dorlezo.transplantbuddy.my_profile.components

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import com.android.volley.Response
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.Country
import com.dorlezo.transplantbuddy.api.models.Patient
import com.dorlezo.transplantbuddy.my_profile.CustomArrayAdapter
import com.dorlezo.transplantbuddy.volley.ModelRequest
import com.dorlezo.transplantbuddy.volley.VolleySingleton
import com.dorlezo.transplantbuddy.api.ApiConstants

class MyProfileCountryComponent(context: Context, root: ViewGroup, private val volleySingleton: VolleySingleton, private val errorListener: Response.ErrorListener) : MyProfileComponent<Patient, LinearLayout>(context, root) {
    companion object {
        private const val STATE_COUNTRY = "country"
    }

    override val modelType = Patient::class.java
    override val view: LinearLayout = LayoutInflater.from(context).inflate(R.layout.item_my_profile_country, root, false) as LinearLayout
    private val spCountry = getView().findViewById(R.id.spCountry) as Spinner

    /**
     * Country id still to be matched against the list; set by either populate method.
     */
    private var initialCountryId: Int? = null

    init {
        // The request is queued at construction, so each instance triggers one fetch. Failures go
        // to errorListener and leave the spinner empty.
        fetchCountries()
    }

    private fun fetchCountries() {
        volleySingleton.add(ModelRequest(ApiConstants.COUNTRY_API, Array<Country>::class.java, Response.Listener { response ->
            val allCountries: ArrayList<Country> = ArrayList(response.asList())
            // empty placeholder entry at the top of the list
            val defaultItem = Country("", "")
            // Inserting at 0 shifts every real country down by one, which is why updateModel skips
            // position 0.
            allCountries.add(0, defaultItem)

            val countryAdapter = CustomArrayAdapter(context, android.R.layout.simple_spinner_item, allCountries)
            countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spCountry.adapter = countryAdapter

            // The loop does not stop at a match, so if two entries share an id, the last one is
            // selected.
            for (i in 0 until spCountry.count) {
                val country = spCountry.getItemAtPosition(i) as Country
                if (country.id == initialCountryId) {
                    spCountry.setSelection(i)
                }
            }
        }, errorListener))
    }

    override fun populateFromBundle(savedInstanceState: Bundle) {
        initialCountryId = (savedInstanceState.getParcelable(STATE_COUNTRY) as Country?)?.id

        // Before the response arrives, count is 0 and this loop does nothing; the response handler
        // then applies initialCountryId.
        for (i in 0 until spCountry.count) {
            val country = spCountry.getItemAtPosition(i) as Country
            if (country.id == initialCountryId) {
                spCountry.setSelection(i)
            }
        }
    }

    override fun populateFromModel(model: Patient) {
        initialCountryId = model.country

        for (i in 0 until spCountry.count) {
            val country = spCountry.getItemAtPosition(i) as Country
            if (country.id == initialCountryId) {
                spCountry.setSelection(i)
            }
        }
    }

    override fun hasChanged(model: Patient): Boolean {
        // Before the list is loaded, selectedItem is null and nothing counts as changed.
        val country = spCountry.selectedItem as Country? ?: return false
        return model.country != country.id
    }

    override fun updateModel(model: Patient) {
        // Position 0 is the placeholder, so leaving it selected keeps the model's country
        // unchanged. Position -1, where no list is loaded yet, is skipped too.
        if (spCountry.selectedItemPosition > 0) {
            val country = spCountry.selectedItem as Country
            model.country = country.id
        }
    }

    override fun updateBundle(outState: Bundle) {
        // This is null before the list is loaded, and populateFromBundle then reads back a null
        // id.
        val country = spCountry.selectedItem as Country?
        outState.putParcelable(STATE_COUNTRY, country)
    }

    override fun addViewsToFieldMap(fieldMap: MutableMap<String, TextView>) {
        fieldMap["country"] = spCountry.selectedView.findViewById(android.R.id.text1) as TextView
    }
}
