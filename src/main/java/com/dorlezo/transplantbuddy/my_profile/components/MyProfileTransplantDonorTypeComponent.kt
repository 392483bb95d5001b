/*
 * Lets the user pick the donor type of a SurgicalProcedure from a spinner of Donor items, with a
 * blank Donor(null, null) placed first by init. populate selects the entry whose value matches a
 * stored string. hasChanged, updateModel and updateBundle all read the selected Donor, and
 * position 0 means nothing is chosen.
 */
package com.dorlezo.transplantbuddy.my_profile.components

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.SurgicalProcedure
import com.dorlezo.transplantbuddy.api.models.choices.Donor
import com.dorlezo.transplantbuddy.my_profile.CustomArrayAdapter

class MyProfileTransplantDonorTypeComponent(
    context: Context,
    root: ViewGroup
) : MyProfileComponent<SurgicalProcedure, LinearLayout>(
    context,
    root
) {
    override val modelType = SurgicalProcedure::class.java
    override val view = LayoutInflater.from(context).inflate(
        R.layout.item_my_profile_transplant_donor_type,
        root, false
    ) as LinearLayout
    private val spDonorType =
        view.findViewById<Spinner>(R.id.spDonorType)
    private var initialValue: String? = null

    override fun populateFromBundle(bundle: Bundle) {
        // The key exists only after updateBundle has run; otherwise the spinner keeps its current
        // selection.
        if (bundle.containsKey(STATE_DONOR_TYPE)) {
            val selection = bundle.getParcelable<Donor>(
                STATE_DONOR_TYPE
            )
            populate(selection!!.value)
        }
    }

    override fun populateFromModel(model: SurgicalProcedure) =
        populate(model.donor)

    /**
     * The blank entry has a null value, so a model with no donor and the blank selection count as
     * unchanged.
     */
    override fun hasChanged(model: SurgicalProcedure): Boolean {
        val donorType = spDonorType.selectedItem as Donor
        return model.donor != donorType.value
    }

    override fun updateModel(model: SurgicalProcedure) {
        // Position 0 is the blank entry, so selecting it never clears a donor already on the
        // model.
        if (spDonorType.selectedItemPosition > 0) {
            model.donor = (spDonorType.selectedItem as Donor).value
        }
    }

    override fun updateBundle(bundle: Bundle) =
        bundle.putParcelable(
            STATE_DONOR_TYPE,
            spDonorType.selectedItem as Donor
        )

    private fun populate(donorType: String?) {
        initialValue = donorType

        // Items are matched on value and the loop does not stop early, so the last match wins; a
        // null donorType matches the blank entry at position 0.
        for (i in 0 until spDonorType.count) {
            val donor = spDonorType.getItemAtPosition(i) as Donor
            if (donorType == donor.value) {
                spDonorType.setSelection(i)
            }
        }
    }

    companion object {
        private const val STATE_DONOR_TYPE = "donor-type"
    }

    init {
        val donorList =
            ArrayList(listOf(*SurgicalProcedure.getDonors()))
        // Blank first entry so that no donor type is chosen by default
        donorList.add(0, Donor(null, null))
        val adapter =
            CustomArrayAdapter(context,
                android.R.layout.simple_spinner_item,
                donorList as ArrayList<Any>)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spDonorType.adapter = adapter
    }

    override fun addViewsToFieldMap(map: MutableMap<String, TextView>) {
    }
}
